/*
 * Measures the rotation of a multi-touch gesture as the signed angle between two directions:
 * pointer 0 relative to the centroid at the start, and pointer 0 relative to the centroid now.
 * setupTouches fixes the start centroid and the unit reference vector startRV; calcCurCenter
 * builds curRV the same way from the current event. onTouchEvent runs these on down, pointer-down,
 * pointer-up and move events. It reports the total angle in radians, with the start centroid, to
 * the update listener. An angle is measured only while more than one pointer is counted and both
 * reference vectors are at least 4 units long.
 */
package com.ralreria.libs.utils.events;

import android.view.MotionEvent;

import com.ralreria.math.Vector2D;

public class TouchRotateGesture {
	public double EPSILON = 0.0000000001f;
	
	TouchEvent prevTouchEvent;
	TouchEvent curTouchEvent;
	
	Vector2D startPosition;
	Vector2D curPosition;

	Vector2D startRV;
	Vector2D curRV;
	/**
	 * Lengths of the reference vectors before normalizing, used only for the minimum-length test.
	 */
	float startLength;
	float curLength;
	
	/**
	 * Total angle since the last start, in radians; fireStarted and setupTouches set it back to
	 * zero.
	 */
	double curRotate;
	double prevRotate;
	
	/**
	 * False when no pointer was active, so no angle can be computed.
	 */
	boolean validPoints;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVING = 1;
	public static final int STATE_STARTED = 2;
	
	int state;
	boolean resetable;
	private static final String TAG = "TouchRotateGesture";
	
	public void setResetable(boolean r) {
		resetable = r;
		prevTouchEvent.setResetable(r);
		curTouchEvent.setResetable(r);
	}
	
	public TouchRotateGesture() {
		resetable = false;
		prevTouchEvent = new TouchEvent();
		curTouchEvent = new TouchEvent();
		
		startPosition = new Vector2D();
		curPosition = new Vector2D();
		
		startRV = new Vector2D();
		curRV = new Vector2D();
		startLength = 0.0f;
		curLength = 0.0f;
		
		curRotate = 0.0;
		prevRotate = 0.0;
		
		validPoints = false;
		state = STATE_IDLE;
	}
	
	/**
	 * Abandons the gesture. If a non-zero angle was reported while moving, one update reports zero
	 * radians.
	 */
	public void cancel() {
		curTouchEvent.cancel();
		prevTouchEvent.cancel();
		
		if (curRotate != 0) {
			curRV.set(startRV);
			curRotate = 0.0;
			if (state == STATE_MOVING) {
				update();
			}
		}
		
		state = STATE_IDLE;
	}
	
	/**
	 * No update is sent here, so the last reported angle stays in effect.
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
		
		if (used > 0) {
			startPosition.divide(used);
			
			// Pointer 0 serves as the reference. E.g. pointers at (0,0) and (10,0) give centroid
			// (5,0), a length of 5 and a unit vector along the x axis.
			curTouchEvent.getPoint(0, setup_center);
			startRV.diff(setup_center, startPosition);
			startLength = startRV.length();
			startRV.normalize();
			
			validPoints = true;
			curRotate = 0.0;
			prevRotate = 0.0;
		} else {
			validPoints = false;
			curRotate = 0.0;
			prevRotate = 0.0;
			startLength = 0.0f;
			startRV.zero();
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
		
		if (used > 0) {
			curPosition.divide(used);
			
			curTouchEvent.getPoint(0, setup_center);
			curRV.diff(setup_center, curPosition);
			curLength = curRV.length();
			curRV.normalize();
			
			validPoints = true;
		} else {
			validPoints = false;
			curLength = 0.0f;
			curRotate = 0.0f;
			prevRotate = 0.0f;
			curRV.zero();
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
			
			// Single-pointer moves are not processed; an ACTION_UP still gets through so the
			// gesture can end.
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
						// too short reference vectors give no reliable angle
						if (!(curLength < 4) && !(startLength < 4)) {
							if (validPoints) {
								// Rounding in normalized vectors can put the dot product just
								// outside [-1, 1], where acos returns NaN, so it is clamped first.
								double dot = startRV.dot(curRV);
								if (dot > 1.0) {
									dot = 1.0;
								}
								if (dot < -1.0) {
									dot = -1.0;
								}
								
								float perpDot = startRV.cross(curRV);
								
								// acos gives an unsigned angle from 0 to pi, and the sign of the
								// cross product sets the direction. E.g. perpendicular unit
								// vectors give a dot of 0 and theta = pi/2, negated if perpDot is
								// negative.
								double theta = Math.acos(dot);
								if (Double.isNaN(theta)) {
									throw new RuntimeException("NaN rotate");
								}
								if (theta < 0 || theta > Math.PI * 2) {
									throw new RuntimeException("Invalid rotation");
								}
								if (perpDot < 0) {
									theta = -theta;
								}
								curRotate = theta;
								update();
								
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
	
	/**
	 * A new start zeroes the angle, so the next report is measured from the new reference.
	 */
	public void fireStarted() {
		curRotate = 0.0;
		prevRotate = 0.0;
		if (mStartedListener != null) mStartedListener.onStarted(this);
	}
	
	public void update() {
		prevRotate = curRotate;
		if ((curRotate < -Math.PI * 2) || (curRotate > Math.PI * 2)) {
			throw new RuntimeException("invalid rotation " + curRotate);
		} else {
			// The centre passed is the start centroid, not the current one.
			if (mUpdateListener != null) mUpdateListener.onUpdated(this, curRotate, startPosition);
		}
	}
	
	public static interface OnUpdatedListener {
		public void onUpdated(TouchRotateGesture g, double radians, Vector2D center);
	}
	
	public static interface OnStartedListener {
		public void onStarted(TouchRotateGesture g);
	}
	
	public void setOnUpdatedListener(OnUpdatedListener listener) {
		mUpdateListener = listener;
	}
	
	public void setOnStartedListener(OnStartedListener listener) {
		mStartedListener = listener;
	}
}
