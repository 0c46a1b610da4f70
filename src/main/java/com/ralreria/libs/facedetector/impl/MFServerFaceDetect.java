/*
 * Turns a bitmap, optionally cropped, into FacePoints by sending it to a shared feature-detection
 * client and mapping the returned integer array onto face regions. As a background task,
 * doInBackground runs detect and the result reaches the delegate when it finishes; a cancelled
 * task reports null instead. getFacePoints reads the first four values as a face box, followed by
 * x,y pairs for two eyes, the outer lip and optionally the inner lip, and fills brows and irises
 * with defaults. detectFacePointsOffline builds a full default face from a box alone.
 */
package com.ralreria.libs.facedetector.impl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.ralreria.libs.facedetector.FacePoints;
import com.ralreria.libs.net.MFClient;
import com.ralreria.libs.thread.BasicTask;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.math.MFRect;
import com.ralreria.math.NumberUtils;
import com.ralreria.math.Vector2D;

import java.util.Arrays;
import java.util.Locale;

public class MFServerFaceDetect extends BasicTask<Void, FacePoints> {

    public static interface Delegate {
        void onFacePointsDetected(MFServerFaceDetect task, FacePoints points);
    }

    final String TAG = MFServerFaceDetect.class.getSimpleName();
    Delegate delegate;
    Bitmap mBitmap;
    Rect cropRect = null;
    int bitmapWidth;
    int bitmapHeight;

    public MFServerFaceDetect(Bitmap bmp) {
        mBitmap = bmp;
    }

    public MFServerFaceDetect(Bitmap bmp, Rect crop) {
        this(bmp);
        cropRect = crop;
    }

    public MFServerFaceDetect(Bitmap bmp, Delegate del) {
        this(bmp);
        setDelegate(del);
    }

    public MFServerFaceDetect(Bitmap bmp, Delegate del, Rect crop) {
        this(bmp);
        setDelegate(del);
        cropRect = crop;
    }

    public void setDelegate(Delegate del) {
        delegate = del;
    }

    public static FacePoints detectFacePointsOffline(MFRect box) {
        FacePoints facePoints = new FacePoints();
        facePoints.setDetectedFaceboxCoordinates(new int[]{(int)box.x, (int)box.y,
                (int)box.right(), (int)box.bottom()});
        facePoints.setDefaultEye(box, true);
        facePoints.setDefaultBrow(true);
        facePoints.setDefaultIris(true);
        facePoints.setDefaultEye(box, false);
        facePoints.setDefaultBrow(false);
        facePoints.setDefaultIris(false);
        facePoints.setDefaultOuterLip(box);
        facePoints.setDefaultInnerLip();
        facePoints.setIsMouthOpen(false);

        return facePoints;
    }

    public static FacePoints getFacePoints(int[] points, int bitmapWidth, int bitmapHeight) {
        FacePoints facePoints = null;

        // 32 values cover the reads up to the outer lip, which starts at 20 and takes 12 values; a
        // shorter or null array returns null.
        if (points != null && points.length >= 32) {
            facePoints = new FacePoints();
            facePoints.setDetectedFaceboxCoordinates(Arrays.copyOfRange(points, 0, 4));

            // left eye
            facePoints.setFacePoints(Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 4, 8)), 0, 4);

            // right eye
            facePoints.setFacePoints(Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 12, 8)), 4, 4);

            // set default brows and eye irises
            facePoints.setDefaultBrow(true);        // left brow
            facePoints.setDefaultBrow(false);       // right brow
            facePoints.setDefaultIris(true);        // left eye iris
            facePoints.setDefaultIris(false);       // right eye iris

            // mouth outer
            int startIndex = 20;
            int couple = 12;
            Vector2D[] outer = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(
                    points, startIndex, couple));
            // calc a scale width to amplify the lip width.
            Vector2D corner1 = outer[0];
            new MFRect(outer);

            int total = outer.length;
            // Stretches each lip point horizontally away from the first corner by 5%: with the
            // corner at x 100, a point at 140 moves to 142. Index 0 is the anchor, so it is
            // skipped.
            for (int i = 1; i < total; i++) {
                outer[i].x = corner1.x + (outer[i].x - corner1.x) * 1.05f;
            }

            MFRect amplifyRect = new MFRect(outer);
            // An eighth of the widened lip's bounding width, so 80 pixels gives 10. It is used
            // below to push the last two lip points apart.
            float amplifyWidth = amplifyRect.width / 8;
            facePoints.setFacePoints(outer, 14, 6);

            outer = facePoints.getOuterLip();
            // The seventh point starts as a copy of the sixth. The two are then moved apart by
            // amplifyWidth, the last one to the left and the sixth to the right, before all seven
            // are written back.
            outer[outer.length - 1].set(outer[outer.length - 2]);
            outer[outer.length - 1].x -= amplifyWidth;
            outer[outer.length - 2].x += amplifyWidth;
            facePoints.setFacePoints(outer, 14, 7);

            facePoints.clampPoints(bitmapWidth, bitmapHeight);

            // mouth inner
            if (points.length >= 40) {
                startIndex = 32;
                couple = 8;
                outer = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, startIndex, couple));
                facePoints.setFacePoints(outer, 21, 4);
            }

            // too narrow mouth width
            float umpsThreshold = 2;
            if (facePoints.calculateSeparation(outer, 0, outer.length) < umpsThreshold) {
                facePoints.setDefaultInnerLip();
            }

            facePoints.setIsMouthOpen(false);

        }
        return facePoints;
    }

    public FacePoints detect(Bitmap bitmap) {
        // Recorded from the uncropped bitmap, so the later clamping uses the bounds of the full
        // image.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        if (cropRect != null) {
            bitmap = BitmapUtils.crop(cropRect, bitmap, Bitmap.Config.RGB_565);
        }
        int[] points = MFClient.getShared().featureDetect(bitmap, 500);
        if (cropRect != null) {
            // Only the cropped copy is recycled; the bitmap passed in is left to the caller.
            bitmap.recycle();
        }
        FacePoints facePoints = null;

        if (points != null && points.length >= 32) {

            if (cropRect != null) {
                // Shifts coordinates from crop space back to the full bitmap. Even indices are x
                // and get the left offset, and odd indices are y and get the top offset, so (10,
                // 20) with a crop at (50, 30) becomes (60, 50).
                for (int i = 0; i < points.length; i += 2) {
                    points[i] += cropRect.left;
                    points[i + 1] += cropRect.top;
                    Log.d(TAG, String.format(Locale.US, "%d, %d", points[i], points[i + 1]));
                }
            }

            facePoints = getFacePoints(points, bitmapWidth, bitmapHeight);

        }

        return facePoints;
    }

    @Override
    protected FacePoints doInBackground() {
        Bitmap bitmap = mBitmap;
        // Drops the task's reference before detecting, so the task no longer holds the bitmap
        // afterwards.
        mBitmap = null;
        return detect(bitmap);
    }

    @Override
    protected void onPostExecute(FacePoints result) {
        // A cancelled task reports through onCancelled instead. A null result here means fewer
        // than 32 values, or none, came back.
        if (!isCancelled() && delegate != null) {
            delegate.onFacePointsDetected(this, result);
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "Task has been canceled.");

        if (delegate != null) {
            delegate.onFacePointsDetected(this, null);
        }
    }
}
