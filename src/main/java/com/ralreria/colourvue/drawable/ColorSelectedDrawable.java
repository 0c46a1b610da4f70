/*
 * Draws a square colour swatch inside a border whose colour follows the view state. The border
 * uses the press colour while pressed, the select colour while selected or checked, and the
 * default colour otherwise. onStateChange records the two flags and updateBorderPaint turns them
 * into the border paint's colour. onBoundsChange lays out both squares once per size change, so
 * draw only paints two rectangles.
 */
package com.ralreria.colourvue.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ColorSelectedDrawable extends Drawable
{
    Paint mBorderPaint;
    Paint mColorPaint;
    
    Rect mOuterRect;
    Rect mInnerRect;
    
    boolean mIsPressed;
    boolean mIsSelected;
    
    int mDefaultColor;
    int mPressColor;
    int mSelectColor;
    
    public ColorSelectedDrawable()
    {
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mColorPaint = new Paint();
        mColorPaint.setAntiAlias(true);
        mColorPaint.setStyle(Paint.Style.FILL);
        mColorPaint.setColor(Color.WHITE);
        
        mOuterRect = new Rect();
        mInnerRect = new Rect();
        
        mIsPressed  = false;
        mIsSelected = false;
        
        mDefaultColor = Color.WHITE;
        mPressColor   = Color.DKGRAY;
        mSelectColor  = Color.GRAY;
        
        // Gives the border paint the default colour before any state arrives.
        updateBorderPaint();
    }
    
    public void setColor(int color)
    {
        mColorPaint.setColor(color);
        
        invalidateSelf();
    }
    
    public void setBorderColor(int defaultColor, int pressColor, int selectColor)
    {
        mDefaultColor = defaultColor;
        mPressColor   = pressColor;
        mSelectColor  = selectColor;
        
        updateBorderPaint();
        invalidateSelf();
    }
    
    private void updateBorderPaint()
    {
        // Pressed takes priority, so a swatch that is both pressed and selected shows the press
        // colour.
        if (mIsPressed)
            mBorderPaint.setColor(mPressColor);
        else if (mIsSelected)
            mBorderPaint.setColor(mSelectColor);
        else
            mBorderPaint.setColor(mDefaultColor);
    }
    
    @Override
    protected boolean onStateChange(int[] states)
    {
        boolean doRedraw   = false;
        boolean isPressed  = false;
        boolean isSelected = false;
        
        if (states != null)
        {
            for (int s = 0; s < states.length; s++)
            {
                // Checked counts the same as selected.
                if (states[s] == android.R.attr.state_pressed)
                    isPressed = true;
                else if (states[s] == android.R.attr.state_selected || states[s] == android.R.attr.state_checked)
                    isSelected = true;
            }
        }
        
        if (isPressed != mIsPressed)
        {
            mIsPressed = isPressed;
            doRedraw = true;
        }
        
        if (isSelected != mIsSelected)
        {
            mIsSelected = isSelected;
            doRedraw = true;
        }
        
        // Runs even when nothing changed, so the paint always matches the flags; a redraw is
        // requested, and true returned, only when a flag flipped.
        updateBorderPaint();
        
        if (doRedraw)
            invalidateSelf();

        return doRedraw;
    }
    
    /**
     * Returning true makes the framework pass the view's states to onStateChange.
     */
    public boolean isStateful()
    {
        return true;
    }
    
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        int padding = 0;
        int width   = bounds.width();
        int height  = bounds.height();
        
        // Example with 100x100 bounds: size is 80 and borderSize 8, so the outer square spans 10
        // to 90. The inner size becomes 80 - 24 = 56, spanning 22 to 78.
        int size = (int)(Math.min(width, height) * 0.8);
        int left = bounds.left;
        int top  = bounds.top;
        
        // Clamped to at least one pixel so tiny bounds still get a visible stroke.
        int borderSize = (int)(size * .1);
        if (borderSize < 1)
            borderSize = 1;
        
        mOuterRect.left   = left + padding + (width - padding * 2 - size) / 2;
        mOuterRect.top    = top  + padding + (height- padding * 2 - size) / 2;
        mOuterRect.right  = mOuterRect.left + size;
        mOuterRect.bottom = mOuterRect.top + size;
        
        // Subtracts three border widths. The stroke is centred on the outer edge and reaches half
        // a width inward, so the example leaves a gap of one border width between stroke and fill
        // (14 to 22).
        size -= (borderSize * 3);
        
        mInnerRect.left   = left + padding + (width - padding * 2 - size) / 2;
        mInnerRect.top    = top  + padding + (height- padding * 2 - size) / 2;
        mInnerRect.right  = mInnerRect.left + size;
        mInnerRect.bottom = mInnerRect.top + size;
        
        mBorderPaint.setStrokeWidth(borderSize);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // The border goes first so the fill sits on top of it.
        canvas.drawRect(mOuterRect, mBorderPaint);
        canvas.drawRect(mInnerRect, mColorPaint);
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
