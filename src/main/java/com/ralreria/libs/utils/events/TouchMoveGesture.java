/*
 * Tracks a single pointer, the first one down, and reports how far it has moved since it began
 * moving. Until that pointer has moved, every event refreshes initialTouchEvent and copies the
 * target vector into startPosition. After that, the displacement for that pointer id is taken from
 * the initial event to the current one. Each change is written to the target as startPosition plus
 * displacement and passed to the update listener.
 */
package com.ralreria.libs.utils.events;

import android.view.MotionEvent;

import com.ralreria.math.Vector2D;

public class TouchMoveGesture {
	public float EPSILON = 0.0000000001f;
	
	TouchEvent initialTouchEvent;
	TouchEvent curTouchEvent;
	/**
	 * Id of the tracked pointer, or -1 once the gesture has ended or been canceled.
	 */
	int pointerId;
	
	Vector2D startPosition;
	
	Vector2D displacement;
	Vector2D newDisplacement;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVING = 1;
	public static final int STATE_STARTED = 2;
	
	int state;
	
	public TouchMoveGesture() {
		initialTouchEvent = new TouchEvent();
		curTouchEvent = new TouchEvent();
		
		startPosition = new Vector2D();
		displacement = new Vector2D();
		newDisplacement = new Vector2D();
		
		state = STATE_IDLE;
	}
	
	/**
	 * Abandons the gesture. If a non-zero displacement was reported while moving, one update with
	 * zero puts the target back at startPosition.
	 */
	public void cancel() {
		curTouchEvent.cancel();
		initialTouchEvent.cancel();
		
		newDisplacement.zero();
		if (!newDisplacement.equals(displacement)) {
			displacement.zero();
	
			if (state == STATE_MOVING) {
				update();
			}
		}
		
		pointerId = -1;
		state = STATE_IDLE;
	}
	
	public void touchEnd() {
		curTouchEvent.cancel();
		initialTouchEvent.cancel();
		
		displacement.zero();
		
		pointerId = -1;
		state = STATE_IDLE;
	}
	
	public boolean onTouchEvent(TouchEvent event) {
		if (event.getLastAction() == MotionEvent.ACTION_CANCEL) {
			cancel();
		}

		curTouchEvent.onTouchEvent(event);
		
		if (event.getLastAction() == MotionEvent.ACTION_DOWN) {
			initialTouchEvent.onTouchEvent(event);
			
			// The id is kept rather than the index, because pointer indices shift when other
			// pointers go down or up.
			pointerId = event.getPointerId(0);
			
			if (mStartedListener != null) {
				mStartedListener.onStarted(this);
			}
			
			state = STATE_STARTED;
			displacement.zero();
		}

		boolean processed = true;
		
		if (initialTouchEvent.getCanceled() || curTouchEvent.getCanceled()) {
			processed = false;
			
			if (state != STATE_IDLE) {
				cancel();
			}
		} else {
			
			if (curTouchEvent.getLastAction() == MotionEvent.ACTION_POINTER_UP || curTouchEvent.getLastAction() == MotionEvent.ACTION_UP) {
				// Lifting any other pointer is ignored; only the tracked one ends the gesture.
				if (curTouchEvent.getLastPointerId() == pointerId) {
					touchEnd();
				}
			} else {
				final int startIndex = initialTouchEvent.getIndex(pointerId);
				final int curIndex = curTouchEvent.getIndex(pointerId);
				
				// Before the first movement the baseline is kept current, so startPosition holds
				// the target value from the moment motion begins.
				if (initialTouchEvent.hasMovedId(pointerId)) {
					state = STATE_MOVING;
				} else {
					initialTouchEvent.onTouchEvent(event);
					
					if (targetVector != null) {
						startPosition.set(targetVector);
					} else {
						startPosition.zero();
					}
					displacement.zero();
				}
				
				if (state == STATE_MOVING) {
					// Indices are looked up for each event because the same id can sit at
					// different indices in the initial and current events.
					initialTouchEvent.getDisplacementTo(newDisplacement, startIndex, curIndex, curTouchEvent);
					
					if (!displacement.equals(newDisplacement, EPSILON)) {
						displacement.set(newDisplacement);
						update();
					}
				}
			}
		}
		
		return processed;
	}
	
	OnUpdatedListener mUpdateListener;
	
	OnStartedListener mStartedListener;
	
	public void update() {
		if (targetVector != null) {
			targetVector.set(startPosition);
			targetVector.add(displacement);
		}
		
		if (mUpdateListener != null) {
			mUpdateListener.onUpdated(this, displacement);
		}
	}
	
	public static interface OnUpdatedListener {
		public void onUpdated(TouchMoveGesture g, Vector2D displacement);
	}
	
	public static interface OnStartedListener {
		public void onStarted(TouchMoveGesture g);
	}
	
	Vector2D targetVector;
	public void setTargetVector(Vector2D v) {
		targetVector = v;
	}
	
	public void setOnUpdatedListener(OnUpdatedListener listener) {
		mUpdateListener = listener;
	}
	
	public void setOnStartedListener(OnStartedListener listener) {
		mStartedListener = listener;
	}
}
