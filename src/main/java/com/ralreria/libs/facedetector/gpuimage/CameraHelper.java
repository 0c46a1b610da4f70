package com.ralreria.libs.facedetector.gpuimage;

import android.content.Context;
import android.hardware.Camera;

import com.ralreria.utils.DeviceInfo;

/**
 * Opens the device's front-facing camera for FaceTrackingView.
 */
public class CameraHelper {

    public CameraHelper(Context context) {
    }

    /**
     * Opens the first front-facing camera, found the way DeviceInfo.hasFrontFacingCamera finds it.
     * Returns null when the device has none; Camera.open throws when the camera is in use.
     */
    public Camera openFrontCamera() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for (int i = 0; i < DeviceInfo.getCameraCount(); i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.open(i);
            }
        }
        return null;
    }
}
