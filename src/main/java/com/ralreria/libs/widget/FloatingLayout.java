/*
 * A FrameLayout that floats over other content: attach() moves it into the outermost FrameLayout
 * above a given view, and its position is kept in mPosition and applied as top-left margins.
 * Finger drags pass through TouchEvent and TouchMoveAllGesture into onStarted and onUpdated, which
 * shift that position. positionAround() ties it to a tracked view, whose tree's layout and scroll
 * listeners post a retrack through the handler; each pass moves the layout toward a spot below the
 * tracked view, in quarter steps while far away if animateMove is set. Coordinates between views
 * are converted by walking up the parents in getPointMatrix.
 */
package com.ralreria.libs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ralreria.libs.utils.AssertUtils;
import com.ralreria.libs.utils.events.TouchEvent;
import com.ralreria.libs.utils.events.TouchMoveAllGesture;
import com.ralreria.math.NumberUtils;
import com.ralreria.math.Polygon;
import com.ralreria.math.Vector2D;
import com.ralreria.math.Vectord2D;
import com.ralreria.utils.DeviceInfo;

public class FloatingLayout extends FrameLayout 
	implements TouchMoveAllGesture.OnStartedListener, TouchMoveAllGesture.OnUpdatedListener,
	ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

	final static String TAG = FloatingLayout.class.getSimpleName();
	
	/**
	 * Raw MotionEvents are folded into touchEvent first, and touchEvent is then fed to touchMove,
	 * whose start and update callbacks come back to this class.
	 */
	TouchMoveAllGesture touchMove;
	TouchEvent touchEvent;
	/**
	 * View this layout is positioned below; this class's layout and scroll listeners sit on its
	 * ViewTreeObserver while it is set and the layout is attached.
	 */
	View trackView;
	/**
	 * Queues retrackRun; the no-argument Handler binds to the looper of the thread that runs the
	 * constructor.
	 */
	Handler handler;
	/**
	 * Set from onStarted until the gesture ends; while set, postRetract queues nothing, so
	 * tracking does not pull against the finger.
	 */
	boolean isMovingByTouch = false;
	/**
	 * When false, positionAround clamps the move so the layout stays horizontally inside the
	 * parent and keeps vertical contact with it.
	 */
	boolean mAllowOffscreen = false;
	
	/**
	 * Initial size in pixels, used only for the params made by the code-only constructor.
	 */
	int width, height;
	
	public FloatingLayout(Context context) {
		super(context);
		
		width = height = 100;
		touchMove = new TouchMoveAllGesture();
		touchEvent = new TouchEvent();
		handler = new Handler();
		// The code-only constructor supplies FrameLayout params itself, so the casts in setSize
		// and wrapContent work before the view is added anywhere.
		setLayoutParams(new FrameLayout.LayoutParams(width, height));
		
		init();
	}
	
	/**
	 * Inflation supplies the params here, and setLayoutParams throws unless the parent generates
	 * FrameLayout ones.
	 */
	public FloatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		width = height = 100;
		touchMove = new TouchMoveAllGesture();
		touchEvent = new TouchEvent();
		handler = new Handler();
		init();
	}
	
	/**
	 * setClickable(true) enables the isClickable() branch of onTouchEvent; turning it off later
	 * stops dragging altogether.
	 */
	private void init() {
		touchMove.setOnStartedListener(this);
		touchMove.setOnUpdatedListener(this);
		setClickable(true);
	}

	/**
	 * Returns null for a detached view and for the root, whose parent is a ViewParent that is not
	 * a View.
	 */
	public static View parentView(View v) {
		ViewParent p = v.getParent();
		if (p instanceof View) {
			return (View) p;
		}
		return null;
	}
	
	/**
	 * Static scratch stack of up to five FrameLayouts shared by every call; cleared before and
	 * after each use.
	 */
	static FrameLayout[] layoutList = new FrameLayout[5];
	/**
	 * Each FrameLayout met while walking up from v is pushed in at index 0, shifting earlier ones
	 * down, so index 0 ends up as the outermost one. With v inside FrameLayout A inside
	 * FrameLayout B the stack ends as [B, A, ...] and B is returned; with no FrameLayout at all
	 * the result is null.
	 */
	public static FrameLayout lastFrameLayout(View v) {
		FrameLayout last = null;
		
		int i;
		for(i=0;i<layoutList.length;i++) {
			layoutList[i] = null;
		}
		
		if ( v instanceof FrameLayout ) {
			last = (FrameLayout) v;
		}
		
		while( v != null ) {
			if ( v instanceof FrameLayout ) {
				for(i=layoutList.length-1;i>0;i--) {
					layoutList[i] = layoutList[i-1];
				}
				last = (FrameLayout) v;
				layoutList[0] = last;
			}
			try {
				v = (View) v.getParent();
			} catch (Exception e) {
				// the top of the hierarchy has a parent that is not a View
				v = null;
			}
		}
		
		// Only index 0 is read, which after the walk holds the outermost FrameLayout found.
		for(i=0;i>=0;i--) {
			if ( layoutList[i] != null ) {
				last = layoutList[i];
				break;
			}
		}
		
		for(i=0;i<layoutList.length;i++) {
			layoutList[i] = null;
		}
		
				
		return last;
	}
	
	/**
	 * Leaves the current parent and joins the outermost FrameLayout above anyView, so it draws
	 * over that whole subtree; anyView or one of its ancestors must be a FrameLayout.
	 */
	public void attach(View anyView) {
			
		if ( getParent() != null  ) {
			((ViewGroup) getParent()).removeView(this);
		}
		
		lastFrameLayout(anyView).addView(this);
	}

	/**
	 * Only width and height change; the margins and gravity set by setPosition are kept.
	 */
	public void setSize(int width, int height) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.width = width;
		lp.height = height;
		this.setLayoutParams(lp);
	}

	
	/**
	 * Keeps the requested width but pins the height to the last measured one; a negative width
	 * such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) becomes 0, and before any measure pass the
	 * height is 0 too.
	 */
	public void fixHeight() {
		int pw;
		int w, h;
		pw = getLayoutParams().width;
		w = pw;
		h = getMeasuredHeight();
		if ( w <= 0 ) {
			w = 0;
		}
		if ( h <= 0 ) {
			h = 0;
		}
		setSize(w, h);
	}

	/**
	 * Freezes the last measured size, so later content changes no longer resize the layout until
	 * wrapContent is called.
	 */
	public void fixSize() {
		int w, h;
		w = getMeasuredWidth();
		h = getMeasuredHeight();
		if ( w <= 0 ) {
			w = 0;
		}
		if ( h <= 0 ) {
			h = 0;
		}
		setSize(w, h);
	}

	public void wrapContent() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		setLayoutParams(lp);
	}
	
	/**
	 * Top-left corner in the parent's coordinates, measured from its outer edge with padding
	 * included, the same frame as getLeft(); getPointMatrix reads it directly.
	 */
	Vectord2D mPosition = new Vectord2D();
	
	/**
	 * With gravity TOP|LEFT, margins count from inside the parent's padding, so the padding is
	 * subtracted: x = 50 with paddingLeft 8 gives leftMargin 42. Non-finite input throws, and a
	 * ViewGroup parent must already exist because getParent() is cast and used.
	 */
	public void setPosition(double x, double y) {
		if ( !NumberUtils.isFinite(x,y) ) {
			throw new RuntimeException("setting non finite position");
		}
		mPosition.set(x,y);
		if ( !mPosition.isFinite() ) {
			mPosition.set(0,0);
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		ViewGroup parent = ((ViewGroup) getParent());
		lp.leftMargin = (int) Math.round(mPosition.x-parent.getPaddingLeft());
		lp.topMargin  = (int) Math.round(mPosition.y-parent.getPaddingTop());
		lp.bottomMargin = 0;
		lp.rightMargin = 0;
		lp.gravity = Gravity.TOP|Gravity.LEFT;
		setLayoutParams(lp);
	}
	
	public void moveBy(double dx, double dy) {
		// A zero move is skipped so no layout pass is requested.
		if ( dx != 0 || dy != 0 ) {
			setPosition(mPosition.x+dx, mPosition.y+dy);
		}
	}

	/**
	 * While clickable, every event is consumed and the gesture decides whether it is a drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if ( isClickable() ) {
			touchEvent.onTouchEvent(event);
			touchMove.onTouchEvent(touchEvent);
	
			// Once no pointer is down or the gesture is idle, the drag flag clears and the layout
			// is realigned right away, since postRetract queued nothing during the drag.
			if ( touchEvent.getPointerCount() == 0 || touchMove.isIdle() ) {
				isMovingByTouch = false;
				retrack();
			}
	
			return true;
		}
		
		return false;
	}
	
	/**
	 * When false, drags are still consumed, but onUpdated ignores them.
	 */
	public boolean touchMoveEnabled = true;
	public boolean animateMove = true;
	
	/**
	 * Reused scratch vectors; startPos carries the dragged position from one onUpdated call to the
	 * next.
	 */
	Vector2D startPos = new Vector2D();
	Vector2D newPos = new Vector2D();
	
	@Override
	public void onUpdated(TouchMoveAllGesture gesture, Vector2D displacement) {
		if ( !touchMoveEnabled )
			return;
		 
		// Each displacement is added to the position left by the previous update and stored back
		// as the new start, so successive displacements accumulate; the sum is cut toward zero to
		// whole pixels, so -3.7 becomes -3.
		newPos.set(startPos);
		newPos.add(displacement);
		
		startPos.set(newPos);
		setPosition((int) newPos.x, (int) newPos.y);
	}
	

	@Override
	public void onStarted(TouchMoveAllGesture gesture) {
		// The drag starts from the current position, and the flag stops new retracks from being
		// queued under the finger.
		startPos.set((float) mPosition.x, (float) mPosition.y);
		isMovingByTouch = true;
	}

	/**
	 * Uses the current laid-out sizes in the parent's outer frame: a parent 400 wide and a layout
	 * 100 wide give x = 150.
	 */
	public void center() {

		View parent = (View) getParent();
		
		if ( parent != null ) {
			
			setPosition((parent.getWidth()-getWidth())/2.0, (parent.getHeight()-getHeight())/2.0);
		}
	}
	
	/**
	 * Only FrameLayout params pass, because setSize, setPosition and wrapContent cast
	 * getLayoutParams() to that type.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if ( params instanceof FrameLayout.LayoutParams ) {
			super.setLayoutParams(params);
		}
		else { 
			throw new ClassCastException("FloatingLayout must be placed in FrameLayout");
		}
	}
	
	/**
	 * Two-float scratch point shared by polygonInView and getLocationInView.
	 */
	static float[]    tmpPoint = new float[2];
	
	public static Polygon polygonInView(View view, View inView) {
		Polygon polygon = viewPolygon(view);
		polygonInView(view, inView, polygon);
		return polygon;
	}
	
	/**
	 * Maps each vertex in place from view's local coordinates into inView's with the
	 * getPointMatrix transform; inView must be an ancestor of view.
	 */
	public static void polygonInView(View view, View inView, Polygon polygon) {
		Matrix matrix = new Matrix();
		getPointMatrix(view, inView, matrix);
		float[] position = tmpPoint;
		for(int i = 0; i < polygon.getSides(); i++ ) {
			position[0] = (float) polygon.getX(i);
			position[1] = (float) polygon.getY(i);
			matrix.mapPoints(position);
			polygon.set(position[0], position[1], i);
		}
	}
	
	/**
	 * Corners in local coordinates with y growing downward: top-left, top-right, bottom-right,
	 * bottom-left.
	 */
	public static Polygon viewPolygon(View v) {
		Polygon polygon = new Polygon(4);
		polygon.set(0,0, 0);
		polygon.set(v.getWidth(),0, 1);
		polygon.set(v.getWidth(), v.getHeight(), 2);
		polygon.set(0,v.getHeight(), 3);
		return polygon;
	}
	
	public void setAllowOffscreen(boolean yes) {
		mAllowOffscreen = yes;
	}
	
	/**
	 * Moves the listeners over to v when it differs from the current target, so only one view is
	 * observed, and passing null stops tracking. The horizontal offset comes from the two
	 * polygons' corner averages, and the vertical one puts this layout's top on v's bottom.
	 */
	public void positionAround(View v) {
		
		if ( trackView != v ) {
			if ( trackView != null ) {
				trackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				trackView.getViewTreeObserver().removeOnScrollChangedListener(this);
			}
			trackView = v;
			if ( trackView != null ) {
				trackView.getViewTreeObserver().addOnGlobalLayoutListener(this);
				trackView.getViewTreeObserver().addOnScrollChangedListener(this);
			}
		}
		
		// Both polygons are expressed in the parent's coordinates, so a View parent is required.
		if ( trackView != null && getParent() instanceof View ) {
			View fl = (View) getParent();
			Polygon trackPolygon, viewPolygon, ownPolygon; 
			viewPolygon = viewPolygon(fl);
			ownPolygon = viewPolygon(this);
			trackPolygon = viewPolygon(v);
			polygonInView(this, fl, ownPolygon);
			polygonInView(v, fl, trackPolygon);
			
			Vectord2D trackCenter = new Vectord2D(), offset = new Vectord2D();
			Vectord2D ownCenter = new Vectord2D(); 
			trackPolygon.pointAverage(trackCenter);
			ownPolygon.pointAverage(ownCenter);
			offset.diff(trackCenter, ownCenter);
			
			RectF ownBounds = new RectF();
			ownPolygon.computeBounds(ownBounds);
			RectF trackBounds = new RectF();
			trackPolygon.computeBounds(trackBounds);
			
			// place this layout right below the tracked view
			offset.y = trackBounds.bottom - ownBounds.top;
			
			if ( !mAllowOffscreen ) {
				// Parent 300 wide, own left 10 and width 100, offset.x 250: the right edge would
				// reach 360, so offset.x becomes 300 - 100 - 10 = 190. The right-edge check runs
				// last, so a layout wider than the parent ends right-aligned.
				if ( ownBounds.left + offset.x < 0 ) {
					offset.x = - ownBounds.left;
				}
				if ( ownBounds.right + offset.x > fl.getWidth() ) {
					offset.x = fl.getWidth() - ownBounds.width() - ownBounds.left;
				}
			
				// The new top stays at or above the parent's bottom edge, and the new bottom at or
				// below its top edge.
				offset.y = NumberUtils.clamp(offset.y, -ownBounds.bottom, fl.getHeight() - ownBounds.top);
			
			}
	
			// Far targets are approached in quarter steps: an offset of 100 moves 25 now, and the
			// queued pass then sees 75 and moves 19 (18.75 rounded).
			if ( offset.length() > 4 && animateMove ) {
				offset.scale(0.25);
				postRetract();
			}
			
			// With whole pixels the loop settles: once the remaining offset rounds to 0, no
			// further pass is queued.
			offset.x = Math.round(offset.x);
			offset.y = Math.round(offset.y);
			
			if ( !offset.isFinite() ) {
				Log.e(TAG, "OMG vector went bad");
				offset.set(0,0);
			}
			
			moveBy( (int) offset.x, (int) offset.y );
			
			// After rounding, any nonzero move is at least one pixel, and another pass is queued
			// to confirm the final spot.
			if ( offset.length() > 0.3 ) {
				postRetract();
			}
		}
		
	}
	
	/**
	 * A new size changes this layout's bounds, so its placement against the tracked view is
	 * recomputed.
	 */
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		if ( trackView != null ) {
			positionAround(trackView);
		}
	}

	/**
	 * Restores the listeners dropped on detach; removing them first keeps a single registration if
	 * they were still present.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if ( trackView != null ) {
			trackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			trackView.getViewTreeObserver().removeOnScrollChangedListener(this);
			trackView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			trackView.getViewTreeObserver().addOnScrollChangedListener(this);
			postRetract();
		}
	}

	/**
	 * Cancels a queued pass and drops the listeners, so a detached layout is not repositioned.
	 */
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(retrackRun);
		if ( trackView != null ) {
			trackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			trackView.getViewTreeObserver().removeOnScrollChangedListener(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Post-concatenates from's own transform (getMatrix, API 11 and up) and position, then for
	 * each ancestor below to its negated scroll, transform and position. FloatingLayouts
	 * contribute mPosition instead of getLeft/getTop, so a move set since the last layout pass
	 * already counts. The steps add onto whatever the matrix holds, so pass an identity matrix; if
	 * to is not an ancestor, the walk reaches the root and the assertion fires.
	 */
	@TargetApi(11)
	public static void getPointMatrix( View from, View to, Matrix matrix ) {
		if ( matrix ==  null ) {
			throw new IllegalArgumentException("matrix must not be null");
		}
		
		int API = DeviceInfo.getAPILevel();
		
		if ( API >= 11 ) {
			matrix.postConcat(from.getMatrix());
		}
		
		if ( from instanceof FloatingLayout ) {
			FloatingLayout sil = (FloatingLayout) from;
			matrix.postTranslate((float) sil.mPosition.x, (float) sil.mPosition.y);
		}
		else { 
			matrix.postTranslate(from.getLeft(), from.getTop());
		}
		ViewParent vp = from.getParent();
		View view = null;
		while ( vp instanceof View ) {
			view = (View) vp;
			if ( view == to ) {
				break;
			}
			matrix.postTranslate(-view.getScrollX(), -view.getScrollY());
			if ( API >= 11 ) {
				matrix.postConcat(view.getMatrix());
			}
			if ( view instanceof FloatingLayout ) {
				FloatingLayout sil = (FloatingLayout) view;
				matrix.postTranslate((float) sil.mPosition.x, (float) sil.mPosition.y);
			}
			else { 
				matrix.postTranslate(view.getLeft(), view.getTop());
			}
			vp = view.getParent();
		}
		
		AssertUtils.assertOn(view == to, "could not find \"to\" view");
	}
	

	/**
	 * Same walk as getPointMatrix, but applied to from's point (0,0) without the FloatingLayout
	 * case and rounded into location; if to is not an ancestor, the point ends in root coordinates
	 * with no error.
	 */
	@TargetApi(11)
	public static void getLocationInView(View from, View to, int[] location) {
		
		if ( location == null || location.length < 2 ) {
			throw new IllegalArgumentException("location must be an array of two integers");
		}
		float[] position = tmpPoint;
		position[0] = position[1] = 0;

		int API = DeviceInfo.getAPILevel();
		if ( API >= 11 ) {
			Matrix matrix = from.getMatrix();
			matrix.mapPoints(position);
		}

		position[0] += from.getLeft();
		position[1] += from.getTop();

		ViewParent vp = from.getParent();
		while ( vp instanceof View ) {
			View view = (View) vp;
			if ( view == to ) {
				break;
			}

			position[0] -= view.getScrollX();
			position[1] -= view.getScrollY();

			if ( API >= 11 ) {
				Matrix matrix = view.getMatrix();
				matrix.mapPoints(position);
			}

			position[0] += view.getLeft();
			position[1] += view.getTop();

			vp = view.getParent();
		}

		location[0] = Math.round(position[0]);
		location[1] = Math.round(position[1]);
	}

	
	/**
	 * Realigns with the current tracked view and does nothing when none is set.
	 */
	public void retrack() {
		positionAround(trackView);
	}
	
	/**
	 * Posted by postRetract; runs one positioning pass on the handler's thread.
	 */
	class RetrackRun implements Runnable {
		@Override
		public void run() {
			if ( isMovingByTouch ) {
				retrack();
			}
			else {
				retrack();
			}
		}
		
	}
	
	RetrackRun retrackRun = new RetrackRun();

	@Override
	public void onGlobalLayout() {
		postRetract();
	}
	
	/**
	 * Any queued run is removed before posting, so a burst of layout and scroll callbacks yields
	 * one pass, run 1 ms later outside the current callback; nothing is queued while GONE or
	 * during a drag.
	 */
	void postRetract() {
		if ( getVisibility() != View.GONE && !isMovingByTouch ) {
			handler.removeCallbacks(retrackRun);
			handler.postDelayed(retrackRun, 1);
		}
	}

	/**
	 * Last isShown() value, so only real visibility changes are acted on.
	 */
	boolean mShown = false;
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Only becoming shown posts a pass, so a layout that reappears is realigned with its
		// tracked view.
		if ( isShown() != mShown ) {
			mShown = isShown();
			if ( mShown ) {
				postRetract();
			}
		}
	}
	
	/**
	 * Scrolling moves the tracked view on screen, so it is handled like a layout change.
	 */
	@Override
	public void onScrollChanged() {
		onGlobalLayout();
	}

}
