/*
 * Lays out a row or a column of BarButtons, keeping the buttons list and this layout's child views
 * in step while it applies a shared text colour, text size and edge padding. Buttons built by the
 * addItem overloads share one click listener that reports the button and its id to the delegate.
 * onMeasure repeats measuring: it sets a total width, taken from the widest button in an
 * unconstrained row, and a total height, and whenever either changes it calls updateSizes to split
 * that total evenly among the buttons and give them a common image aspect. When no button has an
 * image, the bar's height is derived from its width using the background's aspect. setOrientation
 * rebuilds the child order, reversing it for a column.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/** A BarMenu consists of several BarButton items that share the available space,
 * laid out in a row or a column.
 * 
 * */
public class BarMenu extends LinearLayout {
	private static final String TAG = "BarMenu";
	
	int textColor = Color.WHITE;
	/**
	 * -1 means no size has been set, so buttons keep their own text size.
	 */
	float textSize = -1;
	/**
	 * Positions used by every index-based method refer to this list, not to the child view order.
	 */
	ArrayList<BarButton> buttons = new ArrayList<BarButton>();
	
	/**
	 * Both stay -1 until the first measure pass sets them.
	 */
	int maxTotalWidth = -1;
	int maxTotalHeight = -1;
	/**
	 * Set by updateSizes when no button has an image size, which makes onMeasure derive the height
	 * from the background.
	 */
	boolean useBgAspect = false;
	int edgePadding = DeviceInfo.dpToPixels(5);
	
	private void init() {
		setClickable(true);
	}

	public BarMenu(Context ctx) {
		super(ctx);
		init();
	}

	public BarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	FrameLayout wrapInFrame(View v) {
		return null;
	}
	
	public void setEdgePadding(int p) {
		edgePadding = p;
	}
	/**
	 * A row pads each item above and below, and a column pads it left and right.
	 */
	void applyPadding(View item) {
		int padding = edgePadding ;
		if(getOrientation() == HORIZONTAL) {
			item.setPadding(0, padding, 0, padding);
		} else {
			item.setPadding(padding, 0, padding, 0);
		}
		
	}
	public BarButton removeItem(int position) {
		BarButton item = buttons.remove(position);
		// A column holds its views in reverse, so the item's own view is removed.
		removeView(item);
		
		return item;
		
	}

	/**
	 * The old view's child index is read before it is removed, so the new item takes the same
	 * slot, which in a column is the reversed one.
	 */
	public void setItem(BarButton item, int position) {
		BarButton old = buttons.remove(position);
		int index = indexOfChild(old);
		removeViewAt(index);
		item.setTextColor(textColor);
		if(textSize > 0) {
			item.setTextSize(textSize);
		}
		applyPadding(item);
		// These MATCH_PARENT sizes are overwritten by updateSizes on the next measure.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		item.setLayoutParams(params);
		buttons.add(position, item);
		addView(item, index);
		
	}
	
	/**
	 * Appends to the end of both the list and the child views.
	 */
	public void addItem(final BarButton item) {
		item.setTextColor(textColor);
		if(textSize > 0) {
			item.setTextSize(textSize);
		}
		applyPadding(item);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		item.setLayoutParams(params);
		buttons.add(item);
		addView(item);
		
	}
	
	public BarButton addItem(int resId, String label) {
		return addItem(resId, label, 0);
	}

	public BarButton addItem(String assetName, String label) throws IOException {
		return addItem(assetName, label, 0);
	}

	public int getItemCount() {
		return buttons.size();
	}
	
	//BarButton callback class
	class ButtonClickListener implements OnClickListener {
		public void onClick(View v) {
			// Only buttons made by the addItem overloads get this listener; with no delegate the
			// click is ignored.
			BarButton bar = (BarButton) v;
			if(delegate != null) {
				delegate.barPressed(BarMenu.this, bar, bar.id);
			}
		}
	}
	
	public void setupButtonClick() {
		// One listener is created lazily and shared by every generated button.
		if(buttonclick == null) {
			buttonclick = new ButtonClickListener();
		}
	}
	
