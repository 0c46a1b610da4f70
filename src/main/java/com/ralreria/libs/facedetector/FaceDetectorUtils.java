package com.ralreria.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.util.Log;

import com.ralreria.libs.utils.AssertUtils;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.math.MFRect;
import com.ralreria.utils.DeviceInfo;

public class FaceDetectorUtils
{
    static final String TAG = FaceDetectorUtils.class.getSimpleName();

    /**
     * Returns an RGB_565 copy of the bitmap, with the width cropped down to a
     * multiple of 4 if needed.
     */
    public static Bitmap getSuitableBitmap(Bitmap bitmap) {

        Bitmap suitable;

        // If width is multiple of 4, we set it to RGB_565 format and all set
        if((bitmap.getWidth() & 3) == 0) {
            suitable = BitmapUtils.copy(bitmap, Bitmap.Config.RGB_565);

        } else {

            // Clearing the low two bits rounds down to a multiple of 4, so 643 becomes 640. A
            // width under 4 gives 0, which the assert rejects.
            int width = bitmap.getWidth() & ~3;
            int height = bitmap.getHeight() & ~3;

            // Do some assertions
            AssertUtils.assertOn(width % 4 == 0, "Width not multiple of 4: " + width);
            AssertUtils.assertOn(width > 0, "Width not > 0: " + width);

            // If width is not multiple of 4, create a new one and copy bitmap
            // into it.
            suitable = BitmapUtils.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(suitable);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
        }

        return suitable;
    }

    /**
     * Face detect, retrying once after garbage collection on out-of-memory.
     *
     * numReallyFound is the number of real faces found.
     * If this is smaller than maxNum, the array is truncated.
     *
     * Returns null if no face is found or the bitmap could not be prepared due to OOM.
     */
    public static FaceDetector.Face[] faceDetect(Bitmap bitmap, int maxNum) {

        // Retry after GC if out-of-memory
        Bitmap suitable = null;

        // At most two attempts. After an OutOfMemoryError a GC is requested before the second try,
        // and the loop stops once a copy exists.
        for(int trial = 0; trial < 2; trial++) {
            if(suitable != null) break;
            try
            {
                suitable = getSuitableBitmap(bitmap);
            } catch(OutOfMemoryError e)
            {
                suitable = null;
                System.gc();
            }
        }

        if(suitable == null)
        {
            Log.e(TAG, "Out of memory detected. " + DeviceInfo.getMemoryClass() + " / " + DeviceInfo.getMaxMemory());
            return null;
        }

        Face faces[] = new Face[maxNum];

        //-----------------------------------
        // Create FaceDetector and detect
        //-----------------------------------
        FaceDetector detector = new FaceDetector(suitable.getWidth(), suitable.getHeight(), maxNum);

        int numReallyFound = detector.findFaces(suitable, faces);
        // Only the temporary copy is recycled.
        suitable.recycle();

        // No faces yields null, never an empty array.
        if (numReallyFound == 0)
            return null;

        // Truncate array for empty slots
        if (maxNum != numReallyFound)
        {
            Face[] truncated = new Face[numReallyFound];
            for (int i = 0; i < numReallyFound; i++)
            {
                truncated[i] = faces[i];
            }
            return truncated;
        }
        else
        {
            return faces;
        }
    }

    /**
     * Detect only the first face
     */
    public static FaceDetector.Face faceDetect(Bitmap bitmap)
    {
        Face[] faces = faceDetect(bitmap, 1);
        // A non-null result holds at least one face.
        return (faces != null) ? faces[0] : null;
    }

    // Find face box

    /**
     * @return face box, or null if no face is found
     */
    public static MFRect findFaceBox(Bitmap bitmap)
    {
        return MFRectFromFaceBox(faceDetect(bitmap));
    }

    /**
     * Extract faces.
     * @return face boxes. null if nothing found or there is an error
     */
    public static MFRect[] findFaceBoxes(Bitmap bitmap, int limit)
    {
        Face[] faces = faceDetect(bitmap, limit);
        if (faces == null || faces.length == 0) return null;

        int numFound = faces.length;
        MFRect[] faceBoxes = new MFRect[numFound];
        for (int i = 0; i < numFound; i++)
        {
            faceBoxes[i] = MFRectFromFaceBox(faces[i]);
        }
        return faceBoxes;
    }

    // Detects up to 64 faces
    public static MFRect[] findAllFaces(Bitmap bitmap)
    {
        Face[] faces = faceDetect(bitmap, 64);
        if (faces == null || faces.length == 0) return null;

        int N = faces.length;
        MFRect[] faceBoxes = new MFRect[N];
        for (int i = 0; i < N; i++)
        {
            faceBoxes[i] = MFRectFromFaceBox(faces[i]);
        }
        return faceBoxes;
    }

    /**
     * Translate the FaceDetector.Face to MFRect.
     * Take the eyesDistance() as span and derive approximate values for face bounding box.
     */
    public static MFRect MFRectFromFaceBox(FaceDetector.Face face)
    {
        if (face == null) return null;

        MFRect faceBox = new MFRect();
        PointF eyesMid = new PointF();
        face.getMidPoint(eyesMid);
        float eyeDistance = face.eyesDistance();

        // Width and Height of face box is proportional to the distance between eyes
        float W = eyeDistance * 1.6f;
        float H = W * 4 / 3;

        // Left and Top are derived from eye's position
        float X = eyesMid.x - W / 2;
        float Y = eyesMid.y - eyeDistance * 0.7f;

        faceBox.x = X;
        faceBox.y = Y;
        faceBox.width = W;
        faceBox.height = H;
        return faceBox;
    }

    // -------------------------------------------------------------------------
    // Debug

    /**
     * Draw a face box to the bitmap.
     * @param bitmap
     * @param fbox
     */
    public static void drawBox(Bitmap bitmap, MFRect fbox)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);

        // Note: this value is to make box transparent for debug pupose
        p.setColor(0x7700FF00);
        canvas.drawRect(fbox.x, fbox.y, fbox.right(), fbox.bottom(), p);
        return;
    }

}
