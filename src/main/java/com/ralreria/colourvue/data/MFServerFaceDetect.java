/*
 * Runs local face detection on a background thread and hands the resulting coordinate array to a
 * delegate on the main thread. Only the first bitmap passed to execute is used.
 */
package com.ralreria.colourvue.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ralreria.libs.facedetector.MFLocalFaceDetect;

public class MFServerFaceDetect extends AsyncTask<Bitmap, Void, int[]> {

    private final String TAG = "MFServerFaceDetect";

    public interface Delegate {
        void onFacePointsDetected(MFServerFaceDetect detector, int[]
                detectedFaceCoordinates);
    }

    Delegate delegate;
    public void setDelegate(Delegate del) {
        delegate = del;
    }

    @Override
    protected int[] doInBackground(Bitmap... params) {
        return MFLocalFaceDetect.detect(params[0]);
    }

    @Override
    protected void onPostExecute(int[] points) {
        // If no delegate was set before completion, the result is dropped.
        if (delegate!=null) {
            delegate.onFacePointsDetected(this, points);
        }
    }

    @Override
    protected void onCancelled(int[] result) {
        // A cancelled task skips onPostExecute, so the delegate is never called.
        Log.d(TAG, "Task has been canceled.");
    }

}
