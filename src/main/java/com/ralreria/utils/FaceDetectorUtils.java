/*
 * Runs android.media.FaceDetector on any bitmap and turns the faces it finds into MFRect boxes.
 * getSuitableBitmap first makes an RGB_565 bitmap with a width that is a multiple of 4. faceDetect
 * tries that conversion up to twice when memory runs out, runs detection, recycles the converted
 * bitmap and trims the result to the faces found. The findFace* methods then map each Face to a
 * box through MFRectFromFaceBox. A null result means no face was found or memory ran out; these
 * methods never return an empty array.
 */
package com.ralreria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.util.Log;

import com.ralreria.libs.utils.AssertUtils;
import com.ralreria.math.MFRect;

public class FaceDetectorUtils
{
    private static final String TAG = "FaceDetectorUtils";

    public static Bitmap getSuitableBitmap(final Bitmap bmp) {
        Bitmap bmp565;
        // Width & 3 is zero only for multiples of 4; such bitmaps are just copied into a mutable
        // RGB_565 bitmap.
        if ((bmp.getWidth() & 3) == 0) {
            bmp565 = BitmapUtils.copy(bmp, Bitmap.Config.RGB_565, true);
        }
        else {
            // Clearing the low two bits rounds down to a multiple of 4, e.g. 1023 becomes 1020;
            // drawing at the origin onto the narrower bitmap drops the rightmost columns.
            int cropWidth = bmp.getWidth() & ~3;
            int cropHeight = bmp.getHeight() & ~3;
            AssertUtils.assertOn(cropWidth % 4 == 0, "Width not multiple of 4: " + cropWidth);
            AssertUtils.assertOn(cropWidth > 0, "Width not > 0: " + cropWidth);
            bmp565 = BitmapUtils.createBitmap(cropWidth, bmp.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp565);
            canvas.drawBitmap(bmp, 0, 0, null);
        }
        return bmp565;
    }

	public static Face[] faceDetect(Bitmap bmp, int max) {
	    Bitmap bmp565 = null;
        // At most two attempts are made, with a garbage collection after a failure; the loop ends
        // as soon as one attempt returns a bitmap.
        for (int i = 0; i < 2 && bmp565 == null; i++) {
            try {
                bmp565 = getSuitableBitmap(bmp);    
            }
            catch (OutOfMemoryError e) {
                bmp565 = null;
                System.gc();
            }
        }

        Face[] faces = null;

        if (bmp565 == null) {
            // Logs the heap class and the maximum heap, both in MB, to help explain the failure.
            Log.e(TAG, "Out of memory detected. " + DeviceInfo.getMemoryClass() + " / " + DeviceInfo.getMaxMemory());
        }
        else {
            faces = new FaceDetector.Face[max];
			// The detector fills the array from index 0 and reports how many entries it wrote,
			// never more than max.
			int found_faces = new FaceDetector(bmp565.getWidth(), bmp565.getHeight(), max).findFaces(bmp565, faces);
			bmp565.recycle();
			// No faces gives null; otherwise the array is cut to the number found, e.g. max 64
			// with 3 faces gives a length-3 array.
			if (found_faces == 0)
				faces = null;
			else if (max != found_faces) {
				// Cut array off
				Face[] faces2 = new FaceDetector.Face[found_faces];
				for (int i = 0; i < found_faces; i++) {
					faces2[i] = faces[i];
				}
				faces = faces2;
			}
        }

		return faces;
	}

	/**
	 * Face detection that can handle other image sizes
	 */
    public static Face faceDetect(Bitmap bmp) {
		Face[] faces = faceDetect(bmp, 1);
		// A non-null result always has at least one element, so faces[0] exists.
		return faces != null ? faces[0] : null;
    }

    public static MFRect findFaceBox(Bitmap bmp) {
        return MFRectFromFaceBox(faceDetect(bmp));
    }

	public static MFRect[] findFaceBoxes(Bitmap bmp, int max) {
		Face[] faces = faceDetect(bmp, max);
		MFRect[] faceboxes = null;
		// Stays null when no faces are found; otherwise it has one box per face, in the order the
		// detector reported them.
		if (faces != null && faces.length != 0) {
			int num_found = faces.length;
			faceboxes = new MFRect[num_found];
			for (int i = 0; i < num_found; i++) {
				faceboxes[i] = MFRectFromFaceBox(faces[i]);
			}
		}
		return faceboxes;
	}

	public static MFRect[] findAllFaces(Bitmap bmp) {
		// Detection is capped at 64 faces.
		int max = 64;
		Face[] faces = faceDetect(bmp, max);
		MFRect[]faceboxes = null;
		if (faces != null && faces.length != 0) {
			int N = faces.length;
			faceboxes = new MFRect[N];
			for (int i = 0; i < N; i++) {
				faceboxes[i] = MFRectFromFaceBox(faces[i]);
			}
		}
		return faceboxes;
	}

    // TODO Make MFRect a static method of FaceBox
    /** Be sure to MFRect.makeWholeNumbers() */
    public static MFRect MFRectFromFaceBox(Face f) {
        if (f == null) {
            return null;
        }

        MFRect facebox = new MFRect();

        PointF eyesMP = new PointF();
        f.getMidPoint(eyesMP);
        float eyesDis = f.eyesDistance();

        // The box is 1.6 eye-distances wide and 4:3 tall, centred on the eye midpoint, with its
        // top 0.7 eye-distances above the eyes; eyes 50 px apart at (200,150) give x 160, y 115,
        // width 80, height about 106.7.
        facebox.width = eyesDis * 1.6f;
        facebox.height = facebox.width * 4 / 3;
        facebox.x = eyesMP.x - facebox.width / 2.f;
        facebox.y = eyesMP.y - eyesDis * 0.7f;

        return facebox;
    }

    public static void drawBox(Bitmap bmp, MFRect fbox) {
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float)2);
        // 0x77 alpha draws a partly transparent green 2 px outline; the bitmap must be mutable for
        // a Canvas to draw on it.
        paint.setColor(0x7700FF00);

        canvas.drawRect(fbox.x, fbox.y, fbox.right(), fbox.bottom(), paint);
    }

}
