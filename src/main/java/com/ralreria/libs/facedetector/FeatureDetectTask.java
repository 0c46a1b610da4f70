package com.ralreria.libs.facedetector;

import android.graphics.Bitmap;

import com.ralreria.libs.facedetector.impl.MFServerFaceDetect;
import com.ralreria.libs.thread.BasicTask;
import com.ralreria.math.MFRect;

/**
 * Runs feature-point detection in the background. A null faceBox searches the whole bitmap.
 */
public class FeatureDetectTask extends BasicTask<Integer, FacePoints> {

    static final String TAG = FeatureDetectTask.class.getSimpleName();

    Bitmap bitmap;
    MFRect faceBox = null;

    public FeatureDetectTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public FeatureDetectTask(Bitmap bitmap, MFRect faceBox) {
        this.faceBox = faceBox;
        this.bitmap = bitmap;
    }

    /**
     * Detect facial feature points in the bitmap, within faceBox if one was given.
     *
     * @param bitmap input bitmap
     * @return face points, or null if not enough points were found
     */
    public FacePoints detect(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] prec;
        if (faceBox == null) {
            prec = MFLocalFaceDetect.detect(bitmap);
        } else {
            prec = MFLocalFaceDetect.detect(bitmap, faceBox);
        }

        FacePoints facePoints = null;

        // If found face points
        if (prec == null || prec.length < 32) {
            facePoints = null;
        } else {
           facePoints = MFServerFaceDetect.getFacePoints(prec, width, height);
        }

        return facePoints;
    }

    @Override
    protected FacePoints doInBackground() {
        // Uses the bitmap given to the constructor.
        return detect(bitmap);
    }
}
