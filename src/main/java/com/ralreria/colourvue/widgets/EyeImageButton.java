/*
 * Stacks an image button under optional delete and premium overlays inside one frame, and reports
 * clicks on the image along with a locked flag. setImage builds the button on its first call and
 * gives it a layered drawable. addDelete and addLock each build their overlay on first use and
 * reuse it after that. addLock sets the flag that ImageClickListener passes to the listener stored
 * by setImage.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.widget.GridImageView;

public class EyeImageButton extends FrameLayout
{
	public interface OnClickListener
	{
		void onClick(EyeImageButton eyeImageButton, View v, boolean locked);
	};
	
	/**
	 * Stays null until the first setImage call creates it.
	 */
	ImageButton mImageButton;
	GridImageView mDeleteOverlay;
	GridImageView mPremiumOverlay;
	OnClickListener mClickListener;
	boolean mLocked;

	public EyeImageButton(Context context)
	{
		super(context);
		init();
	}

	public EyeImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		mLocked = false;
	}
	
	// Sets the image of the Eye Button; if addOverlay is set, the eyeball overlay graphic
	// is layered on top of it.
	// The image drawable must be an instance of a ReloadableBitmapDrawable.
	public void setImage(ReloadableBitmapDrawable imageDrawable, boolean addOverlay, OnClickListener clickListener)
	{
		// The image sits at index 0, so the eye overlay at index 1 draws on top of it.
		Drawable[] ar = new Drawable[addOverlay ? 2 : 1];
		ar[0] = imageDrawable;
		
		if (mImageButton == null)
		{
			mImageButton = new ImageButton(getContext());
			// Inserted at child index 0 so overlays added before or after this call draw above the
			// button.
			mImageButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Transparent background and zero padding let the image fill the frame instead of the
			// default button styling.
			mImageButton.setBackgroundColor(0x00000000);
			mImageButton.setPadding(0, 0, 0, 0);
			mImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			mImageButton.setOnClickListener(new ImageClickListener());
			addView(mImageButton, 0);
		}
		
		if (addOverlay)
		{
			ReloadableBitmapDrawable ladrawable = new ReloadableBitmapDrawable("asset://Layout/eyeOverlay.png");
			ladrawable.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();
			ar[1] = ladrawable;	
		}
		
		
		LayerDrawable l = new LayerDrawable(ar);
		mImageButton.setImageDrawable(l);

		// Each call replaces the previous listener; a null listener makes clicks do nothing, per
		// the check in onClick.
		mClickListener = clickListener;
	}
	// Show the delete button overlay
	public void addDelete(View.OnClickListener clickListener)
	{
		// Repeated calls reuse the same overlay view and only replace its drawable and click
		// listener.
		if (mDeleteOverlay == null)
		{
			mDeleteOverlay = new GridImageView(getContext());
			mDeleteOverlay.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mDeleteOverlay.formatGrid(3, 3);
			addView(mDeleteOverlay);
		}
		ReloadableBitmapDrawable d = new ReloadableBitmapDrawable("asset://Layout/buttonDeleteSmall.png");
		d.maxPixelCount = -1;
		mDeleteOverlay.setDrawable(d);
		mDeleteOverlay.setDisplayIndices(0, 2);
		mDeleteOverlay.setClickable(true);
		mDeleteOverlay.setOnClickListener(clickListener);
	}
	
	// Add the premium icon and mark the button as locked
	public void addLock()
	{
		if (mPremiumOverlay == null)
		{
			mPremiumOverlay = new GridImageView(getContext());
			mPremiumOverlay.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mPremiumOverlay.formatGrid(3, 3);
			addView(mPremiumOverlay);
		}
		ReloadableBitmapDrawable d = new ReloadableBitmapDrawable("asset://Layout/goldenstar.png");
		d.maxPixelCount = -1;
		mPremiumOverlay.setDrawable(d);
		mPremiumOverlay.setDisplayIndices(1, 1);
		// Locking does not disable clicks; the flag is passed on so the listener can decide what
		// to do.
		mLocked = true;
	}

	// Forwards clicks on the image to the listener, with the locked state
	class ImageClickListener implements View.OnClickListener
	{
		String path;
		
		ImageClickListener(String mpath){
			this.path = mpath;
			
		}
		
		/**
		 * With this constructor path stays null, and onClick never reads it.
		 */
		ImageClickListener() {
			
		}
		
		@Override
		public void onClick(View v) 
		{
			Log.e("ClickC09101","ClickC09101");
			if (mClickListener != null) 
			{
				Log.e("ClickC09101","ClickC09101");
				mClickListener.onClick(EyeImageButton.this, v, mLocked);
			}
		}
		
	}
	
	
}
