/*
 * Measures pinch scaling as a ratio of two values: the mean distance of the active pointers from
 * their centroid now, over the same mean at the start. setupTouches fixes startPosition and
 * startDistance, and calcCurCenter computes curDistance and the ratio into scale. onTouchEvent
 * calls them on down, pointer-down, pointer-up and move events. The scale and the start centroid
 * go to the update listener only under three conditions: more than one pointer is counted, both
 * distances reach minDistance, and the scale differs from 1 by more than EPSILON.
 */
package com.ralreria.libs.utils.events;

import android.view.MotionEvent;

import com.ralreria.math.Vector2D;

public class TouchScaleGesture {
	public double EPSILON = 0.0000000001f;
	
	TouchEvent prevTouchEvent;
	TouchEvent curTouchEvent;
	
	Vector2D startPosition;
	Vector2D curPosition;

	double startDistance;
	double curDistance;
	
	/**
	 * Distances below this give a scale of 1; it starts at 4.0 and is changed by updateTotalScale.
	 */
	double minDistance;
	double scale;
	
	boolean validPoints;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVING = 1;
	public static final int STATE_STARTED = 2;
	
	int state;
	boolean resetable;
	private static final String TAG = "TouchMSRGesture";
	
	public void setResetable(boolean r) {
		resetable = r;
		curTouchEvent.setResetable(r);
		prevTouchEvent.setResetable(r);
	}
	
	public TouchScaleGesture() {
		resetable = false;
		prevTouchEvent = new TouchEvent();
		curTouchEvent = new TouchEvent();
		
		startPosition = new Vector2D();
		curPosition = new Vector2D();
		
		minDistance = 4.0;
		scale = 1.0;
		
		state = STATE_IDLE;
		
		validPoints = false;
	}
	
	/**
	 * Relative change of the distance; e.g. 100 over 50 gives 1.0. With a startDistance of zero,
	 * double division yields Infinity or NaN instead of throwing.
	 */
	public double scaleDiff() {
		return curDistance / startDistance - 1.0;
	}
	
	public double scaleAbsDiff() {
		double r = scaleDiff();
		if (r < 0) {
			return -r;
		} else {
			return r;
		}
	}
	
	/**
	 * Sets the threshold to a quarter of the given size; e.g. 800 gives 200, so no scale is
	 * reported while pointers are closer than that to their centroid.
	 */
	public void updateTotalScale(double viewedPixels) {
		minDistance = viewedPixels / 4;
	}
	
	/**
	 * Abandons the gesture. If the distance had changed, it is restored to the start value, and
	 * while moving one update reports a scale of 1.
	 */
	public void cancel() {
		curTouchEvent.cancel();
		prevTouchEvent.cancel();
		
		scale = 1.0;
	
		boolean needToSend = (curDistance != startDistance) || (scale != 1.0);
		
		if (needToSend) {
			curDistance = startDistance;
			
			if (state == STATE_MOVING) {
				update();
			}
		}

		state = STATE_IDLE;
	}
	
	/**
	 * No update is sent here, so the last reported scale stays in effect.
	 */
	public void touchEnd() {
		curTouchEvent.cancel();
		prevTouchEvent.cancel();
		
		state = STATE_IDLE;
	}
	
	Vector2D setup_center = new Vector2D();
	public void setupTouches() {
		final int count = curTouchEvent.getPointerCount();
		int used = 0;
		
		startPosition.zero();
		for(int i = 0; i < count; ++i) {
			if (curTouchEvent.isActive(i)) {
				used += 1;
				
				curTouchEvent.getPoint(i, setup_center);
				startPosition.add(setup_center);
			}
		}
		
		startPosition.divide(used);
		startDistance = 0.0f;
		// The start distance is the mean distance of the active pointers from the centroid; e.g.
		// (0,0) and (100,0) give centroid (50,0) and a distance of 50.
		for(int i = 0; i < count; ++i) {
			if (curTouchEvent.isActive(i)) {
				curTouchEvent.getPoint(i, setup_center);
				setup_center.sub(startPosition);
				startDistance += setup_center.length();
			}
		}
		
		if (used > 0) {
			startDistance /= used;
		} else {
			startDistance = 0;
		}
		
		curDistance = startDistance;
		scale = 1.0;
		
		validPoints = true;
		
		// With no active pointer, all start values are cleared and validPoints becomes false.
		if (used == 0) {
			startPosition.zero();
			startDistance = 0.0f;
			curDistance = 0.0f;
			
			scale = 1.0;
			validPoints = false;
		}
	}
	
