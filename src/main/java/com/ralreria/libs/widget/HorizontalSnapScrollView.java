/*
 * Turns a HorizontalScrollView into a pager: pages go into an inner horizontal LinearLayout, and
 * onMeasure stretches each one to this view's width, so page i starts at scroll x = width × i.
 * Timed touch positions are sampled into mScrollTracker from both onInterceptTouchEvent and
 * onTouchEvent. On finger up, speed or distance picks the previous, current or next page, and
 * snapScrollTo smooth-scrolls there. mCurrentPageIndex is -1 with no pages, and removals and snaps
 * report the index to the listener.
 */
package com.ralreria.libs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralreria.math.Graph;
import com.ralreria.utils.DeviceInfo;

public class HorizontalSnapScrollView extends HorizontalScrollView {
	
	final static String TAG = HorizontalSnapScrollView.class.getSimpleName();
	
	public interface OnPageChangeListener {
		public void onPageChange(HorizontalSnapScrollView scrollView, int pageIndex);
	}
	
	/**
	 * CURRENT re-snaps to the page already selected.
	 */
	public enum Page { PREVIOUS, CURRENT, NEXT }
	/**
	 * Compared after the tracker speed is scaled by 1000 and divided by DeviceInfo.ppc(); a fling
	 * at or above it changes page whatever the distance.
	 */
	final double SWIPE_VELOCITY_THRESHOLD = 3;
	final double DEFAULT_WIDTH_PERCENTAGE  = 80;
	final double DEFAULT_HEIGHT_PERCENTAGE = 20;

	/**
	 * The scroll view's only child, holding the pages in order.
	 */
	LinearLayout mViewContainer;
	/**
	 * Samples of the current gesture: elapsedRealtime milliseconds against negated x; cleared at
	 * each down, up and cancel.
	 */
	protected Graph mScrollTracker;
	int mCurrentPageIndex;
	OnPageChangeListener mPageChangeListener;
	
	public HorizontalSnapScrollView(Context context ) {
		super( context );
		init();
	}

	public HorizontalSnapScrollView( Context context, AttributeSet attrs ) {
		super(context, attrs);
		init();
	}
	
