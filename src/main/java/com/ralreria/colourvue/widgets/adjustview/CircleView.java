/*
 * Shows one or more movable circles over a zoomable, transparent BitmapView, with a vertical
 * slider on the right that sets one shared radius for all of them. setCircles draws a single
 * filled circle bitmap at a multiple of the requested radius, adds it to the ItemDisplay once per
 * center, works out the slider's radius range and scales every item down to the requested size.
 * Moving the slider maps its 0–100 progress linearly onto that range and rescales all items
 * through setCurrentRadius. Pan and zoom changes of the background view are passed to the drawable
 * so the circles follow them.
 */
package com.ralreria.colourvue.widgets.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.utils.ViewUtility;
import com.ralreria.libs.drawable.ItemDisplay;
import com.ralreria.libs.helper.SynchMatrixListener;
import com.ralreria.libs.widget.BitmapView;
import com.ralreria.libs.widget.ScrollZoomView;
import com.ralreria.libs.widget.VerticalSeekBar;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.DeviceInfo;

public class CircleView extends RelativeLayout
{

    // ================================================================
    // Constants
    // ================================================================
    @SuppressWarnings("unused")
    private static final String TAG = "CircleView";

	/**
	 * Slider scale 0–100 and the bounds setCircles uses: smallest circle radius, smallest span
	 * between min and max radius, and smallest radius of the generated bitmap.
	 */
	final int DEFAULT_SLIDER_VALUE = 50;
    final int MAX_SLIDER_VALUE = 100;
    final int MIN_RADIUS = 2;
    final int MIN_RANGE    = 10;
    final int MIN_BITMAP_RADIUS = 20;
    
    // ================================================================
    // Fields
    // ================================================================
    VerticalSeekBar  mVSeekBar;
    BitmapView       mBackgroundView;    
    /**
     * Holds one item per circle; every item shares the same bitmap, so item index i is circle i.
     */
    ItemDisplay      mCircleDrawable;
    Paint            mCirclePaint;
    
    // minimum radius of circles and effective maximum of radius
    int mMinRadius;
    int mMaxRadius; 
    // starting radius of circles
    int mStartRadius;
    // current radius of all circles
    int mCurrentRadius;
    // unit circle must be this many times larger than starting radius
    int mCircleRadiusMultiplier;

    
    public CircleView (Context context)
    {
        super(context);
        
        init ();
    }
    
    public CircleView (Context context,
                       AttributeSet attrs)
    {
        super(context, attrs);
        
        init ();
    }
    
    private void init ()
    {
        mBackgroundView = new BitmapView (getContext());
        mBackgroundView.setLayoutParams (new RelativeLayout.LayoutParams
                                                 (RelativeLayout.LayoutParams.MATCH_PARENT,
        										  RelativeLayout.LayoutParams.MATCH_PARENT));
        mBackgroundView.setBackgroundColor (getResources().getColor(android.R.color.transparent));
        mBackgroundView.enableTouchEvent (false);
        
        // Whenever the background's matrix changes, the drawable receives the view size and the
        // same matrix, so circles stay over the same content while zoomed or panned.
        mBackgroundView.setOnMatrixChangedListener (new ScrollZoomView.OnMatrixChangedListener ()
        {
            @Override
            public void onMatrixChanged(ScrollZoomView who,
                                        Matrix matrix)
            {
                mCircleDrawable.setSuperDimensions (getWidth(), getHeight());
                mCircleDrawable.setMatrix (matrix);
            }
        });

        mCircleDrawable = new ItemDisplay (getResources());
        mCircleDrawable.singleTouchOnly = true;
        mBackgroundView.setDrawable (mCircleDrawable);
        // The ItemDisplay takes the touches, so dragging moves individual circles rather than the
        // background.
        mBackgroundView.setOnTouchListener (mCircleDrawable);
        mCircleDrawable.canCloseItem    = false;
        mCircleDrawable.addRotateHelper = false;
        mCircleDrawable.addMoveHelper   = true;
        
        setupSeekBar ();
        
        mCirclePaint = new Paint ();
        mCirclePaint.setAntiAlias (true);
        mCirclePaint.setStyle (Paint.Style.FILL);
        mCirclePaint.setStrokeWidth (0);
        mCirclePaint.setColor (getResources().getColor (R.color.white_50));        
        
        // The circle bitmap is drawn at start radius times this value and items are scaled by its
        // inverse, so a scale of 1/12 shows the start radius.
        mCircleRadiusMultiplier = 12;
        
        addView (mBackgroundView);
        addView (mVSeekBar);
    }    
    
    public void allowTouch (boolean allow)
    {
    	mCircleDrawable.setAllowMovement (allow);
    }
        
	public void clear()
	{
		mCircleDrawable.clear();
	}
    
