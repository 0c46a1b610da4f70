/*
 * Shows a colour picker panel sized as fractions of the screen and reports the chosen colour
 * through Delegate. The colour map calls onNewColorSelected to repaint the preview swatch, and the
 * vertical slider pushes a saturation level into the map. Select sends the map's colour to the
 * delegate and stores the map's touch point and saturation. Close hides the panel and puts those
 * stored values back into the map and slider, so cancelling goes back to the last confirmed pick.
 * If the map is not ready, show offers the EColor presets in a dialog instead.
 */
package com.ralreria.colourvue.widgets.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.colourvue.utils.ViewUtility;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.utils.FontUtils;
import com.ralreria.libs.widget.LabelledImageButton;
import com.ralreria.libs.widget.VerticalSeekBar;
import com.ralreria.utils.DeviceInfo;

public class ColorPickerView extends FrameLayout implements ColorPickerImageView.Delegate
{		
	/**
	 * Preset colours for the fallback dialog; declaration order sets the list order, and the
	 * dialog's item index maps straight back into values().
	 */
	static public enum EColor
	{
		WHITE("White", Color.rgb(255, 255, 255)),
		GRAY("Gray", Color.rgb(100, 100, 100)),
		BLACK("Black", Color.rgb(0, 0, 0)),
		
		PINK("Pink", Color.rgb(255, 100, 170)),
		RED("Red", Color.rgb(255, 0, 0)),
		ORANGE("Orange", Color.rgb(255, 150, 0)),
		YELLOW("Yellow", Color.rgb(255, 255, 0)),
		GREEN("Green", Color.rgb(0,  200, 0)),
		LIGHT_BLUE("Light Blue", Color.rgb(0, 200, 255)),
		BLUE("Blue", Color.rgb(0, 50, 255)),
		PURPLE("Purple", Color.rgb(128, 0, 255)),				
		BROWN("Brown", Color.rgb(170, 100, 0)),
		;
				
		private String name;
		private int color;
		
		EColor(String name, int color) {
			this.name = name;
			this.color = color;
		}
		
		public int getColor() { return color; }
		public String getName() { return name; }
	};
	
	public interface Delegate
	{
		public void onColorSelected(ColorPickerView view, int color);
	};	
	
	Delegate delegate;
	
	/**
	 * Slider progress divided by this gives the saturation fraction, e.g. progress 40 becomes 0.4.
	 */
	final int MAX_SLIDER_VALUE = 100;
	/**
	 * These start at -1 as a marker for nothing confirmed yet, and close skips the restore while
	 * any of them is negative.
	 */
	int mTouchX, mTouchY;
	float mSaturation;
	
