/*
 * Shows a single drawable scaled to fit the padded view area, centered and with its aspect ratio
 * kept. setImageDrawable records the drawable's intrinsic size and asks for layout when that size
 * changes. onMeasure turns the measure specs, the max limits and the aspect ratio into a size and
 * records which dimensions were imposed exactly. updateMatrix, run on each drawable or size
 * change, maps the drawable into the padded area and sets the bounds that onDraw then draws.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Used to display an Image to the user, scaled to fit while keeping its
 * aspect ratio.
 * 
 */
public class BannerImage extends View {

	/**
	 * Lets an attached drawable animate by scheduling its frames on the view's handler, with the
	 * drawable as token, and redraws the view when the drawable invalidates itself.
	 */
	class CallbackImpl implements Drawable.Callback {

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			getHandler().removeCallbacks(what);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			getHandler().postAtTime(what, who, when);
		}

		@Override
		public void invalidateDrawable(Drawable who) {
			invalidate();
		}
	}

	private static final String TAG = "BannerImage";
	private Drawable logo = null;
	Drawable.Callback drawableCallBack;
	Matrix mDrawableMatrix = new Matrix();
	RectF tmpSrc = new RectF(); // temp source rect for calculating
	RectF tmpDst = new RectF();

	/**
	 * Starting at -1 makes the first drawable always count as a size change, since any accepted
	 * drawable has a positive intrinsic size.
	 */
	int mDrawWidth = -1; // width of the drawable (independent of matrix)
	int mDrawHeight = -1;

	int mMaxHeight = Integer.MAX_VALUE;
	int mMaxWidth = Integer.MAX_VALUE;

	/**
	 * Set by onMeasure when the matching dimension came with an EXACTLY spec; updateMatrix then
	 * stretches the drawable across that dimension.
	 */
	boolean exactWidth = false, exactHeight = false;

	/**
	 * Should the image be square (if resized)
	 */
	public boolean bSquare = false;

	public BannerImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBannerImage();
	}

	public BannerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBannerImage();
	}

	public BannerImage(Context context) {
		super(context);
		initBannerImage();
	}

	void initBannerImage() {
		drawableCallBack = new CallbackImpl();
	}

	public void setImageResource(int resId) {
		setImageDrawable(getResources().getDrawable(resId));
	}

	public void setImageBitmap(Bitmap bm) {
		if (bm == null) {
			setImageDrawable(null);
		} else
			setImageDrawable(new BitmapDrawable(getResources(), bm));
	}

	public Drawable getDrawable() {
		return logo;
	}

	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (logo != null) {
			logo.setState(getDrawableState());
		}
	}

	public void setImageDrawable(Drawable dr) {
		// The previous drawable is unscheduled and detached so it no longer drives redraws of this
		// view.
		if (logo != null) {
			unscheduleDrawable(logo);
			logo.setCallback(null);
		}
		logo = dr;
		// Clearing the image zeroes the recorded size but requests no new layout.
		if (dr == null) {
			mDrawWidth = 0;
			mDrawHeight = 0;
			invalidate();
			updateMatrix();
		} else {
			dr.setCallback(drawableCallBack);
			boolean sizeChanged = false;
			if (mDrawWidth != dr.getIntrinsicWidth()
					|| mDrawHeight != dr.getIntrinsicHeight()) {
				mDrawWidth = dr.getIntrinsicWidth();
				mDrawHeight = dr.getIntrinsicHeight();
				sizeChanged = true;
			}
			// not for indeterminate size drawables
			if (mDrawWidth <= 0 || mDrawHeight <= 0)
				throw new RuntimeException(
						"BannerImage is not for drawables with indeterminate sizes");
			updateMatrix();
			if (sizeChanged) {
				requestLayout();
			}

			invalidate();
		}
	}

	/**
	 * For a 200x100 drawable in a 400x400 view without padding, CENTER scaling by 2 maps it to
	 * (0,100)-(400,300); with only the height exact, top and bottom are forced to 0 and 400,
	 * stretching it to fill the height.
	 */
	void updateMatrix() {
		mDrawableMatrix.reset();
		if (logo != null) {
			logo.setBounds(0, 0, mDrawWidth, mDrawHeight);
			tmpSrc.set(0, 0, mDrawWidth, mDrawHeight);
			tmpDst.set(getPaddingLeft(), getPaddingTop(),
					getWidth() - getPaddingRight(), getHeight()
							- getPaddingBottom());
			// fit the drawable centered into the padded view area
			mDrawableMatrix.setRectToRect(tmpSrc, tmpDst,
					Matrix.ScaleToFit.CENTER);
			drawPoints[0] = 0;
			drawPoints[1] = 0;
			drawPoints[2] = mDrawWidth;
			drawPoints[3] = mDrawHeight;
			mDrawableMatrix.mapPoints(drawPoints);
			if (exactWidth && !exactHeight) {
				drawPoints[0] = tmpDst.left;
				drawPoints[2] = tmpDst.right;
			}
			if (exactHeight && !exactWidth) {
				drawPoints[1] = tmpDst.top;
				drawPoints[3] = tmpDst.bottom;
			}
			// When both dimensions are exact, fractional edges are widened outward, e.g. 10.4 to
			// 389.6 becomes 10 to 390, so rounding never trims a pixel.
			if (exactWidth && exactHeight) {
				drawPoints[0] = (float) Math.floor(drawPoints[0]);
				drawPoints[1] = (float) Math.floor(drawPoints[1]);
				drawPoints[2] = (float) Math.ceil(drawPoints[2]);
				drawPoints[3] = (float) Math.ceil(drawPoints[3]);
			}
			logo.setBounds(Math.round(drawPoints[0]),
					Math.round(drawPoints[1]), Math.round(drawPoints[2]),
					Math.round(drawPoints[3]));
		}

	}

	float[] drawPoints = new float[8];

	/**
	 * Bounds depend on the view size, so they are recomputed whenever it changes.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateMatrix();
	}

	String bs(Rect r) {
		return "rect (" + r.left + "," + r.top + " - " + r.right + ","
				+ r.bottom;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (logo != null) {
			logo.draw(canvas);
		}
	}

	/**
	 * desiredAspect is height over width. With a 200x100 drawable, an EXACTLY width of 300, an
	 * AT_MOST height of 500 and no padding, height becomes round(300*0.5)=150, within the limit,
	 * so the view measures 300x150 with exactWidth set.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int maxWidth = width;

		if (logo == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			float desiredAspect = (float) logo.getIntrinsicHeight()
					/ (float) logo.getIntrinsicWidth();

			int vWidth = width - getPaddingLeft() - getPaddingRight();
			int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
			final int wMode = MeasureSpec.getMode(widthMeasureSpec);
			final int hMode = MeasureSpec.getMode(heightMeasureSpec);

			boolean resizeWidth = wMode != MeasureSpec.EXACTLY;
			boolean resizeHeight = hMode != MeasureSpec.EXACTLY;

			if (hMode == MeasureSpec.UNSPECIFIED)
				maxHeight = Integer.MAX_VALUE;

			if (wMode == MeasureSpec.UNSPECIFIED)
				maxWidth = Integer.MAX_VALUE;

			maxWidth = Math.min(maxWidth, mMaxWidth);
			maxHeight = Math.min(maxHeight, mMaxHeight);

			// A square image clamps both maxima to the smaller of the two.
			if (bSquare) {
				if (maxHeight > maxWidth)
					maxHeight = maxWidth;
				if (maxWidth > maxHeight)
					maxWidth = maxHeight;
			}
			int height;
			if (resizeHeight) {
				height = Math.round(vWidth * desiredAspect) + getPaddingTop()
						+ getPaddingBottom();
			} else
				height = MeasureSpec.getSize(heightMeasureSpec);

			if (!resizeWidth && !resizeHeight) {
				width = MeasureSpec.getSize(widthMeasureSpec);
				height = MeasureSpec.getSize(heightMeasureSpec);
			} else {

				// With both sides flexible and some limit set, starting one past each maximum
				// makes the clamps below fire and refit by aspect: with maxima 300 and 500 and
				// aspect 0.5, height clamps to 500 giving width 1000, then width clamps to 300
				// giving height 150.
				if (resizeWidth && resizeHeight) {
					if (maxWidth == Integer.MAX_VALUE
							&& maxHeight == Integer.MAX_VALUE) {
						width = logo.getIntrinsicWidth();
						height = logo.getIntrinsicHeight();
					} else {
						width = maxWidth + 1;
						height = maxHeight + 1;
					}
				}
				if (resizeHeight) {
					if (height > maxHeight) {
						height = maxHeight;
						if (resizeWidth)
							width = Math.round((height - getPaddingTop() - getPaddingBottom())
									/ desiredAspect
									+ getPaddingLeft()
									+ getPaddingRight());
					}

				}
				if (resizeWidth) {
					if (width > maxWidth) {
						width = maxWidth;
						if (resizeHeight)
							height = Math.round((width - getPaddingLeft() - getPaddingRight())
									* desiredAspect
									+ getPaddingTop()
									+ getPaddingBottom());
					}
				}
				// Only the width is flexible, so it is derived from the fixed height through the
				// aspect ratio.
				if (resizeWidth && !resizeHeight) {
					width = Math.round((height - getPaddingTop() - getPaddingBottom()) / desiredAspect
							+ getPaddingLeft() + getPaddingRight());
				}

				if (resizeHeight && !resizeWidth) {
					height = Math.round((width - getPaddingLeft() - getPaddingRight())
							* desiredAspect
							+ getPaddingTop() + getPaddingBottom());
				}
			}

			exactWidth = !resizeWidth;
			exactHeight = !resizeHeight;

			if (width > maxWidth)
				width = maxWidth;
			if (height > maxHeight)
				height = maxHeight;

			if (width > maxWidth)
				throw new RuntimeException("Width is bigger than max " + width
						+ " > " + maxWidth + " resize = " + resizeWidth);
			if (height > maxHeight)
				throw new RuntimeException("height is bigger than max " + height
						+ " > " + maxHeight + " resize = " + resizeWidth);

			setMeasuredDimension(width, height);
		}
	}

	/**
	 * Sets the maximum width for this image.
	 * 
	 * @param px
	 *            the maximum width for this view in pixels
	 */
	public void setMaxWidth(int px) {
		// The new limit takes effect at the next measure pass; no layout is requested here.
		if (px < 0)
			throw new RuntimeException("invalid max width: " + px);
		mMaxWidth = px;

	}

	public void setMaxHeight(int px) {
		if (px < 0)
			throw new RuntimeException("invalid max height: " + px);
		mMaxHeight = px;
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		// Only the displayed drawable triggers a redraw here; other drawables go to the base View
		// handling.
		if (dr == logo) {
			invalidate();
		} else {
			super.invalidateDrawable(dr);
		}
	}
}
