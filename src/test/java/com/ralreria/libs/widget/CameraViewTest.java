/*
 * Checks CameraView's measuring and its preview restart using Robolectric's camera shadow. A known
 * last size of 100 by 50 measures as a 100 by 100 view, and the one-pixel trick shrinks the view
 * to 1 by 1. A second view gets the camera feature, one camera, a delegate that counts preview
 * failures, and flash and close buttons by id. It is detached and restarted twice, and each time
 * must hold a camera with no failures while keeping the same close button.
 */
package com.ralreria.libs.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.ralreria.colourvue.R;
import com.ralreria.utils.AppKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    Activity activity = Robolectric.setupActivity(Activity.class);

    @After public void forgetContext() { AppKeys.appContext = null; }

    @Test
    public void knownSizeIsMeasuredAndOnePixelTrickToo() {
        CameraView v = new CameraView(activity);
        v.lastWidth = 100;
        v.lastHeight = 50;
        // With lastWidth 100 and lastHeight 50 under an at-most 300 limit, both measured sides
        // come out as 100.
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
        v.setEnableOnePixelTrick();
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(1, v.getMeasuredWidth());
        assertEquals(1, v.getMeasuredHeight());
    }

    @Test
    public void previewComesBackAfterADetachWithItsButtons() {
        AppKeys.appContext = activity.getApplicationContext();
        // The camera feature flag and a camera info at id 0 give start a camera to open in the
        // shadowed system.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraView v = new CameraView(activity);
        final int[] failed = {0};
        v.setDelegate(new CameraView.Delegate() {
            public void willCapture(CameraView which) {}
            public void imageCaptured(CameraView which, Bitmap bmp) {}
            public void cancelCapture(CameraView which) {}
            public void previewFailed(CameraView which) { failed[0]++; }
            public void onCloseButtonSelected(CameraView which) {}
            public void onPreviewFrame(CameraView which, byte[] data, int width, int height) {}
        }, false);
        // The buttons carry the ids the view looks up; after two restarts, findViewById must still
        // return the same close button.
        ToggleButton flash = new ToggleButton(activity);
        flash.setId(R.id.flash_but);
        ImageButton close = new ImageButton(activity);
        close.setId(R.id.close_cam);
        v.addView(flash);
        v.addView(close);
        for (int i = 0; i < 2; i++) {
            v.detach();
            v.start();
            // Idling the main looper for 2 seconds of fake time runs any posted start-up work
            // before cam is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNotNull(v.cam);
        }
        assertEquals(0, failed[0]);
        assertSame(close, v.findViewById(R.id.close_cam));
    }
}