	ColorPickerImageView mColorMap;
	ImageView mColorSelected;
	Bitmap mColorSelectedBitmap;
	VerticalSeekBar mVSeekBar;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){

		LayoutInflater.from(getContext()).inflate(R.layout.color_picker_view, this);
		
		// Worked example on a 1000x1600 screen: container 800x960, title 192, close 96, body 576,
		// map width 640, select column 160, bottom row 192, padding 20, slider inset 48, slider
		// 64x480.
		int containerW = (int)(DeviceInfo.getScreenWidth() * 0.8);
		int containerH = (int)(DeviceInfo.getScreenHeight() * 0.6);
		int titleH = (int)(containerH * 0.2);
		int closeH = (int)(containerH * 0.1);
		int bodyH = (int)(containerH * 0.6);
		int colorMapW = (int)(containerW * 0.8);
		int colorSelectW = containerW - colorMapW;
		// The bottom row takes whatever height is left after the title and body, about 20% of the
		// container.
		int colorSelectH = containerH - titleH - bodyH;
		int padding = (int)(Math.min(containerW,  containerH) * 0.025);
		int pickerPadding = (int)(colorSelectW * 0.3);
		int pickerH = bodyH - 2*pickerPadding;
		int pickerW = colorSelectW - 2*pickerPadding;
		float titleTextSize = 0.3f * titleH;
        
		RelativeLayout container = (RelativeLayout)findViewById(R.id.color_picker_container);
		container.getLayoutParams().width = containerW;
		container.getLayoutParams().height = containerH;
		container.setBackgroundColor(getResources().getColor(R.color.background_white));
		
		TextView title = (TextView)findViewById(R.id.color_picker_title);
		title.getLayoutParams().width = colorMapW;
		title.getLayoutParams().height = titleH;
		title.setPadding(padding, padding, padding, padding);
		title.setTypeface(FontUtils.getRobotoThinTypeFace());
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		
		ImageButton close = (ImageButton)findViewById(R.id.color_picker_close);
		close.getLayoutParams().width = closeH;
		close.getLayoutParams().height = closeH;
		close.setPadding(padding, padding, padding, padding);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				// The restore runs only after select or reset has stored real values, so an
				// unconfirmed panel is simply hidden.
				if(mTouchX >= 0 && mTouchY >= 0 && mSaturation >= 0) {					
					mColorMap.setSelectedColor(mTouchX, mTouchY, mSaturation);
					// Converts the stored fraction back to slider units, e.g. 0.75 becomes 75.
					mVSeekBar.setProgressAndThumb((int)(MAX_SLIDER_VALUE * mSaturation));
				}
			}
		});
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable("asset://Layout/closeBlack.png");
		dr.maxPixelCount = -1;
		dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.highlight_blue), PorterDuff.Mode.SRC_ATOP));
		close.setImageDrawable(dr);
				
		mVSeekBar = (VerticalSeekBar)findViewById(R.id.color_picker_slider);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pickerW, pickerH);
		params.setMargins(0, pickerPadding, pickerPadding, 0);
		mVSeekBar.setLayoutParams(params);
		ViewUtility.applyThemeToSeekBar(mVSeekBar, pickerW, pickerH, getResources().getColor(R.color.background_gray_dark), getResources().getColor(R.color.background_blue), getContext());
		mVSeekBar.setMaximum(MAX_SLIDER_VALUE);
		// Starts at full saturation; the listener is attached only afterwards, so this initial
		// value never reaches the listener, and mColorMap is still unassigned at this point
		// anyway.
		mVSeekBar.setProgressAndThumb(100);
		mVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {		
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress change, from the user or from code after this point, updates the
				// map's saturation immediately.
				mColorMap.setSaturationLevel((float)progress / MAX_SLIDER_VALUE);			
			}
		});
		
		mColorSelected = (ImageView)findViewById(R.id.color_picker_color_selected);
		mColorSelected.getLayoutParams().width = colorMapW;
		mColorSelected.getLayoutParams().height = colorSelectH;
		mColorSelected.setScaleType(ImageView.ScaleType.FIT_XY);
		mColorSelected.setPadding(padding, padding, padding, padding);
		// One pixel is enough because onNewColorSelected fills it with a single colour and FIT_XY
		// stretches it over the swatch.
		mColorSelectedBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); //dummy bitmap
		
		LabelledImageButton select = (LabelledImageButton)findViewById(R.id.color_picker_select);
		select.getLayoutParams().width = colorSelectW;
		select.getLayoutParams().height = colorSelectH;
		select.setPadding(padding, padding, padding, padding);
		select.setImagePadding(padding, padding, padding, padding);
		select.setImage("asset://Layout/buttonConfirmBlack.png", MemoryManager.getPixelCountForMediumIcon(), getResources().getColor(R.color.highlight_blue));
		select.setText(getResources().getString(R.string.color_picker_select), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		select.setTextColors(getResources().getColor(R.color.text_black), getResources().getColor(R.color.highlight_blue));	
		select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delegate is optional; the map state is captured after notifying so that a
				// later close reverts to this pick.
				if(delegate != null)
					delegate.onColorSelected(ColorPickerView.this, mColorMap.getSelectedColor());				
				mTouchX = mColorMap.getLastTouchX();
				mTouchY = mColorMap.getLastTouchY();
				mSaturation = mColorMap.getSaturationLevel();				
				hide();
			}
		});
						
		mColorMap = (ColorPickerImageView)findViewById(R.id.color_picker_color_map);
		mColorMap.getLayoutParams().width = colorMapW;
		mColorMap.getLayoutParams().height = bodyH;
		mColorMap.setPadding(padding, padding, padding, padding);
		// Registers this view as the map's delegate, which routes colour changes into
		// onNewColorSelected.
		mColorMap.setup(200, 200, this);		
		// Resets the stored values to the unconfirmed marker described on the fields.
		mTouchX = -1;
		mTouchY = -1;
		mSaturation = -1;
	}
	
	private void askPickColor() {
		
		// The chosen preset goes straight to the delegate; this path never shows the panel or
		// touches the stored map state.
		final EColor colors[] = EColor.values();
		int N = colors.length;
		String colorStrs[] = new String[N];
		for(int i = 0; i < N; i++)
			colorStrs[i] = colors[i].getName();
		
		new AlertDialog.Builder(getContext())
	       .setTitle(R.string.color_picker_title)
	       .setItems(colorStrs, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   if(delegate != null)
					  delegate.onColorSelected(ColorPickerView.this, colors[which].getColor());
	           }
	       })
	       .show();		
	}
	
	public void setDelegate(Delegate del) {
		this.delegate = del;
	}
	
	/**
	 * Does nothing while the map is not ready. Otherwise it copies the map's reset state into the
	 * stored fields and the slider, so a later close restores this reset state.
	 */
	public void reset() {		
		if(mColorMap.isReady()) {
			mColorMap.reset();
			mTouchX = mColorMap.getLastTouchX();
			mTouchY = mColorMap.getLastTouchY();
			mSaturation = mColorMap.getSaturationLevel();
			mVSeekBar.setProgressAndThumb((int)(MAX_SLIDER_VALUE * mSaturation));
		}
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}
	
	public void show() {
		// A map that is not ready cannot be shown, so the preset dialog takes its place.
		if(mColorMap.isReady())
			this.setVisibility(View.VISIBLE);
		else // colour map unavailable: offer the preset colours instead
			askPickColor();
	}

	@Override
	public void onNewColorSelected(ColorPickerImageView view, int newColor) {
		// The same bitmap is redrawn on every change and then set again on the image view so the
		// swatch shows the new colour.
		Canvas cv = new Canvas(mColorSelectedBitmap);
		cv.drawColor(newColor);
		mColorSelected.setImageBitmap(mColorSelectedBitmap);	
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the panel so it does not fall through to views beneath
		// the overlay.
		return true;
	}
}
