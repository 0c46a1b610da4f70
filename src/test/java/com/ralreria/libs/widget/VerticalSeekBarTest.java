/*
 * Drives a VerticalSeekBar, laid out at 40 by 200 px, with synthetic touches. It checks how the
 * vertical touch position maps to progress and what the change listener receives. Each touch event
 * goes straight to onTouchEvent, so measure and layout must come first: the mapping depends on
 * getHeight.
 */
package com.ralreria.libs.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    /**
     * Keeps x at half the width, so only y varies between touches; the down time and event time
     * are the same moment, taken at each call.
     */
    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void touchMapsBottomToZeroAndTopToMaxAndReportsToListener() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMaximum(100);
        bar.setProgress(50);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 200);
        // Confirms that layout took effect, since the y-to-progress mapping below depends on this
        // height.
        assertEquals(200, bar.getHeight());

        // The listener is attached after setProgress(50), so that change never reaches the
        // recorded calls.
        List<String> calls = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar s) { calls.add("start"); }
            @Override public void onStopTrackingTouch(SeekBar s) { calls.add("stop"); }
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                calls.add(p + (fromUser ? " user" : " code"));
            }
        });

        // y 150 is 50 px above the bottom of the 200 px bar, and 50 / 200 of the maximum 100 gives
        // 25.
        touch(bar, MotionEvent.ACTION_DOWN, 150); // a quarter up
        assertEquals(25, bar.getProgress());
        // A y above the top clamps to the maximum rather than exceeding it.
        touch(bar, MotionEvent.ACTION_MOVE, -30); // above the top
        assertEquals(100, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, 260); // below the bottom
        assertEquals(0, bar.getProgress());
        // Start precedes the first change and stop follows the last; every change is marked
        // fromUser, including the one delivered with ACTION_UP.
        assertEquals(Arrays.asList("start", "25 user", "100 user", "0 user", "stop"), calls);
    }
}
