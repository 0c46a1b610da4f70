/*
 * Draws a size-selector dot whose look follows the view's state. onStateChange reads the pressed,
 * selected and checked flags from the state array, updatePaints picks the fill and stroke colours
 * for that state, and draw sizes the circle from the current bounds. The colour arrays share one
 * index (0 default, 1 pressed, 2 selected), so the setters take their three colours in that order.
 * Each setter invalidates the drawable so that it redraws.
 */
package com.ralreria.colourvue.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Pen size button: a centred circle whose diameter is the multiplier times the smaller side of the
 * bounds, filled and ringed in the colours of the current state. Pressed wins over selected, and
 * selected (or checked) over default.
 */
public class PenSelectedDrawable extends Drawable
{
    Paint mFillPaint;
    Paint mStrokePaint;

    /**
     * Fraction of the smaller bounds side used as the diameter: 1 fills that side, 0.5 gives half
     * of it.
     */
    double mMultiplier;

    boolean mIsPressed;
    boolean mIsSelected;

    int[] mFillColors   = { Color.TRANSPARENT, Color.DKGRAY, Color.GRAY };
    int[] mStrokeColors = { Color.WHITE, Color.DKGRAY, Color.GRAY };

    public PenSelectedDrawable()
    {
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL);

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);

        mMultiplier = 1.0;

        updatePaints();
    }

    public void setMultiplier(double multiplier)
    {
        mMultiplier = multiplier;
        invalidateSelf();
    }

    public void setFillColors(int defaultColor, int pressColor, int selectColor)
    {
        mFillColors = new int[] { defaultColor, pressColor, selectColor };
        updatePaints();
        invalidateSelf();
    }

    public void setStrokeColors(int defaultColor, int pressColor, int selectColor)
    {
        mStrokeColors = new int[] { defaultColor, pressColor, selectColor };
        updatePaints();
        invalidateSelf();
    }

    private void updatePaints()
    {
        // Pressed is tested first, so a button that is both pressed and selected shows the pressed
        // colours.
        int state = mIsPressed ? 1 : mIsSelected ? 2 : 0;
        mFillPaint.setColor(mFillColors[state]);
        mStrokePaint.setColor(mStrokeColors[state]);
    }

    @Override
    protected boolean onStateChange(int[] states)
    {
        boolean isPressed  = false;
        boolean isSelected = false;

        if (states != null)
        {
            for (int s : states)
            {
                if (s == android.R.attr.state_pressed)
                    isPressed = true;
                else if (s == android.R.attr.state_selected || s == android.R.attr.state_checked)
                    isSelected = true;
            }
        }

        // Only a change in either flag triggers a redraw and a true result, which tells the
        // framework that the appearance changed.
        boolean doRedraw = isPressed != mIsPressed || isSelected != mIsSelected;
        mIsPressed  = isPressed;
        mIsSelected = isSelected;

        updatePaints();

        if (doRedraw)
            invalidateSelf();

        return doRedraw;
    }

    @Override
    public boolean isStateful()
    {
        // Without this, the view would never pass its state array to onStateChange.
        return true;
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        float radius = (float)(Math.min(bounds.width(), bounds.height()) * mMultiplier / 2.0);
        // The ring is a tenth of the radius but at least one pixel: bounds of 40 by 60 with
        // multiplier 0.5 give radius 10 and stroke 1, and both circles are drawn at radius 9.5.
        float strokeWidth = Math.max(1f, radius * 0.1f);
        mStrokePaint.setStrokeWidth(strokeWidth);

        // The ring's stroke stays inside the circle's diameter.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - strokeWidth / 2f, mFillPaint);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - strokeWidth / 2f, mStrokePaint);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }
}
