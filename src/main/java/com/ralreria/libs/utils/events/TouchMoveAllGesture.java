/*
 * Turns a stream of multi-touch events into a translation of the centroid of all active pointers.
 * onTouchEvent feeds each event into curTouchEvent. It records the centroid as startPosition when
 * the gesture starts or the set of pointers changes, and on later events measures curPosition
 * against it. The difference is kept in displacement; when it changes, update() writes it to the
 * optional target vector and the update listener. The started listener is told each time the
 * reference centroid is re-established, so a client can rebase whatever it moves.
 */
package com.ralreria.libs.utils.events;

import android.view.MotionEvent;

import com.ralreria.math.Vector2D;

public class TouchMoveAllGesture {
	/**
	 * Tolerance for deciding whether the displacement changed enough to be reported.
	 */
	public float EPSILON = 0.0000000001f;
	
	TouchEvent prevTouchEvent;
	TouchEvent curTouchEvent;
	
	Vector2D startPosition;
	Vector2D curPosition;
	
	Vector2D displacement;
	Vector2D newDisplacement;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVING = 1;
	public static final int STATE_STARTED = 2;
	
	/**
	 * One of STATE_IDLE, STATE_STARTED or STATE_MOVING; STARTED becomes MOVING on the first
	 * movement event after a start.
	 */
	int state;
	
	boolean resetable;
	
	public void setResetable(boolean r) {
		resetable = r;
		prevTouchEvent.setResetable(r);
		curTouchEvent.setResetable(r);
	}
	
	public boolean getResetable() {
		return resetable;
	}
	
	public TouchMoveAllGesture() {
		prevTouchEvent = new TouchEvent();
		curTouchEvent = new TouchEvent();
		
		startPosition = new Vector2D();
		curPosition = new Vector2D();
		displacement = new Vector2D();
		newDisplacement = new Vector2D();
		
		state = STATE_IDLE;
	}
	
	/**
	 * Abandons the gesture. If a non-zero displacement was reported while moving, one final update
	 * sends a zero displacement, so the target vector falls back to startPosition.
	 */
	public void cancel() {
		curTouchEvent.cancel();
		prevTouchEvent.cancel();
		
		newDisplacement.zero();
		if (!newDisplacement.equals(displacement)) {
			displacement.zero();
	
			if (state == STATE_MOVING) {
				update();
			}
		}
		
		state = STATE_IDLE;
	}
	
	/**
	 * Unlike cancel, no update is sent here, so the target vector keeps its last value.
	 */
	public void touchEnd() {
		curTouchEvent.cancel();
		prevTouchEvent.cancel();
		
		displacement.zero();
		
		state = STATE_IDLE;
	}
	
	/**
	 * Scratch vector reused by both centroid loops, so no vector is allocated per pointer.
	 */
	Vector2D setup_center = new Vector2D();
	/**
	 * Averages the points of the active pointers; e.g. pointers at (0,0) and (10,20) give a start
	 * of (5,10). With no active pointer the start stays at zero.
	 */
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
		}
	}

	public boolean onTouchEvent(TouchEvent event) {
		// A cancel action stops the current gesture before the event is recorded.
		if (event.getLastAction() == MotionEvent.ACTION_CANCEL) {
			cancel();
		}

		boolean hasReset = false;
		// When resetable, a canceled tracker is cleared so this event can begin a fresh gesture.
		if (curTouchEvent.getCanceled() && resetable) {
			curTouchEvent.reset();
			hasReset = true;
		}
		
		curTouchEvent.onTouchEvent(event);
		
		if (curTouchEvent.hasReset()) {
			hasReset = true;
		}
		
		// A new first touch or a reset re-anchors the centroid and clears the displacement.
		if (event.getLastAction() == MotionEvent.ACTION_DOWN || hasReset) {
			if (hasReset) {
				fireStarted();
			}
			
			setupTouches();
			
			fireStarted();
			state = STATE_STARTED;
			displacement.zero();
		}

		boolean processed = true;
		
		if (curTouchEvent.getCanceled()) {
			processed = false;
			
			if (state != STATE_IDLE) {
				cancel();
			}
		} else {
			
			// Adding a finger shifts the centroid, so the start is re-anchored to avoid a jump in
			// the displacement.
			if (curTouchEvent.getLastAction() == MotionEvent.ACTION_POINTER_DOWN) {
				fireStarted();
				setupTouches();
			}

			if (curTouchEvent.getLastAction() == MotionEvent.ACTION_POINTER_UP || curTouchEvent.getLastAction() == MotionEvent.ACTION_UP) {
				// With at least two pointers counted, the gesture continues from the centroid of
				// that set; otherwise it ends.
				if (curTouchEvent.getPointerCount() >= 2) {
					
					fireStarted();
					setupTouches();
				} else {
					touchEnd();
				}
				
				prevTouchEvent.set(curTouchEvent);
			} else {
				calcCurCenter();
				
				if (state == STATE_STARTED) {
					state = STATE_MOVING;
				}
				
				if (state == STATE_MOVING) {
					// E.g. a start of (5,10) and a current centroid of (10,15) give a displacement
					// of (5,5). The listener is only called when this differs from the last value
					// by more than EPSILON.
					newDisplacement.diff(curPosition, startPosition);
					
					if (!displacement.equals(newDisplacement, EPSILON)) {
						displacement.set(newDisplacement);
						update();
					}
					
					prevTouchEvent.set(curTouchEvent);
				}
			}
		}
		
		return processed;
	}
	
	public boolean isIdle() {
		return state == STATE_IDLE;
	}
	
	OnUpdatedListener mUpdateListener;
	
	OnStartedListener mStartedListener;
	
	private void fireStarted() {
		if (mStartedListener != null) {
			mStartedListener.onStarted(this);
		}
	}
	
	public static interface OnStartedListener {
		public void onStarted(TouchMoveAllGesture g);
	}
	
	/**
	 * The target becomes startPosition plus displacement, the current centroid while moving.
	 */
	private void update() {
		if (targetVector != null) {
			targetVector.set(startPosition);
			targetVector.add(displacement);
		}
		
		if (mUpdateListener != null) {
			mUpdateListener.onUpdated(this, displacement);
		}
	}
	
	public static interface OnUpdatedListener {
		public void onUpdated(TouchMoveAllGesture g, Vector2D displacement);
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
