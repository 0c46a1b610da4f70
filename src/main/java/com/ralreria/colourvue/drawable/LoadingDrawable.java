/*
 * Animates a row of equal blocks, circles or rectangles, that light up one after another from the
 * left. start begins the timer. Each draw works out from the elapsed time how many blocks are lit,
 * paints those in the on colour and the rest in the off colour, then invalidates itself so the
 * next frame is drawn.
 */
package com.ralreria.colourvue.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ralreria.utils.Timer;

public class LoadingDrawable
    extends Drawable
{
    private static final String TAG = LoadingDrawable.class.getSimpleName();
    
    Timer mTimer;
    Paint mPaint;
    
    int mNumBlocks;
    EShape mShape;

    double mPadPercent;
    int mOnColor;
    int mOffColor;
    /**
     * Index of the last lit block; -1 means none is lit.
     */
    int mCurBlock;
    
    long mBlockTime;
    
    public static enum EShape
    {
        CIRCLE, RECTANGLE
    }

    public LoadingDrawable()
    {
        mTimer     = new Timer();
        mNumBlocks = 10;
        mCurBlock  = -1;
        mShape     = EShape.RECTANGLE;
        
        mPadPercent = 0.2;
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        
        mOffColor  = Color.DKGRAY;
        mOnColor   = Color.WHITE;
        
        mBlockTime = 200;
    }
    
    private void updateCurrentBlock()
    {
        // Each cycle has mNumBlocks + 1 steps, one of them with nothing lit. With 10 blocks and a
        // block time of 200, elapsed values 0 to 199 give -1 and 200 to 399 give 0. Values 2000 to
        // 2199 give 9, with all blocks lit, and 2200 wraps back to -1.
        mCurBlock = (int) ((mTimer.wentBy() / mBlockTime) % (mNumBlocks + 1)) - 1;
        if (mCurBlock == mNumBlocks)
            mCurBlock--;
    }
    
    public void setPaddingPercentage(double padding)
    {
        // Clamped to 0..0.5 because the padding is taken from both sides of a block, and more than
        // half would leave nothing.
        if (padding < 0.)
            padding = 0.;
        else if (padding > .5)
            padding = .5;
        
        mPadPercent = padding;
        
        invalidateSelf();
    }
    
    public void setColors(int on, int off)
    {
        mOnColor  = on;
        mOffColor = off;
        
        invalidateSelf();
    }
    
    public void setShape(EShape shape)
    {
        mShape = shape;
    }
    
    public void setNumberOfBlocks(int numBlocks)
    {
        mNumBlocks = numBlocks;
    }
    
    public void setBlockTime(long time)
    {
        mBlockTime = time;
    }
    
    public long totalTime()
    {
        return mNumBlocks * mBlockTime;
    }
    
    public void start()
    {
        mTimer.start();
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        updateCurrentBlock();
        
        Rect bounds = getBounds();
        // Each block gets an equal share of the width, so mNumBlocks must be positive; pixels left
        // over by the integer division stay empty at the right.
        int w = bounds.width() / mNumBlocks;
        int h = bounds.height();
        
        int l = Math.min(w, h);
        // Example for 300x40 bounds with 10 blocks: w is 30, l 30, pad 6 and r 15 - 6 = 9.
        int pad = (int)(l * mPadPercent);

        float r = (l / 2) - pad;
        
        mPaint.setColor(mOnColor);
        for (int i = 0; i <= mCurBlock; i++)
        {
            
            if (mShape == EShape.CIRCLE)
                canvas.drawCircle(bounds.left + i * w + w / 2, 
                                  bounds.top  + h / 2, 
                                  r, 
                                  mPaint);
            if (mShape == EShape.RECTANGLE)
            {
                float x = bounds.left + i * w + pad;
                float y = bounds.top  + pad;
                // s is the right edge: the block's left plus its width minus padding on both
                // sides. In the example the first block spans 6 to 24 across and 6 to 34 down.
                float s = w + x - 2 * pad;
                canvas.drawRect(x, y, s, h + y - 2 * pad, mPaint);
            }
        }
        
        mPaint.setColor(mOffColor);
        // Starts right after the last lit block, so when mCurBlock is -1 every block is drawn in
        // the off colour.
        for (int i = mCurBlock + 1; i < mNumBlocks; i++)
        {
            if (mShape == EShape.CIRCLE)
                canvas.drawCircle(bounds.left + i * w + w / 2,
                                  bounds.top  + h / 2,
                                  r,
                                  mPaint);
            if (mShape == EShape.RECTANGLE)
            {
                float x = bounds.left + i * w + pad;
                float y = bounds.top  + pad;
                float s = w + x - 2 * pad;
                canvas.drawRect(x, y, s, h + y - 2 * pad, mPaint);
            }
        }
        
        // Requests the next frame at once, which keeps the animation running. It also picks up
        // changes from setShape and setNumberOfBlocks, which do not invalidate on their own.
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {
        Log.w(TAG, "setAlpha not used");
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        Log.w(TAG, "setAlpha not used");
    }
}