	public BarButton addItem(int resId, String text, Object id) {
		setupButtonClick();
		BarButton barbtn = new BarButton(getContext());
		// A resource id of 0 means a text-only button.
		if(resId != 0) {
			barbtn.setImageResource(resId);
		}
		barbtn.setText(text);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		addItem(barbtn);
		return barbtn;

	}
	public interface BarMenuClicked {
		void barPressed(BarMenu b, BarButton btn, Object id);
	}
	public BarMenuClicked delegate = null;
	OnClickListener buttonclick = null;
	public BarButton addItem(Drawable drawable, String text, Object id) {
		setupButtonClick();
		BarButton barbtn = new BarButton(getContext());
		
		// A null drawable makes the button hide its image frame.
		barbtn.setImageDrawable(drawable);
		barbtn.setText(text);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		addItem(barbtn);
		return barbtn;

	}	public BarButton addItem(String assetName, String label, Object id) throws IOException {
		setupButtonClick();
		BarButton barbtn = new BarButton(getContext());
		// An empty or null name gives a text-only button; a decode failure throws before the
		// button is created or added.
		if (!TextUtils.isEmpty(assetName)) {
			Bitmap bitmap = BitmapUtils.decode(assetName, null, false, 160000);
			barbtn.setImageBitmap(bitmap);
		}

		barbtn.setText(label);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		addItem(barbtn);
		return barbtn;

	}

	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * Preferred bar height; -1 lets updateSizes fall back to the layout params, and onMeasure
	 * overwrites it when the background aspect is used.
	 */
	int height = -1;
	public void setTextColor(int color) {
		if(textColor != color) {
			textColor = color;
			updateTextColor();
		}
	}
	public void setTextSize(float size) {
		// Reuses updateTextColor because that method pushes both the colour and the size.
		if(textSize != size) {
			textSize = size;
			updateTextColor();
		}
	}
	/**
	 * Pushes the colour, and the size when it is set, to every button.
	 */
	void updateTextColor() {
		for(int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setTextColor(textColor);
			if(textSize > 0) {
				buttons.get(i).setTextSize(textSize);
			}
		}
	}

	boolean needsSizeUpdate = false;
	void setMaxTotalWidth(int width) {
		// Flagging only real changes is what allows the onMeasure loop to stop.
		if(maxTotalWidth != width) {
			
			maxTotalWidth = width;
			needsSizeUpdate = true;
		}
	}
	void setMaxTotalHeight(int height) {
		if(maxTotalHeight != height) {
			maxTotalHeight = height;
			needsSizeUpdate = true;
		}
	}
	
