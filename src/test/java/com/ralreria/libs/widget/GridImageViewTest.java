/*
 * Checks how GridImageView handles drawables. Inflating with a src attribute must set the image
 * and install the view's drawableCallback on it. An AnimationDrawable set on a view attached to an
 * activity must move from its first to its second frame after 150 ms, given 100 ms per frame.
 */
package com.ralreria.libs.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GridImageViewTest {
    Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void inflatesWithAnImageAndHooksIt() {
        GridImageView v = new GridImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@android:drawable/ic_delete").build());
        assertNotNull(v.getDrawable());
        // assertSame requires the drawable's callback to be the view's own drawableCallback
        // object.
        assertSame(v.drawableCallback, v.getDrawable().getCallback());
    }

    @Test
    public void animatedImageMovesOnAfterItsFrameTime() {
        GridImageView v = new GridImageView(activity);
        activity.setContentView(v);
        // Ten seconds of idling first lets the activity's start-up work run, so the later 150 ms
        // step only advances the animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AnimationDrawable anim = new AnimationDrawable();
        anim.addFrame(new ColorDrawable(0xffff0000), 100);
        anim.addFrame(new ColorDrawable(0xff0000ff), 100);
        v.setDrawable(anim);
        anim.start();
        assertSame(anim.getFrame(0), anim.getCurrent());
        // 150 ms is past the first frame's 100 ms but before the second frame ends at 200 ms, so
        // frame 1 must be the current one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertSame(anim.getFrame(1), anim.getCurrent());
    }
}