	@TargetApi(9)
	private void init() {
		mCurrentPageIndex = -1;
		mScrollTracker = new Graph();
		mViewContainer = new LinearLayout( getContext() );
		// Wrapping width lets the container grow by one view width per page.
		mViewContainer.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ) );
		mViewContainer.setOrientation( LinearLayout.HORIZONTAL );
		addView( mViewContainer );
		
		setFadingEdgeLength(0);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		// setOverScrollMode exists from API 9, hence the level check.
		if ( DeviceInfo.getAPILevel() >= 9 ) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
	}
	
	public int getNumberOfPages() {
		return mViewContainer.getChildCount();
	}
	
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mPageChangeListener = listener;
	}
		
	
	/**
	 * The first page selects index 0; later pages leave the index alone, and no listener call is
	 * made.
	 */
	public void addPage(View newPage) {
		mViewContainer.addView( newPage );
		if ( mCurrentPageIndex < 0 ) {
			mCurrentPageIndex = 0;
		}
	}
	
	public void removeAllPages() {
		mViewContainer.removeAllViews();
		mCurrentPageIndex = -1;
		if ( mPageChangeListener != null ) {
			mPageChangeListener.onPageChange(this, mCurrentPageIndex);
		}
	}
	
	/**
	 * The index is only clamped to the new last page, so removing the only page gives -1; removing
	 * an earlier page keeps the number, which then names the following page.
	 */
	public void removePage(View page) {
		mViewContainer.removeView(page);
		int maxIndex = mViewContainer.getChildCount()-1;
		if ( mCurrentPageIndex > maxIndex ) {
			mCurrentPageIndex = maxIndex;
		}
		if ( mPageChangeListener != null ) {
			mPageChangeListener.onPageChange(this, mCurrentPageIndex);
		}
	}
	
	public View getCurrentPage() {

		return mCurrentPageIndex < 0 ? null : mViewContainer.getChildAt( mCurrentPageIndex );
	}
	
	public int getCurrentPageIndex() {
		return mCurrentPageIndex;
	}
	
	/**
	 * Does nothing with no pages; otherwise steps, clamps to [0, count - 1] and scrolls to width ×
	 * index. Width 720 with 3 pages: NEXT from 1 scrolls to 1440, and NEXT again stays at 2. The
	 * listener hears the index even when it did not change.
	 */
	public void snapScrollTo(Page page) {
		
		if ( mCurrentPageIndex >= 0 ) {
			
			int width = this.getWidth();
			int numChildViews = mViewContainer.getChildCount();
			
			
			if ( page == Page.NEXT ) {
				mCurrentPageIndex ++;
			}
			else if ( page == Page.PREVIOUS ) {
				mCurrentPageIndex --;
			}
			
			if ( mCurrentPageIndex > numChildViews-1 ) 
				mCurrentPageIndex = numChildViews-1;

			else if ( mCurrentPageIndex < 0 ) 
				mCurrentPageIndex = 0;
			
			this.smoothScrollTo( width*mCurrentPageIndex, 0 );
			
			if ( mPageChangeListener != null ) {
				mPageChangeListener.onPageChange(this, mCurrentPageIndex);
			}
		}
	}
	
	public void smoothScrollToBeginning() {
		if ( mCurrentPageIndex >= 0 ) {
			mCurrentPageIndex = 0;
			this.smoothScrollTo( 0, 0 );
			
			if ( mPageChangeListener != null ) {
				mPageChangeListener.onPageChange(this, mCurrentPageIndex);
			}
		}
	}
	
	/**
	 * The first pass learns this view's width, which is written into each page's params; the
	 * second pass lets the container pick up those widths.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// every page takes the full width of the scroll view
		for ( int i = 0; i<mViewContainer.getChildCount(); i++ ) {
			mViewContainer.getChildAt(i).getLayoutParams().width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Overwritten on each down and move seen in onInterceptTouchEvent, so it holds the latest
	 * negated x recorded there; the swipe distance is measured from it.
	 */
	double firstX = 0;
	
	/**
	 * Sampling starts here because events pass through interception before this view takes over
	 * the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent event ) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mScrollTracker.clear();
		}
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN ) {
			// Negating x makes a leftward drag rise: moving from x 300 to x 100 records -300 and
			// then -100.
			double x = -event.getX();
			double t = SystemClock.elapsedRealtime();
			firstX = -event.getX();
			mScrollTracker.add(t, x);
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		
		// Default scrolling runs first, and the snap chosen at ACTION_UP then replaces wherever a
		// fling would have ended.
		boolean result = super.onTouchEvent(event);
		
		int action = event.getActionMasked();
		
		if (action == MotionEvent.ACTION_DOWN) {
			mScrollTracker.clear();
		}

		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN ) {
			double x = -event.getX();
			double t = SystemClock.elapsedRealtime();
			mScrollTracker.add(t, x);
		} else if (action == MotionEvent.ACTION_UP) {
			double x = -event.getX();
			double t = SystemClock.elapsedRealtime();
			mScrollTracker.add(t, x);
			
			// Samples are timed in milliseconds, so the factor of 1000 rescales the rate to
			// seconds.
			double speedPix = mScrollTracker.getAverageSpeedAllTime();
			speedPix *= 1000;
			double speedCM = speedPix/DeviceInfo.ppc();
			
			double distance = mScrollTracker.getY(-1) - firstX;
			
			// Width 900 gives a threshold of 300: a slow swipe of 200 snaps back, while one of 400
			// moves one page in its direction.
			int swipeDistanceThreshold = this.getWidth()/3;
			
			Log.d(TAG, "distance = "+distance+" thres = "+swipeDistanceThreshold);
			
			// Speed is checked first; a positive speed means the finger moved left, which selects
			// the next page.
			if( Math.abs(speedCM) >= SWIPE_VELOCITY_THRESHOLD ) {
				if(speedCM > 0) {
					snapScrollTo(Page.NEXT);
				} else {
					snapScrollTo(Page.PREVIOUS);
				}
			} else if (Math.abs(distance) < swipeDistanceThreshold) {
				snapScrollTo(Page.CURRENT);
			} else {
				if(distance > 0){
					snapScrollTo(Page.NEXT);
				} else {
					snapScrollTo(Page.PREVIOUS);
				}
			}

			mScrollTracker.clear();
			// The up event counts as handled once a snap has been chosen.
			result = true;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mScrollTracker.clear();
		}
		
		return result;
	}

}
