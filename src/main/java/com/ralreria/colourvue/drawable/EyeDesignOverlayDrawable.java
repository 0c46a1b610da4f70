/*
 * Paints a circular eye guide. In draw it is a stroked border circle with a filled centre disc a
 * third of its radius, sized by onBoundsChange from the current bounds. drawFinal is separate: it
 * is sized by setContentSize rather than the bounds, and it masks whatever is already on the
 * canvas to a ring with a blurred hole.
 */
package com.ralreria.colourvue.drawable;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class EyeDesignOverlayDrawable
    extends Drawable
{   
    Paint mBorderPaint;
    Paint mCenterPaint;
    float mStrokePercentage;

    int mCenterX;
    int mCenterY;
    int mBorderRadius;
    int mCenterRadius;
    
    int mContentWidth;
    int mContentHeight;
    
    public EyeDesignOverlayDrawable()
    {
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        
        mCenterPaint = new Paint();
        mCenterPaint.setAntiAlias(true);
        mCenterPaint.setStyle(Paint.Style.FILL);
        
        // Stroke width as a fraction of the largest radius that fits.
        mStrokePercentage = 0.02f;
    }
    
    public void setColors(int borderColor, int centerColor)
    {
        mBorderPaint.setColor(borderColor);
        mCenterPaint.setColor(centerColor);
    }
    
    public void drawFinal(Canvas canvas)
    {
        int centerX = mContentWidth / 2;
        int centerY = mContentHeight / 2;
        // Example for 300x300 content: 300 / 2 = 150, times 0.98 gives 147, so iRadius is 49 and
        // blurSize 4.9.
        int oRadius = (int)((Math.min(mContentWidth, mContentHeight) / 2) * (1.0f - mStrokePercentage));
        int iRadius = oRadius / 3;
        float blurSize = iRadius * .1f;
        RectF bounds = new RectF(0f, 0f, mContentWidth, mContentHeight); 
        
        Paint mulPaint = new Paint();
        mulPaint.setAntiAlias(true);
        mulPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        
        Paint whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        
        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setMaskFilter(new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL));
        
        // Everything drawn until restoreToCount goes into an offscreen layer, which is then
        // combined with the canvas using MULTIPLY.
        int sCount = canvas.saveLayer(bounds, mulPaint, 0);
        
        canvas.drawCircle(centerX, centerY, oRadius, whitePaint);
        // CLEAR with a blur mask punches a soft-edged hole into the white disc.
        canvas.drawCircle(centerX, centerY, iRadius, clearPaint);
        
        // Merging with MULTIPLY keeps the existing pixels under the white ring, since white leaves
        // colours unchanged. It makes the canvas transparent outside the outer circle and inside
        // the hole, where the layer has no alpha.
        canvas.restoreToCount(sCount);
    }
    
    public void setContentSize(int width, int height)
    {
        mContentWidth  = width;
        mContentHeight = height;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawCircle(mCenterX, mCenterY, mBorderRadius, mBorderPaint);
        canvas.drawCircle(mCenterX, mCenterY, mCenterRadius, mCenterPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        
        // Example for 200x100 bounds: maxRadius is 50 and the stroke 1.0 pixel, so mBorderRadius
        // is 50 - 1 = 49 and mCenterRadius 16.
        int maxRadius = Math.min(bounds.width(), bounds.height()) / 2;
        float strokeSize = maxRadius * mStrokePercentage;
        
        mBorderPaint.setStrokeWidth(strokeSize);
        // The stroke is centred on the circle, so pulling the radius in by half its width, rounded
        // up, keeps the stroke inside the bounds.
        mBorderRadius = maxRadius - (int)Math.ceil(strokeSize / 2.0f);
        mCenterRadius = mBorderRadius / 3;
        
        mCenterX = bounds.centerX();
        mCenterY = bounds.centerY();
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
