/*
 * Draws groups of points onto a canvas as a drawable whose intrinsic size is set by the caller,
 * with each group in its own color. Callers fill the group list with addPoints or setPoints and
 * then have the drawable redrawn. draw walks every group and paints each x,y pair as a round dot,
 * using one shared paint whose color is swapped for each group.
 */
package com.ralreria.libs.facedetector.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PointsDrawable extends Drawable {
    final static String TAG = PointsDrawable.class.getSimpleName();

    /**
     * Shared by all groups: the stroke width and round cap make each point a round dot. draw
     * overwrites the color before painting any non-empty group, so the white set here is never
     * seen on drawn points.
     */
    Paint paint = new Paint();
    /**
     * Returned as the intrinsic width and height; both stay 0 until setContentSize is called.
     */
    int mContentWidth;
    int mContentHeight;
    List<Points> mPoints;

    public PointsDrawable(){
        super();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setStrokeCap(Paint.Cap.ROUND);

        mPoints = new ArrayList<Points>();
    }

    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
    }

    public void clearPoints() {
        mPoints.clear();;
    }

    public void addPoints(Points ps) {
        mPoints.add(ps);
    }

    /**
     * Wraps the array in a new group with the default color and appends it, so repeated calls add
     * groups rather than replace them.
     */
    public void setPoints(float[] points) {
        Points ps = new Points();
        ps.setData(points);
        addPoints(ps);
    }

    /**
     * Stores the caller's list itself, so later clearPoints or addPoints calls change that same
     * list; a null list makes draw paint nothing.
     */
    public void setPoints(List<Points> points) {
        mPoints = points;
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
        if (mPoints != null) {
            for (int i = 0; i < mPoints.size(); i++) {
                Points ps = mPoints.get(i);
                if (!ps.isEmpty()) {
                    paint.setColor(ps.getColor());
                    float[] points = ps.getData();
                    // Data is read as x,y pairs, so each array must have an even length.
                    for (int j = 0 ; j < points.length; j += 2) {
                        canvas.drawPoint(points[j], points[j + 1], paint);
                    }
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    static public class Points {
        private int color = -16711936;
        private float[] data = null;

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        public boolean isEmpty() {
            return data == null || data.length == 0;
        }

        public void setData(float[] points) {
            data = points;
        }

        public float[] getData() {
            return data;
        }
    }
}
