/*
 * Shows a BitmapPaintView's content only inside the largest circle that fits its padded area. When
 * the size changes it stores the circle's center and radius and a bounding rectangle one pixel
 * wider on each side. Each draw renders the superclass content into a layer limited to that
 * rectangle. It then overlays a white circle in a MULTIPLY layer, which removes everything outside
 * the circle and leaves the inside as it was.
 */
package com.ralreria.colourvue.widgets.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralreria.libs.widget.BitmapPaintView;

public class ClippedBitmapPaintView extends BitmapPaintView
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

    public ClippedBitmapPaintView (Context context,
                                   AttributeSet attrs)
    {
        super(context, attrs);

        initClippedBitmapPaintView ();
    }

    private void initClippedBitmapPaintView ()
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

        // The superclass content goes into its own layer so the mask only acts on it.
        bg_count = canvas.saveLayer (mClipRect, null, 0);

        super.onDraw (canvas);

        // Anything drawn in this layer is multiplied into the content below when the layer is
        // restored.
        mask_count = canvas.saveLayer (mClipRect, mMaskPaint, 0);

        canvas.drawCircle (mCenterX, mCenterY, mRadius, mWhitePaint);

        // The mask layer is restored first so the masking happens before the content reaches the
        // canvas.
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

        // With a 400 by 300 view and no padding, the center is (200, 150) and the radius 150.
        mRadius = Math.min (w2, h2) / 2;

        // One pixel of slack on each side keeps the circle's anti-aliased rim from being cut off.
        mClipRect.left   = mCenterX - mRadius - 1;
        mClipRect.right  = mCenterX + mRadius + 1;
        mClipRect.top    = mCenterY - mRadius - 1;
        mClipRect.bottom = mCenterY + mRadius + 1;
    }
}
