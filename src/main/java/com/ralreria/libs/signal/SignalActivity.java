/*
 * Re-broadcasts the activity's lifecycle, focus, result, save-state and back events as signals on
 * its own SignalManager. That manager takes the activity as signaler and gets the ActivitySignals
 * names in the constructor, and listeners reach it through getSignals. The resumed and focus flags
 * combine into a derived onResumeFully signal. Listeners can consume a back press through a shared
 * one-element array, and pointer input is dropped once the activity is finishing.
 */
package com.ralreria.libs.signal;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.ralreria.utils.DeviceInfo;

public class SignalActivity extends FragmentActivity {
    private SignalManager signals = new SignalManager(this);

    /**
     * mResumed and mWindowFocused track the two inputs; mResumeFully remembers the last combined
     * state so onResumeFully fires only on a false-to-true change.
     */
    private boolean mResumed = false;
    private boolean mWindowFocused = false;
    private boolean mResumeFully = false;

    public SignalActivity() {
        ActivitySignals.registerNames(signals);
    }

    public SignalManager getSignals() {
        return signals;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        signals.signal(ActivitySignals.onCreate, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The signal goes out before mResumed is set, so onResume listeners always run before
        // onResumeFully can fire.
        signals.signal(ActivitySignals.onResume, null);
        mResumed = true;

        updateResumeFully();
    }

    /**
     * Reused for every back press; a listener handles the press by storing a non-zero value in
     * element 0.
     */
    Integer[] backHandled = new Integer[1];
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mWindowFocused = hasFocus;

        signals.signal(ActivitySignals.onWindowFocusChanged, new Boolean[]{hasFocus});

        updateResumeFully();
    }

    private void updateResumeFully() {
        // Example: onResume with no focus yet leaves this false; the later focus gain makes it
        // true and fires onResumeFully once. Losing focus or pausing drops it to false without a
        // signal, so regaining both fires it again.
        boolean doCall = (mWindowFocused && mResumed);

        // when 'doCall' equals true it becomes resumed fully (invoke call)
        // when 'doCall' equals false it becomes unresumed fully   (do nothing)

        if (doCall != mResumeFully) {
            mResumeFully = doCall;

            if (mResumeFully) {
                signals.signal(ActivitySignals.onResumeFully, null);
            }

        }
    }

    @Override
    protected void onPause() {
        // Cleared first so the updateResumeFully call below sees the paused state.
        mResumed = false;

        // onPausePre reaches listeners before the framework's onPause runs and onPause after it;
        // onDestroyPre and onDestroy follow the same order.
        signals.signal(ActivitySignals.onPausePre, null);
        super.onPause();
        signals.signal(ActivitySignals.onPause, null);

        updateResumeFully();
    }

    @Override
    protected void onDestroy() {
        signals.signal(ActivitySignals.onDestroyPre, null);
        super.onDestroy();
        signals.signal(ActivitySignals.onDestroy, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        signals.signal(ActivitySignals.onStop, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        signals.signal(ActivitySignals.onStart, null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ints are boxed, so listeners read params[0] and params[1] as Integer and params[2]
        // as the Intent, which may be null.
        signals.signal(ActivitySignals.onActivityResult, new Object[] { requestCode, resultCode, data });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        signals.signal(ActivitySignals.onSaveInstanceState, new Object[] { outState });
    }

    @Override
    public void onBackPressed() {
        // Reset before each dispatch; the default back behaviour runs only if no listener changed
        // the value.
        backHandled[0] = 0;
        signals.signal(ActivitySignals.onBackPressed, backHandled);
        if (backHandled[0] == 0) {
            super.onBackPressed();
        }
    }

    /**
     * Block pointer events when 'finishing'
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        // Returning false reports the event as unhandled, so no view gets touches once finishing
        // has begun.
        if (isFinishing()) {
            return false;
        }

        return super.dispatchTouchEvent(pEvent);
    }

    /**
     * Block pointer events when 'finishing'
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (isFinishing()) {
            return false;
        }

        return super.dispatchTrackballEvent(ev);
    }

    /**
     * Block pointer events when 'finishing'
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (isFinishing()) {
            return false;
        }

        return super.dispatchGenericMotionEvent(ev);
    }

    public void forcePortrait() {
        if (DeviceInfo.getAPILevel() >= 9) {
        }
    }
}