	public void calcCurCenter() {
		final int count = curTouchEvent.getPointerCount();
		int used = 0;
		
		curPosition.zero();
		for(int i = 0; i < count; ++i) {
			if (curTouchEvent.isActive(i)) {
				used += 1;
				
				curTouchEvent.getPoint(i, setup_center);
				curPosition.add(setup_center);
			}
		}
		
		curPosition.divide(used);
		curDistance = 0.0f;
		for(int i = 0; i < count; ++i) {
			if (curTouchEvent.isActive(i)) {
				curTouchEvent.getPoint(i, setup_center);
				setup_center.sub(curPosition);
				curDistance += setup_center.length();
			}
		}
		
		if (used > 0) {
			curDistance /= used;
		} else {
			curDistance = 0;
		}
		
		// E.g. a start distance of 50 and a current distance of 100 give a scale of 2.0; if either
		// distance is below minDistance, the scale is 1.0.
		if ((curDistance < minDistance) || (startDistance < minDistance)) {
			scale = 1.0;
		} else {
			scale = curDistance / startDistance;
		}
		
		validPoints = true;
		
		// With no active pointer, the start values are cleared as well and validPoints becomes
		// false.
		if (used == 0) {
			startPosition.zero();
			startDistance = 0.0f;
			curDistance = 0.0f;
			
			scale = 1.0;
			validPoints = false;
		}
	}

	public boolean onTouchEvent(TouchEvent event) {
		if (event.getLastAction() == MotionEvent.ACTION_CANCEL) {
			cancel();
		}

		boolean hasReset = false;
		if (curTouchEvent.getCanceled() && resetable) {
			curTouchEvent.reset();
			hasReset = true;
		}
		
		curTouchEvent.onTouchEvent(event);

		if (curTouchEvent.hasReset()) {
			hasReset = true;
		}
		
		if (event.getLastAction() == MotionEvent.ACTION_DOWN || hasReset) {
			if (hasReset) {
				fireStarted();
			}
			
			setupTouches();
			
			fireStarted();
			
			state = STATE_STARTED;
		}
		
		boolean processed = true;
		
		if (curTouchEvent.getCanceled()) {
			processed = false;
			
			if (state != STATE_IDLE) {
				cancel();
			}
		} else {

			if (curTouchEvent.getLastAction() == MotionEvent.ACTION_POINTER_DOWN) {
				fireStarted();
				setupTouches();
			}
			
			if (curTouchEvent.getPointerCount() > 1 || curTouchEvent.getLastAction() == MotionEvent.ACTION_UP) {
				if (curTouchEvent.getLastAction() == MotionEvent.ACTION_POINTER_UP || curTouchEvent.getLastAction() == MotionEvent.ACTION_UP) {
					if (curTouchEvent.getPointerCount() >= 2) {
						fireStarted();
						setupTouches();
					} else {
						touchEnd();
					}
					
					prevTouchEvent.set(curTouchEvent);
				} else {
					calcCurCenter();
					
					state = STATE_MOVING;
					
					if (state == STATE_MOVING) {
						// pointers too close together give no reliable scale
						if (!(curDistance < minDistance) && !(startDistance < minDistance)) {
							if (validPoints) {
								// Only departures from the unscaled value of 1 larger than EPSILON
								// are reported.
								double diff = (scale - 1);
								
								if (diff < 0) {
									diff = -diff;
								}
								
								if (diff > EPSILON) {
									update();
								}
								
								prevTouchEvent.set(curTouchEvent);
							} else {
								prevTouchEvent.set(curTouchEvent);
							}
						}
					}
				}
			}
		}
		
		return processed;
	}
	
	OnUpdatedListener mUpdateListener;
	
	OnStartedListener mStartedListener;

	public void fireStarted() {
		if (mStartedListener != null) {
			mStartedListener.onStarted(this);
		}
	}
	
	public void update() {
		if (mUpdateListener != null) {
			// The scale is relative to the start of the current pointer set, not to the previous
			// report.
			mUpdateListener.onUpdated(this, scale, startPosition);
		}
	}
	
	public static interface OnUpdatedListener {
		public void onUpdated(TouchScaleGesture g, double scale, Vector2D center);
	}
	
	public static interface OnStartedListener {
		public void onStarted(TouchScaleGesture g);
	}
	
	public void setOnUpdatedListener(OnUpdatedListener listener) {
		mUpdateListener = listener;
	}
	
	public void setOnStartedListener(OnStartedListener listener) {
		mStartedListener = listener;
	}
}
