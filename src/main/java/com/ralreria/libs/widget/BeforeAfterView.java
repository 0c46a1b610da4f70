/*
 * Shows one of two bitmaps, a "before" and an "after", through one nested drawable whose state
 * field decides which of them is drawn. BeforeAfterView forwards setters, toggles and queries to
 * BeforeAfterDrawable, which wraps each bitmap in a BitmapDrawable that takes the parent's bounds
 * and callback. Each state query first runs checkRecycled, which drops any image whose bitmap was
 * recycled and moves the state back to a valid value, so even reads can change state and
 * invalidate. The parent's setDrawable, getDrawable and getBitmap all throw, because the single
 * drawable is installed once in the constructor.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralreria.libs.drawable.BasicDrawableCallback;

public class BeforeAfterView extends BitmapView {
	/**
	 * The only drawable this view ever shows; it is installed through super.setDrawable because
	 * this class's own setDrawable throws.
	 */
	BeforeAfterDrawable bfDrawable = new BeforeAfterDrawable();
	
	public BeforeAfterView(Context context) {
		this(context, null);
	}
	
	public BeforeAfterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setDrawable(bfDrawable);
	}
	
	/**
	 * Do not use setDrawable
	 */
	@Override @Deprecated
	public void setDrawable(Drawable dr) {
		throw new RuntimeException("should not use this method");
	}

	public void setAfter(Bitmap bmp) {
		bfDrawable.setAfter(getResources(), bmp);
	}

	public void setBefore(Bitmap bmp) {
		bfDrawable.setBefore(getResources(), bmp);
		// Only a new before image refits the contents; setAfter leaves the fit as it is.
		fitContents();
	}
	
	/**
	 * clear all images
	 */
	public void clearImages() {
		// Clearing after first leaves the state at BEFORE; clearing before then lets the state
		// repair in setBefore set it to NONE.
		setAfter(null);
		setBefore(null);
	}
	
	/**
	 * 
	 * @param show true to show after picture, false to show before
	 */
	public void showAfter(boolean show) {
		bfDrawable.showAfter(show);
	}
	
	public Bitmap getBeforeBitmap() {
		return getBitmapFromDrawable(bfDrawable.before);
	}
	
	public Bitmap getAfterBitmap() {
		return getBitmapFromDrawable(bfDrawable.after);
	}
	
	//-------------------------------------------------
	// override these
	/**
	 * Drawables are handling automatically
	 * should NOT use this method
	 */
	@Override @Deprecated
	public Drawable getDrawable() {
		throw new RuntimeException("should not use this method");
	}
	
	/**
	 * use getAfterBitmap or getBeforeBitmap instead
	 */
	@Override @Deprecated
	public Bitmap getBitmap() {
		throw new RuntimeException("should not use this method");
	}

	public boolean isShowingAfter() {
		return bfDrawable.isShowingAfter();
	}
	
	public boolean isShowingBefore() {
		return bfDrawable.isShowingBefore();
	}
	
	/**
	 * toggle board, returns the result
	 * @return true if show after
	 */
	public boolean toggle() {
		// From BEFORE this asks for after, and from AFTER or NONE it asks for before.
		// showAfter(true) falls back to BEFORE when no after image exists, so toggle then returns
		// false.
		if (isShowingBefore())
			showAfter(true);
		else
			showAfter(false);
		return isShowingAfter();
	}
	
	static class BeforeAfterDrawable extends Drawable {
		private static final String TAG = "BeforeAfterDrawable";
		
		public static final int SHOWING_NONE = 0;
		public static final int SHOWING_BEFORE = 1;
		public static final int SHOWING_AFTER = 2;
		
		/**
		 * Holds exactly one of the three values, so draw paints at most one image.
		 */
		int showingState = SHOWING_NONE;
		
		Drawable before;
		Drawable after;
		
		/**
		 * Attached to each child drawable when it is set and detached when it is replaced.
		 */
		BasicDrawableCallback callback = new BasicDrawableCallback(this);
		
		@Override
		public void draw(Canvas canvas) {
			// check showing state
			if (after == null && showingState == SHOWING_AFTER) {
				// No invalidateSelf here, since the fallback is drawn in this same pass.
				showingState = SHOWING_BEFORE;
			}
			//draw
			if (isShowingAfter())
				after.draw(canvas);
			// Both checks run checkRecycled, so a bitmap recycled elsewhere is dropped rather than
			// drawn.
			if (isShowingBefore())
				before.draw(canvas);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		/**
		 * Do nothing
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		/**
		 * Do nothing
		 */
		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
		@Override
		public void onBoundsChange(Rect newBounds) {
			// Both images are stretched to the same rectangle.
			if (before != null)
				before.setBounds(newBounds);
			if (after != null)
				after.setBounds(newBounds);
			invalidateSelf();
		}

		@Override
		public int getIntrinsicWidth() {
			// The result is the largest of before's intrinsic width, the width of before's bitmap
			// and after's intrinsic width, or -1 with no images. For example, 100, 200 and 150
			// give 200.
			int width = -1;
			if (before != null) {
				width = before.getIntrinsicWidth();
				Bitmap bmp = BitmapView.getBitmapFromDrawable(before);
				if (bmp != null) {
					if (bmp.getWidth() > width)
						width = bmp.getWidth();
				}
			}
			if (after != null) {
				int afterWidth = after.getIntrinsicWidth();
				if (afterWidth > width)
					width = afterWidth;
			}
			return width;
		}

		@Override
		public int getIntrinsicHeight() {
			// Uses the same rule as getIntrinsicWidth: before intrinsic 80, before bitmap 60 and
			// after 90 give 90.
			int height = -1;
			if (before != null) {
				height = before.getIntrinsicHeight();
				Bitmap bmp = BitmapView.getBitmapFromDrawable(before);
				if (bmp != null) {
					if (bmp.getHeight() > height)
						height = bmp.getHeight();
				}
			}
			if (after != null) {
				int afterHeight = after.getIntrinsicHeight();
				if (afterHeight > height)
					height = afterHeight;
			}
			return height;
		}
		
		/**
		 * check bitmaps
		 */
		public void checkRecycled() {
			// setAfter(null, null) already calls showAfter(false); the checks below repair the
			// state when the before image was dropped.
			if (after != null) {
				Bitmap bmp = BitmapView.getBitmapFromDrawable(after);
				if (bmp != null) {
					if (bmp.isRecycled())
						setAfter(null, null);
				}
			}
			if (before != null) {
				Bitmap bmp = BitmapView.getBitmapFromDrawable(before);
				if (bmp != null) {
					if (bmp.isRecycled())
						setBefore(null, null);
				}
			}
			// update
			if (after == null && showingState == SHOWING_AFTER)
				showAfter(false);
			
			// showAfter(false) with no before image picks AFTER if an after image exists,
			// otherwise NONE.
			if (before == null && showingState == SHOWING_BEFORE)
				showAfter(false);
		}
		
		public boolean isShowingBefore() {
			checkRecycled();
			return (showingState == SHOWING_BEFORE);
		}
		
		public boolean isShowingAfter() {
			checkRecycled();
			return (showingState == SHOWING_AFTER);
		}

		public void setBefore(Resources res, Bitmap bmp) {
			// Records only that an old before image was removed.
			boolean changed = false;
			// clear
			if (before != null) {
				before.setCallback(null);
				before = null;
				changed = true;
			}
			
			if (bmp != null) {
				before = new BitmapDrawable(res, bmp);
				before.setBounds(getBounds());
				before.setCallback(callback);
				// A before image moves the state from NONE to BEFORE; with no after image it always shows.
				if (after == null || showingState == SHOWING_NONE)
					showAfter(false);
				invalidateSelf();
			}
			else {
				// When the removed image was on screen, the state repair inside isShowingBefore
				// already invalidates, so this check then returns false.
				if (changed) {
					if (isShowingBefore())
						invalidateSelf();
				}
			}
		}

		/**
		 * A new after image does not change the state: if it was BEFORE or NONE, the image stays
		 * hidden until showAfter is called.
		 */
		public void setAfter(Resources res, Bitmap bmp) {
			// clear
			if (after != null) {
				after.setCallback(null);
				after = null;
			}
			if (bmp == null) {
				// Leads to BEFORE if a before image exists, otherwise NONE.
				showAfter(false);
			}
			else {
				after = new BitmapDrawable(res, bmp);
				after.setBounds(getBounds());
				after.setCallback(callback);
				invalidateSelf();
			}
		}
		
		public void showAfter(boolean show) {
			// After is shown when requested or when there is no before image, but only when an
			// after image exists. With neither image, the state is NONE.
			int state = (show || before == null) && (after != null) ? SHOWING_AFTER : SHOWING_BEFORE;
			if (before == null && after == null)
				state = SHOWING_NONE;
			
			// Invalidates only on a real change, so repeated calls cost nothing. For example, show
			// false with before null and after set gives AFTER.
			if (state != showingState) {
				showingState = state;
				invalidateSelf();
			}
		}
	}
}