    /**
     * Returns a 2r by 2r ARGB bitmap with a filled circle in mCirclePaint touching all four edges
     * and transparent corners; setCircles keeps r at 2 or more.
     */
    private Bitmap getCircleBitmap (int radius)
    {
        Bitmap mask;
        Canvas mCanvas;
        
        mask = Bitmap.createBitmap (radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas (mask);
        mCanvas.drawColor (Color.TRANSPARENT);
        mCanvas.drawCircle (radius, radius, radius, mCirclePaint);
        
        return mask;
    }
    
    public void setCircle (int radius, Vector2D center, int refMaxRadius)
    {
        Vector2D [] centers;
        
        centers = new Vector2D [] { center };
        
        setCircles (radius, centers, refMaxRadius);
    }
    
    /**
     * Replaces all circles; each call recomputes the radius range, the slider position and the
     * current radius from the given radius.
     */
    public void setCircles (int radius, Vector2D [] centers, int refMaxRadius)
    {
        Bitmap bmp;       

        // The literal 2 here matches MIN_RADIUS.
        if (radius < 2)
        {
            radius = 2;
            Log.w ("CircleView", "Radius too small: " + 2);
        }
        
		// Clearing first makes the item indices start at 0, so moveItemTo(i, …) below addresses
		// the item just added.
		mCircleDrawable.clear();
        
        mStartRadius = radius;
        // Minimum is 1% of the start radius but at least 2; a start radius of 500 gives 5, one of
        // 100 gives 2.
        mMinRadius = Math.max (MIN_RADIUS, (int) (mStartRadius * 0.01));
        
        // Twice the distance from min to start, raised to refMaxRadius if that is larger; start
        // 100 and min 2 give 196.
        mMaxRadius = (mStartRadius - mMinRadius) * 100 / DEFAULT_SLIDER_VALUE;
        mMaxRadius = Math.max (mMaxRadius, refMaxRadius);
                
        // Small radii would leave almost no slider travel: start 2 gives min 2 and max 0, so max
        // becomes 12.
        if ((mMaxRadius - mMinRadius) < MIN_RANGE)
        {
            mMaxRadius = mMinRadius + MIN_RANGE;
        }
         
        // Sets the multiplier to MIN_BITMAP_RADIUS divided by the start radius using integer
        // division; the new value stays in the field for later calls.
        if (mStartRadius * mCircleRadiusMultiplier < MIN_BITMAP_RADIUS)
        {
            mCircleRadiusMultiplier = MIN_BITMAP_RADIUS / mStartRadius; 
        }
		bmp = getCircleBitmap (mStartRadius * mCircleRadiusMultiplier);
        
        // An empty centers array adds no items but still positions the slider.
        for (int i = 0, length = centers.length; i < length; i++)
        {
            mCircleDrawable.addItem (bmp);
            mCircleDrawable.moveItemTo (i, centers [i]);
        }
        
        // Puts the thumb where the start radius lies in the range: start 100, min 2, max 196 gives
        // 98 / 194 * 100 = 50.5, truncated to 50.
        mVSeekBar.setProgressAndThumb ((int) ((mStartRadius - mMinRadius) / (double) (mMaxRadius - mMinRadius) * 100));
        
        setCurrentRadius (mStartRadius);
    }
    
    public int getCurrentRadius ()
    {
        return mCurrentRadius;
    }
    
    public int getNumCircles ()
    {
        return mCircleDrawable.getItemCount();
    }
    
    /**
     * Centers come back in item order, one per item the drawable currently holds.
     */
    public Vector2D [] getCenters ()
    {
        Vector2D [] centers;
        int N;
        
        N = mCircleDrawable.getItemCount ();
        
        centers = new Vector2D [N];
        for (int i = 0; i < N; i++)
        {
            centers [i] = mCircleDrawable.getItemCenter (i);
        }
        
        return centers;
    }
    
    public Vector2D getCenter (int index)
    {
        return mCircleDrawable.getItemCenter (index);
    }

    /**
     * Both views get the same content size so circle positions and the background use one
     * coordinate space.
     */
    public void setContentSize (int width,
	                   			int height)
    {
        mBackgroundView.setContentSize (width, height);
        mCircleDrawable.setContentSize (width, height);
    }
    
    // set all circles to this radius
    private void setCurrentRadius (int radius)
    {
        if (radius > mMaxRadius)
        {
            radius = mMaxRadius;
        }
         
        mCircleDrawable.scaleAllItemsTo ((radius / (float) mCircleRadiusMultiplier / mStartRadius));
                
        mCurrentRadius = radius;
    }

    public void setMaxZoom (float maxZoom)
    {
        mBackgroundView.setMaxZoom (maxZoom);
    }
    
    public void setMinZoom (float minZoom)
    {
        mBackgroundView.setMinZoom (minZoom);
    }
    
    private void setupSeekBar ()
    {
        RelativeLayout.LayoutParams params;
        int width;
        int height; 
        
        // Width is the larger of 5% of the screen width and half of DeviceInfo.ppc(); the bar is
        // six times as tall as it is wide, 60 px from the top and one width from the right edge.
        width  = (int) Math.max (DeviceInfo.getScreenWidth() * 0.05, DeviceInfo.ppc() * 0.5);
        height = width * 6;          
        
        mVSeekBar = new VerticalSeekBar (getContext());
        params = new RelativeLayout.LayoutParams (width, height);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule (RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins (0, 60, width, 0);        
        
        mVSeekBar.setLayoutParams (params);
        
        ViewUtility.applyThemeToSeekBar (mVSeekBar,
                                         width, height,
                                         getResources().getColor (R.color.background_gray_dark),
                                         getResources().getColor (R.color.background_white),
                                         getContext());
        
        mVSeekBar.setMaximum (MAX_SLIDER_VALUE);
        mVSeekBar.setProgressAndThumb (DEFAULT_SLIDER_VALUE);
        
        mVSeekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, 
										  int progress,
										  boolean fromUser)
			{                                    
                Log.e ("Progress", progress + "");
                Log.e ("Radius", progress + "" + (int) ((progress / 100.0 * (mMaxRadius - mMinRadius)) + mMinRadius));
                // Progress p gives min + p / 100 * (max - min), truncated; with min 2 and max 196,
                // p = 50 gives 99.
                setCurrentRadius ((int) ((progress / 100.0 * (mMaxRadius - mMinRadius)) + mMinRadius));
			}
        });
    }
    
    /**
     * Hands the background view to the listener so its matrix can be kept in step with other
     * registered views.
     */
    public void addToSynchMatrixListener (SynchMatrixListener listener)
    {
        listener.add (mBackgroundView);
    }
}
