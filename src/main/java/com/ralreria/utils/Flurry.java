/*
 * Turns an activity's lifecycle signals into analytics session calls. A Flurry instance registers
 * for all signals of a SignalManager unless the app runs with a debug key, and `onSignal` then
 * calls `start` on "onStart" and `end` on "onStop". On the first start recorded in shared
 * preferences it also runs `basicTracking` and stores a flag so that step does not repeat. The
 * static `flurryID` is loaded lazily from `AppKeys` and shared by every instance and by the
 * deprecated nested activities, which call `start` and `end` from their own lifecycle.
 */
package com.ralreria.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;

import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.signal.SignalManager;

public class Flurry implements SignalManager.SignalListener {

	public static final String TAG = "FlurryHelper";
	/**
	 * Static, so one id serves all instances. While it is null, `start` and `end` return early.
	 */
	private static String flurryID = null;
	
	public static void start(Context context) {
		// Retried on every call while still null, so an id that only becomes available later in
		// `AppKeys` is still picked up.
		if(flurryID == null)flurryID = AppKeys.getShared().flurryId;
		if(flurryID == null)return;
	}
	
	public static void end(Context context) {
		if(flurryID == null)return;
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signal, Object[] args) {
		// Debug-key builds ignore every signal, matching the constructor, which does not even
		// register then.
		if(!AppKeys.isDebugKey()) {
			// The cast below needs an Activity so it can reach `getSharedPreferences`.
			if(!(signaler instanceof android.app.Activity))throw new RuntimeException("Signaler must be activity for flurry");
			final android.app.Activity act = (android.app.Activity) signaler;
			if(signal.equals("onStart")) {
				start(act);
				
				// Mode 0 is `Context.MODE_PRIVATE`. The flag survives restarts, so `basicTracking`
				// runs once until the app's data is cleared.
				SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME_FLURRY, 0);
				boolean didTracking = prefs.getBoolean(PREFS_ITEM_DID_TRACKING, false);
				if(!didTracking) {
					basicTracking();
					// `commit` writes synchronously on the calling thread.
					prefs.edit().putBoolean(PREFS_ITEM_DID_TRACKING, true).commit();			
				}
			}
			else if(signal.equals("onStop")) {
				end(act);
			}
		}
	}
	
	private void basicTracking() {
	}
	
	final private String PREFS_NAME_FLURRY = "flurry";
	final private String PREFS_ITEM_DID_TRACKING = "did_tracking";
	
	/**
	 * With a debug key nothing is registered, so this instance never receives `onSignal`.
	 */
	public Flurry(SignalManager signals) {
		if(!AppKeys.isDebugKey()) {
			signals.registerAll(this);
		}
	}
	
	public Flurry(SignalActivity signals) {
		this(signals.getSignals());
	}
	
	@Deprecated
	public static class Activity extends android.app.Activity {
		@Override
	    protected void onStart() {
			super.onStart();
			Flurry.start(this);
			Log.d(TAG, "flurry started");
	    }
	    @Override
	    protected void onStop() {
	    	super.onStop();
			Flurry.end(this);
	    }
	    @Override
		public boolean dispatchTouchEvent(MotionEvent pEvent) {
			// Returning false while finishing drops the event before any view sees it. The two
			// methods below follow the same rule.
			if(isFinishing())return false;
			return super.dispatchTouchEvent(pEvent);
		}
	    @Override
		public boolean dispatchTrackballEvent(MotionEvent ev) {
			if(isFinishing())return false;
			return super.dispatchTrackballEvent(ev);
		}
		/**
		 * `dispatchGenericMotionEvent` first exists at API level 12, which is why the annotation
		 * is needed.
		 */
		@TargetApi(12)
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent ev) {
			if(isFinishing())return false;
			return super.dispatchGenericMotionEvent(ev);
		}
	}
	
	@Deprecated
	public static class FragmentActivity extends android.support.v4.app.FragmentActivity {
		@Override
	    protected void onStart() {
			super.onStart();
			Flurry.start(this);
			Log.d(TAG, "flurry started");
	    }
	    @Override
	    protected void onStop() {
	    	super.onStop();
			Flurry.end(this);
	    }
	    @Override
		public boolean dispatchTouchEvent(MotionEvent pEvent) {
			if(isFinishing())return false;
			return super.dispatchTouchEvent(pEvent);
		}
	    @Override
		public boolean dispatchTrackballEvent(MotionEvent ev) {
			if(isFinishing())return false;
			return super.dispatchTrackballEvent(ev);
		}
		@TargetApi(12)
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent ev) {
			if(isFinishing())return false;
			return super.dispatchGenericMotionEvent(ev);
		}
	}
}
