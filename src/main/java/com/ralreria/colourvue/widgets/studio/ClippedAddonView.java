/*
 * Draws an AddonView's content cut to the largest circle that fits inside its padded area.
 * onSizeChanged works out the circle's center and radius and a bounding rectangle one pixel larger
 * on each side. onDraw draws the superclass content into a layer bounded by that rectangle, then
 * composites a white circle over it with MULTIPLY. Where the mask layer is transparent, outside
 * the circle, the result alpha is zero; inside it, white leaves the content unchanged.
 */
package com.ralreria.colourvue.widgets.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralreria.libs.widget.AddonView;

public class ClippedAddonView extends AddonView
{
    /**
     * Circle geometry in view pixels; mClipRect stays empty until onSizeChanged sets it.
     */
    int   mRadius;
    int   mCenterX;
    int   mCenterY;
    
    RectF mClipRect;
    
    Paint mMaskPaint;
    Paint mWhitePaint;
    
    public ClippedAddonView (Context context,
                             AttributeSet attrs)
    {
        super(context, attrs);
        
        initClippedAddonView ();
    }
    
    private void initClippedAddonView ()
    {
        mMaskPaint = new Paint ();
        mMaskPaint.setAntiAlias (true);
        mMaskPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.MULTIPLY));
        
        mWhitePaint = new Paint ();
        mWhitePaint.setAntiAlias (true);
        mWhitePaint.setStyle (Paint.Style.FILL);
        mWhitePaint.setColor (0xFFFFFFFF);
        mWhitePaint.setStrokeWidth (0);
        
        mClipRect = new RectF ();
    }
    
    @Override
    public void onDraw (Canvas canvas) 
    {
        int bg_count   = -1;
        int mask_count = -1;
        
        // Outer layer collects the superclass drawing so the mask below only affects this view's
        // content.
        bg_count = canvas.saveLayer (mClipRect, null, 0);
        
        super.onDraw (canvas);
        
        // This layer is merged back with MULTIPLY when it is restored, so what is drawn in it acts
        // as a mask on the layer below.
        mask_count = canvas.saveLayer (mClipRect, mMaskPaint, 0);
                
        canvas.drawCircle (mCenterX, mCenterY, mRadius, mWhitePaint);
        
        // Restoring in this order applies the mask first and then merges the masked content onto
        // the canvas.
        canvas.restoreToCount (mask_count);
        canvas.restoreToCount (bg_count);
    }		
    
    @Override
    protected void onSizeChanged (int w, 
			                      int h, 
			                      int oldw, 
			                      int oldh) 
    {
        super.onSizeChanged (w, h, oldw, oldh);
        
        // Account for padding
        int xpad = (getPaddingLeft () + getPaddingRight ());
        int ypad = (getPaddingTop () + getPaddingBottom ());

        int w2 = w - xpad;
        int h2 = h - ypad;
                                
        mCenterX = getPaddingLeft () + w2 / 2;
        mCenterY = getPaddingTop () + h2 / 2;
        
        // Padding is taken out first: a 300 by 200 view with 10 px padding all round gives a 280
        // by 180 area, center (150, 100) and radius 90.
        mRadius = Math.min (w2, h2) / 2;
                
        // The extra pixel keeps the anti-aliased edge of the circle inside the layer bounds.
        mClipRect.left   = mCenterX - mRadius - 1;
        mClipRect.right  = mCenterX + mRadius + 1;
        mClipRect.top    = mCenterY - mRadius - 1;
        mClipRect.bottom = mCenterY + mRadius + 1;
    }
}
