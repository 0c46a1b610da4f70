/*
 * Lets the user pick a colour by touching a generated spectrum bitmap stretched over the view.
 * setup must run first: it creates the bitmap, the marker paints and the delegate, and sets
 * mIsReady. The selected colour is the bitmap pixel under the marker, found by scaling the
 * marker's position in the padded content area to the bitmap size. Touch moves, saturation changes
 * and size changes report that colour to the delegate, but only once the view is ready.
 */
package com.ralreria.colourvue.widgets.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralreria.colourvue.utils.GeneralUtility;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.DeviceInfo;

public class ColorPickerImageView extends ImageView {
    static final String TAG = ColorPickerImageView.class.getSimpleName();

    /**
     * Receives the colour under the marker after each touch, saturation change and size change
     * once the view is ready.
     */
    public interface Delegate {
        void onNewColorSelected(ColorPickerImageView colorPickerImageView, int newColor);
    }

    Delegate delegate;

    Bitmap mColorMap;
    /**
     * Marker position in view pixels, padding included; -1 means no position yet.
     */
    int mLastX;
    int mLastY;
    float mSaturation;
    Paint mStrokePaint;
    Paint mFillPaint;
    int mBorder;
    int mRadius;
    boolean mIsReady = false;

    public ColorPickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Height is raised to 20 but width is not: a width below 20 skips the loop and leaves the view
     * not ready. Starting at 1000 by 10, the height becomes 20; if that allocation fails, the next
     * try would be 500 by 10, which ends the loop.
     */
    public void setup(int colorWidth, int colorHeight, Delegate newDelegate) {
        if (colorHeight < 20) {
            colorHeight = 20;
        }
        mColorMap = null;
        // halve the map size until the bitmap fits in memory
        while (mColorMap == null && colorWidth >= 20 && colorHeight >= 20) {
            try {
                mColorMap = BitmapUtils.createBitmap(colorWidth, colorHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                mColorMap = null;
                System.gc();
            }
            // These also halve after a successful allocation, but the non-null map ends the loop
            // and the values are not used again.
            colorWidth /= 2;
            colorHeight /= 2;
        }
        if (mColorMap == null) {
            mIsReady = false;
            return;
        }
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(mColorMap);
        // The marker is a 4 dp circle whose outline is half that radius wide.
        mRadius = DeviceInfo.dpToPixels(4);
        mBorder = mRadius / 2;
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setARGB(127, 0, 0, 0);
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mBorder);
        // -1 is opaque white as an ARGB int.
        mStrokePaint.setColor(-1);
        this.delegate = newDelegate;
        this.mIsReady = true;
        // reset needs the map and paints set above, since it repaints the map and may call the
        // delegate.
        reset();
    }

    /**
     * Does nothing until setup has succeeded; values outside 0 to 1 are clamped.
     */
    public void setSaturationLevel(float saturation) {
        if (mIsReady) {
            if (saturation < 0.0f) {
                saturation = 0.0f;
            }
            if (saturation > 1.0f) {
                saturation = 1.0f;
            }
            mSaturation = saturation;
            // The map is repainted at the new saturation.
            int w = mColorMap.getWidth(), h = mColorMap.getHeight();
            mColorMap.setPixels(GeneralUtility.getColorSpectrumPixels(w, h, mSaturation), 0, w, 0, 0, w, h);
            if (this.delegate != null) {
                delegate.onNewColorSelected(this, getSelectedColor());
            }

            invalidate();
        }
    }

    /**
     * The right and bottom bounds are width minus right padding and height minus bottom padding,
     * so the marker can sit on the last edge position.
     */
    public void clampXY() {
        int borderLeft = getPaddingLeft();
        int borderRight = getWidth() - getPaddingRight();
        int borderTop = getPaddingTop();
        int borderBottom = getHeight() - getPaddingBottom();

        if (mLastX < borderLeft) {
            mLastX = borderLeft;
        }
        if (mLastX > borderRight) {
            mLastX = borderRight;
        }
        if (mLastY < borderTop) {
            mLastY = borderTop;
        }
        if (mLastY > borderBottom) {
            mLastY = borderBottom;
        }
    }

    public void setSelectedColor(int lastX, int lastY, float saturationLevel) {
        mLastX = lastX;
        mLastY = lastY;
        setSaturationLevel(saturationLevel);
    }

    /**
     * Maps the marker to a bitmap pixel: content width 200, marker 100 px right of the left
     * padding and a 51 px wide map give 100 / 200 * 50 = 25.
     */
    public int getSelectedColor() {
        if (mColorMap == null) {
            Log.d(TAG, "getSelectedColor called but color map bitmap is not ready.");
            return Color.BLACK;
        }

        double contentWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        double contentHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        double curX = mLastX - this.getPaddingLeft();
        double curY = mLastY - this.getPaddingTop();

        // Before layout the content size is zero or negative, so no pixel can be mapped and black
        // is returned.
        if ((contentWidth <= 0) || (contentHeight <= 0)) {
            return Color.BLACK;
        }

        Log.d(TAG, "curX " + curX + " curY " + curY + " width " + contentWidth + " height " + contentHeight);

        return mColorMap.getPixel((int) ((curX / contentWidth) * (mColorMap.getWidth() - 1)),
                                  (int) ((curY / contentHeight) * (mColorMap.getHeight() - 1)));
    }

    public int getLastTouchX() {
        return mLastX;
    }

    public int getLastTouchY() {
        return mLastY;
    }

    public float getSaturationLevel() {
        return mSaturation;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Before layout the size is zero, so the marker is marked unset with -1 and onSizeChanged
     * centers it later.
     */
    public void reset() {
        int contentWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int contentHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        if ((contentWidth > 0) && (contentHeight > 0)) {
            mLastX = this.getPaddingLeft() + contentWidth / 2;
            mLastY = this.getPaddingTop() + contentHeight / 2;
        } else {
            mLastX = -1;
            mLastY = -1;
        }
        setSaturationLevel(1.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(mLastX, mLastY, mRadius, mFillPaint);
        canvas.drawCircle(mLastX, mLastY, mRadius, mStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // Multi-touch events are ignored but still consumed; returning true for ACTION_DOWN keeps
        // the rest of the gesture coming to this view.
        if (event.getPointerCount() == 1) {
            if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
                // Coordinates are relative to the view; clampXY then keeps them inside the padded
                // content.
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();

                clampXY();

                if (this.delegate != null && this.mIsReady) {
                    delegate.onNewColorSelected(this, getSelectedColor());
                }

                invalidate();
            }
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = w - this.getPaddingLeft() - this.getPaddingRight();
        int height = h - this.getPaddingTop() - this.getPaddingBottom();

        Log.d(TAG, "size changed width " + width + " height " + height + " mLastX " + mLastX + " mLastY " + mLastY);

        // Only an unset marker is centered; a position already set is not rescaled to the new
        // size.
        if (mLastX < 0) mLastX = getPaddingLeft() + width / 2;
        if (mLastY < 0) mLastY = getPaddingTop() + height / 2;

        if (this.delegate != null && this.mIsReady) {
            delegate.onNewColorSelected(this, getSelectedColor());
        }
    }
}