	/**
	 * For example, widths 80, 120 and 100 with edgePadding 10 and no menu padding give 130 per
	 * slot and a total of 390.
	 */
	public void useLargestWidth() {
		int max = 0;
		for(int i = 0; i < buttons.size(); i++) {
			BarButton b = buttons.get(i);
			b.measure(0,0);
			if(b.getMeasuredWidth() > max) {
				max = b.getMeasuredWidth();
			}
		}
		max += edgePadding;
		Log.d(TAG, "max size is = "+max);
		int width = max * buttons.size() + getPaddingLeft() + getPaddingRight();
		setMaxTotalWidth(width);
		
	}
	
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		if(buttons.size() == 0) {
			super.onMeasure(widthSpec, heightSpec);
			return;
		}
		int wType = MeasureSpec.getMode(widthSpec);
		int size  = MeasureSpec.getSize(widthSpec);
		int hType = MeasureSpec.getMode(heightSpec);
		// Forcing the flag makes the first pass always run updateSizes; the loop returns once a
		// pass leaves both totals unchanged.
		needsSizeUpdate = true;
		// measure repeatedly until the button sizes no longer change
		while(true) {
			super.onMeasure(widthSpec, heightSpec);
			// An unconstrained row sizes itself from its widest button; otherwise it takes the
			// width it was given.
			if(getOrientation() == HORIZONTAL && wType != MeasureSpec.EXACTLY) {
				useLargestWidth();
			} else {
				setMaxTotalWidth(getMeasuredWidth());
			}

			setMaxTotalHeight(getMeasuredHeight());
			if(!needsSizeUpdate) {
				super.onMeasure(widthSpec, heightSpec);
				return;
			}

			updateSizes();
			if(useBgAspect) {
				if(hType != MeasureSpec.EXACTLY) {
					float aspect = getBackgroundAspect();
					int maxHeight = Integer.MAX_VALUE;
					if(hType == MeasureSpec.AT_MOST) {
						maxHeight = MeasureSpec.getSize(heightSpec);
					}
					// For example, a width of 300 with a background aspect of 3.0 gives a height
					// of 100; under AT_MOST 80 it is capped at 80.
					height = Math.round(size / aspect);
					if(height > maxHeight) { //make it fit height if the height is smaller
						height = maxHeight;
					} 
					heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				}
				
			}
		}
	}
	/**
	 * Returns width over height, so a 200x50 background gives 4.0; it gives 0 with no background
	 * or a non-positive intrinsic size, such as the -1 a plain colour drawable reports.
	 */
	public float getBackgroundAspect() {
        Drawable dr = getBackground();
        if(dr != null) {
        	float w = dr.getIntrinsicWidth();
        	float h = dr.getIntrinsicHeight();
        	if(w <= 0 || h <= 0) {
        		return 0f;
        	} else {
        		return w / h;
        	}
        	
        }
        return 0f;
	}
	void updateSizes() {
		if(buttons.size() == 0) {
			needsSizeUpdate = false;
			return;
		}
		
		int maxPreferredHeight = 0;
		int maxPreferredWidth  = 0;

		int requiredWidth = 0;
		int requiredHeight = 0;

		double maxAspect = 0;
		double minAspect = 65535;
		
		//find the largest image dimensions and aspect range
		{
			for(int i = 0; i < buttons.size(); i++) {
				BarButton button = buttons.get(i);
				if(button.getImageHeight() > maxPreferredHeight) {
					maxPreferredHeight = button.getImageHeight();
				}
				if(button.getImageWidth() > maxPreferredWidth) {
					maxPreferredWidth = button.getImageWidth();
				}
				// A button without an image gives 0/0, which is NaN in double arithmetic;
				// comparisons with NaN are false, so it never changes the range.
				double curAspect = (double)button.getImageWidth() / button.getImageHeight();
				if(curAspect > maxAspect) {
					maxAspect = curAspect;
				}
				
				if(curAspect < minAspect) {
					minAspect = curAspect;
				}
				
			}
		}
		
		// Layout params heights of MATCH_PARENT (-1) or WRAP_CONTENT (-2) leave the height
		// non-positive.
		if(height <= 0) {
			height = getLayoutParams().height;
		}
		double aspect = (double)maxPreferredWidth / maxPreferredHeight;
		// With no image sizes the division gives NaN or infinity, so the background aspect is used
		// instead.
		if(maxPreferredWidth > 0 && maxPreferredHeight > 0) {
			useBgAspect = false;
		} else {
			aspect = getBackgroundAspect();
			useBgAspect = true;
		}
		
		if(aspect <= 0) {
			aspect = 1;
		}
		
		{
			if(height > 0) {
				requiredWidth = height;
			    requiredHeight = (int)Math.round(height * aspect);
			}
			
			if(maxTotalWidth > 0) {
				requiredHeight = (int)Math.round((((maxTotalWidth / buttons.size()) / aspect)));
			}

		}
		
		// Integer division splits the total evenly and drops the remainder: 391 across 3 buttons
		// gives 130 each.
		int newWidth = maxTotalWidth / buttons.size();
		int newHeight = -1;
		int gravity = horizontalGravity;
		// Every button gets the widest image ratio, so all images share one shape; with no images
		// it is 0 and setAspect is skipped.
		aspect = maxAspect;
		if(getOrientation() == VERTICAL) {
			newHeight = maxTotalHeight / buttons.size();
			// -1 is MATCH_PARENT, so a column's buttons span its full width and a row's buttons
			// span its full height.
			newWidth = -1;
			gravity = verticalGravity;
		}

		Log.d(TAG, "using button width = "+newWidth);
		for(int i = 0; i < buttons.size(); i++) {
			BarButton button = buttons.get(i);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
			params.width = newWidth;
			params.height = newHeight;
			params.gravity = Gravity.START;
			button.setLayoutParams(params);
			button.setImageSize(newWidth, newHeight);
			button.setTextPadding(textPadding.left, textPadding.top, textPadding.right, textPadding.bottom);
			if(aspect > 0) {
				button.setAspect(aspect);
			}
		}
        needsSizeUpdate = false;
	}
	
	@Override
	public void setHorizontalGravity(int hGravity) {
		horizontalGravity = hGravity;
	}
	int verticalGravity = Gravity.CENTER;
	int horizontalGravity = Gravity.BOTTOM;
	@Deprecated
	public void rowReady() {
	}
	
	public void setTextPadding(int left, int top, int right, int bottom) {
		textPadding.set(left, top, right, bottom);
	}
	/**
	 * Applied to the buttons only in updateSizes, so a change takes effect on the next measure.
	 */
	Rect textPadding = new Rect();
	
	@Override
	public void setOrientation(int orient) {
		super.setOrientation(orient);
		// LinearLayout's constructor calls this before the fields are set.
		if(buttons == null) {
			return;
		}
		//clear out any existing views
		removeAllViews();
		
		
		if(orient == HORIZONTAL) {
			for(int i = 0; i< buttons.size(); i++) {
				addView(buttons.get(i));
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)buttons.get(i).getLayoutParams();
				params.gravity = horizontalGravity;
			}
		} else {
			// A column adds the buttons last to first, so buttons A, B and C become children C, B
			// and A.
			for(int i = buttons.size() - 1; i >= 0; i--) {
				addView(buttons.get(i));
				((LinearLayout.LayoutParams)buttons.get(i).getLayoutParams()).gravity = verticalGravity;
			}
		}
		for(int i = 0; i< buttons.size(); i++) {
			buttons.get(i).setOrientation(orient);
			applyPadding(buttons.get(i));
		}
	}
	public void setAllItemsEnabled(boolean enabled) {
		for(int i = 0; i < buttons.size(); i++) {
			setItemEnabled(i, enabled);
		}
	}
	
	public void setItemEnabled(int position, boolean enabled) {
		// INVISIBLE keeps the button's slot, so the other buttons do not move.
		buttons.get(position).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
	public void setText(int position, String text) {
		buttons.get(position).setText(text);
	}
	
	public int getIndex(Object id) {
		for(int i = 0; i < buttons.size(); i++) {
			// Compares each id with equals; -1 means no match, and getButton(Object) then throws
			// IndexOutOfBoundsException.
			if(buttons.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
		
	}
	public BarButton getButton(Object id) {
		return buttons.get(getIndex(id));
	}

	public BarButton getButton(int pos) {
		return buttons.get(pos);
	}
	
	/**
	 * Widest natural label width plus the first button's and this bar's left and right padding;
	 * needs at least one button.
	 */
	public int getGoodSmallEdgeSize() {
		int max = 0;
		for(int i = 0; i < buttons.size(); i++) {
			buttons.get(i).calculateTextSize();
			int size = buttons.get(i).getTextWidth();
			if(size > max) {
				max = size;
			}
		}
		View v = buttons.get(0);
		int padding = 1;
		if(getOrientation() == VERTICAL) {
			padding = v.getPaddingRight() + v.getPaddingLeft() + getPaddingRight() + getPaddingLeft();
		} else {
			padding = v.getPaddingRight() + v.getPaddingLeft() + getPaddingRight() + getPaddingLeft();
		}
		return max + padding;
	}
	
	public void setSelectedItem(int which) {
		if(getBackground() != null) {
			// The position is used as the drawable level, so a level-aware background can mark the
			// selected item.
			getBackground().setLevel(which);
		}
	}

	public void setContentGravity(int g) {
		Iterator<BarButton> itr = buttons.iterator();
		while(itr.hasNext()) {
			itr.next().setContentGravity(g);
		}
	}
}
