/*
 * Draws stroked rectangles, all in one paint color, from a flat array holding left, top, right and
 * bottom for each rectangle, with an intrinsic size set by the caller.
 */
package com.ralreria.libs.facedetector.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class RectsDrawable extends Drawable {
    final static String TAG = PointsDrawable.class.getSimpleName();

    Paint paint = new Paint();
    /**
     * Returned as the intrinsic size; both are 0 until setContentSize is called.
     */
    int mContentWidth;
    int mContentHeight;
    float[] mRects;

    public RectsDrawable(){
        super();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
    }

    /**
     * Keeps a copy, so changes the caller makes to the array afterwards do not show until setRects
     * is called again; null removes all rectangles.
     */
    public void setRects(float[] rects) {
        if (rects == null) {
            mRects = null;
        } else {
            mRects = rects.clone();
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getIntrinsicWidth() {
        return mContentWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mContentHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG, "DRAW bounds " + getBounds().left + " " + getBounds().top
                + " " + getBounds().right + " " + getBounds().bottom);
        if (mRects != null) {
            // Only whole groups of four are drawn: an array of 10 values gives size 2 and draws
            // two rectangles, ignoring the last two values.
            int size = mRects.length / 4;
            for (int i = 0; i < size * 4; i += 4) {
                canvas.drawRect(mRects[i], mRects[i + 1], mRects[i + 2], mRects[i + 3], paint);
            }
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
