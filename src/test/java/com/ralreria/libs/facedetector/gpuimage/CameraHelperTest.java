/*
 * Registers a back camera at id 0 and a front camera at id 1 in Robolectric's camera shadow. It
 * then checks that CameraHelper.openFrontCamera returns a camera and that the last id opened is 1,
 * so the helper chooses by facing rather than taking id 0.
 */
package com.ralreria.libs.facedetector.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void opensTheFrontCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        Camera camera = new CameraHelper(RuntimeEnvironment.getApplication()).openFrontCamera();

        assertNotNull(camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
