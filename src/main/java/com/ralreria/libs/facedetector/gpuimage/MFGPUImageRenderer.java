/*
 * Extends the GPUImage renderer so that a listener sees each camera preview frame, with the size
 * read from the camera's preview parameters, before the frame goes on to the normal rendering
 * path.
 */
package com.ralreria.libs.facedetector.gpuimage;

import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public class MFGPUImageRenderer extends GPUImageRenderer {
    OnPreviewFrameListener mPreviewListener;

    public MFGPUImageRenderer(GPUImageFilter filter) {
        super(filter);
        init();
    }

    private void init() {

    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener l) {
        mPreviewListener = l;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mPreviewListener != null) {
            Camera.Size cs = camera.getParameters().getPreviewSize();
            mPreviewListener.onPreviewFrame(this, data, cs.width, cs.height);
        }
        super.onPreviewFrame(data, camera);
    }

    public interface OnPreviewFrameListener {
        void onPreviewFrame(MFGPUImageRenderer renderer, byte[] data, int w, int h);
    }

    /**
     * Exposes the inherited runOnDrawEnd to outside callers, queueing the runnable to run at the
     * end of a draw pass.
     */
    public void specialRunOnDrawEnd(final Runnable runnable) {
        super.runOnDrawEnd(runnable);
    }
}
