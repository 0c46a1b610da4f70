/*
 * Draws one rectangular region of a bitmap at its own pixel size, with an optional background
 * colour behind it. Every constructor goes through init, which rejects a null or recycled bitmap
 * and then calls setCropRect. That method sets the source region and a same-sized destination
 * anchored at 0,0, and the region's size also serves as the intrinsic width and height.
 */
package com.ralreria.colourvue.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CropDrawable
    extends Drawable
{
    private Paint mPaint;
    Bitmap mBitmap;
    Rect   mCropRect;
    Rect   mDstRect;
    
    int    mBackgroundColor;
    
    public CropDrawable(Bitmap bmp)
    {
        init(bmp, null);
    }

    public CropDrawable(Bitmap bmp, RectF cropF)
    {
        Rect crop = new Rect();
        // The casts drop the fractions, so a crop edge at 10.7 becomes 10.
        crop.left = (int)cropF.left;
        crop.top = (int)cropF.top;
        crop.right = (int)cropF.right;
        crop.bottom = (int)cropF.bottom;
        
        init(bmp, crop);
    }
    
    public CropDrawable(Bitmap bmp, Rect crop)
    {
        init(bmp, crop);
    }
    
    private void init(Bitmap bmp, Rect crop)
    {
        if  (bmp == null)
            throw new RuntimeException("Bitmap is null.");
        
        if (bmp.isRecycled())
            throw new RuntimeException("Bitmap is recycled.");
        
        mBitmap = bmp;
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        
        mCropRect = new Rect();
        mDstRect = new Rect();
        
        // Has to follow the creation of both rects and the assignment of mBitmap, because
        // setCropRect writes into the rects and reads the bitmap size for a null crop.
        setCropRect(crop);
        
        mBackgroundColor = Color.TRANSPARENT;
    }

    public void setBackgroundColor(int color)
    {
        mBackgroundColor = color;
    }
    
    public void setCropRect(Rect crop)
    {
        // A null crop selects the whole bitmap.
        if (crop == null)
        {
            mCropRect.left   = 0;
            mCropRect.top    = 0;
            mCropRect.right  = mBitmap.getWidth();
            mCropRect.bottom = mBitmap.getHeight();
        }
        else
        {
            mCropRect.left = crop.left;
            mCropRect.top = crop.top;
            mCropRect.right = crop.right;
            mCropRect.bottom = crop.bottom;
        }
        
        // The destination starts at the canvas origin rather than at getBounds, so the region is
        // drawn unscaled. For example, a crop from 50,20 to 150,80 is drawn into 0,0 to 100,60.
        mDstRect.left = 0;
        mDstRect.top = 0;
        mDstRect.right = mCropRect.width();
        mDstRect.bottom = mCropRect.height();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return mCropRect.width();
    }
    
    @Override
    public int getIntrinsicHeight()
    {
        return mCropRect.height();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Takes the top byte of the ARGB colour, so a fully transparent background (the default)
        // is skipped.
        int alpha = (mBackgroundColor >>> 24) & 0xFF;
        
        if (alpha > 0)
            canvas.drawColor(mBackgroundColor);

        canvas.drawBitmap(mBitmap, mCropRect, mDstRect, mPaint);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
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
