/*
 * Animates a ScrollZoomView from one content rectangle to another. zoomTo stores the source and
 * destination rectangles and restarts the elapsed-time clock. startTick then schedules a
 * background Timer whose tasks post onTick to the Handler's thread. Each onTick turns elapsed time
 * into a fraction, eases it in updateTransitionRect and passes the blended rectangle to showRect.
 * The three rectangles are reused, so a new zoomTo replaces a running animation.
 */
package com.ralreria.libs.helper;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;

import com.ralreria.libs.widget.ScrollZoomView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ScrollZoomAnimator is a helper object that calculates a series of content rectangles 
 * and set it to the target ScrollZoomView.
 */
public class ScrollZoomAnimator {

    public enum Interpolate {
        LINEAR,
        ACCELERATE,
        DECCELERATE,
    }
    
    final static String TAG = ScrollZoomAnimator.class.getSimpleName();
    
    Timer mTickTimer = null;
    WeakReference<ScrollZoomView> mClientView;
    /**
     * Bound to the Looper of the thread that constructs the animator, so onTick and all view calls
     * run there, not on the Timer thread.
     */
    Handler mTickHandler = new Handler();
    long mTickPeriod = 20;
    com.ralreria.utils.Timer mMainTimer = new com.ralreria.utils.Timer();
    long mDuration = -1;
    Interpolate mInterpolateMode = Interpolate.LINEAR;
    
    RectF mSrcRect;
    RectF mDstRect;
    RectF mTrnRect;
    
    public ScrollZoomAnimator(ScrollZoomView clientView) {
        mClientView = new WeakReference<ScrollZoomView>(clientView);
        this.mDstRect = new RectF();
        this.mSrcRect = new RectF();
        this.mTrnRect = new RectF();
    }
    
    /**
     * Set interpolate style
     * @param mode The interpolate mode (@see Interpolate)
     */
    public void setInterpolateMode(Interpolate mode) {
        mInterpolateMode = mode;
    }
    
    /**
     * Zoom the current view scale and content position to the given 
     * content rectangle.
     *  
     * @param rect The target content rectangle
     * @param duration The transition duration
     */
    public void zoomTo(RectF rect, int duration) {
        // getCurrentContentRect returns null once the view is gone, and the overload below then
        // starts nothing.
        this.zoomTo(getCurrentContentRect(), rect, duration);
    }
    
    /**
     * Zoom the current view scale from the given content rectangle to the 
     * other given content rectangle.
     * 
     * @param from The start zoom position
     * @param to The destination zoom position
     * @param duration The transition duration
     */
    public void zoomTo(RectF from, RectF to, int duration) {
        if (from != null) {
            mDuration = duration;
            mSrcRect.set(from);
            mDstRect.set(to);
            // The clock restarts before ticking begins, so the first tick yields a fraction near 0
            // and the view starts at from.
            mMainTimer.start();
            startTick();
        }
    }
    
    private ScrollZoomView getClient() {
        return mClientView != null ? mClientView.get() : null;
    }
    
    private void onTick() {
        ScrollZoomView view = getClient();
        if (view != null) {
            // A zero duration jumps straight to the end; otherwise 50 elapsed out of 200 gives
            // 0.25. A negative duration gives a negative fraction, which stops the timer without
            // moving the view.
            double percentTransition = mDuration == 0 ? 1 : mMainTimer.wentBy() / (double)mDuration;
            
            if (percentTransition < 0) {
                mTickTimer.cancel();
            }else {
                // The last tick is clamped to 1 and still applied, so the view lands exactly on
                // mDstRect.
                if (percentTransition >= 1) {
                    percentTransition = 1;
                    mTickTimer.cancel();
                }
                updateTransitionRect(percentTransition);
                view.showRect(mTrnRect, true, 0);
            }
        } else {
            // Only a weak reference is held, so a collected view stops the ticking.
            mTickTimer.cancel();
        }
        
    }
    
    private void startTick() {
        TimerTask tickTask = new TimerTask() {
            
            @Override
            public void run() {
                mTickHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTick();
                    }
                }); 
            }
        };
        // Cancelling the old Timer keeps two tick sources from driving the shared rectangles when
        // zoomTo is called mid-animation.
        if (mTickTimer != null) {
            mTickTimer.cancel();
        }
        mTickTimer = new Timer(false);
        mTickTimer.schedule(tickTask, 0, mTickPeriod);
    }
    
    private RectF getCurrentContentRect() {
        ScrollZoomView view = getClient();
        RectF rect = null;
        
        if (view != null) {
            rect = new RectF();
            rect.right = view.getWidth();
            rect.bottom = view.getHeight();
            
            // Mapping the view bounds through the inverse inner matrix gives the content area
            // currently visible. If the matrix cannot be inverted, matInv stays identity and the
            // rectangle keeps view pixels.
            Matrix mat = new Matrix();
            view.getInnerTransformMatrix(mat);
            
            Matrix matInv = new Matrix();
            mat.invert(matInv);
            
            matInv.mapRect(rect);
        }
        
        return rect;
    }
    
    private void updateTransitionRect(double percentTransition) {
        double tran;
        double transition;
        
        double min, max;
        
        if (percentTransition < 0) {
            percentTransition = 0;
        }
        
        if (percentTransition > 1) {
            percentTransition = 1;
        }
        
        tran = percentTransition;
        
        // ACCELERATE squares the fraction, so 0.5 becomes 0.25. DECCELERATE takes its square root,
        // so 0.5 becomes about 0.707.
        switch (mInterpolateMode) {
        case ACCELERATE:
            tran *= tran;
            break;
        case DECCELERATE:
            tran = Math.sqrt(tran);
            break;
            
        default:
            break;
        }
        
        transition = tran;
        
        // Each edge is blended separately: a left edge going from 0 to 100 at eased fraction 0.25
        // becomes 25.
        min = mSrcRect.left;
        max = mDstRect.left;
        mTrnRect.left = (float)(min + (max - min) * transition);
        
        min = mSrcRect.top;
        max = mDstRect.top;
        mTrnRect.top = (float)(min + (max - min) * transition);
        
        min = mSrcRect.right;
        max = mDstRect.right;
        mTrnRect.right = (float)(min + (max - min) * transition);
        
        min = mSrcRect.bottom;
        max = mDstRect.bottom;
        mTrnRect.bottom = (float)(min + (max - min) * transition);
    }
    
}
