package com.ralreria.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.ralreria.libs.facedetector.nativelink.JNIWrapper;
import com.ralreria.libs.utils.AssertUtils;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Tools for dealing with Android camera related stuff.
 */
public class CameraUtils {

    static final String TAG = CameraUtils.class.getSimpleName();

    /**
     * Ids run 0 to 7 as quarter turns times 2 plus 1 for a flip, so even ids never flip. swapSize
     * is true only for 90 and 270, the turns that exchange width and height.
     */
    public enum CameraOrientation {
        ROTATE0_NOFLIP(0, false),
        ROTATE0_FLIP(1, false),
        ROTATE90_NOFLIP(2, true),
        ROTATE90_FLIP(3, true),
        ROTATE180_NOFLIP(4, false),
        ROTATE180_FLIP(5, false),
        ROTATE270_NOFLIP(6, true),
        ROTATE270_FLIP(7, true),
        ;

        private final int mId;
        private final boolean mSwapSize;

        CameraOrientation(int id, boolean swap) {
            mId = id;
            mSwapSize = swap;
        }

        public int getId() {
            return mId;
        }

        public boolean swapSize() {
            return mSwapSize;
        }
    }

    /**
     * Convert a byte array in YUV format of size width * height into an Android Bitmap.
     *
     * If dstBitmap is specified, convert to this bitmap. Otherwise create.
     *
     * cameraCfg specify the orientation (rotation / flip) need to apply to native onject,
     * and whether the bitmap size should be rotated from camera size i.e. swap width and height.
     * isGray specify if gray bitmap is required, otherwise RGB.
     */
    public static Bitmap convertCameraPreviewToBitmap(Bitmap dstBitmap, byte[] data, int width, int height, CameraOrientation cameraCfg, boolean isGray) {
        // The bitmap takes the rotated size. A 640x480 preview with ROTATE90 gives 480x640.
        int bitmapWidth = width;
        int bitmapHeight = height;

        if (cameraCfg.swapSize()) {
            bitmapWidth = height;
            bitmapHeight = width;
        }

        if (dstBitmap == null) {
            if (isGray) {
                dstBitmap = BitmapUtils.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
            } else {
                dstBitmap = BitmapUtils.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            }
        }

        // Assertions
        if(dstBitmap.getWidth() != bitmapWidth || dstBitmap.getHeight() != bitmapHeight) {
            // These checks run before the native call, so a reused bitmap of the wrong size or
            // config fails here and is not passed down.
            throw new RuntimeException("Bad bitmap size " + dstBitmap.getWidth() + " x " + dstBitmap.getHeight() + " shoudl be " + bitmapWidth + " x " + bitmapHeight);
        }
        if(isGray && dstBitmap.getConfig() != Bitmap.Config.ALPHA_8) {
            throw new RuntimeException("Bad bitmap config. It should be ALPHA_8 for gray");
        }
        if(!isGray && dstBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RuntimeException("Bad bitmap config. It should be ARGB_8888 for rgb");
        }
        // End

        // Rotate at native object.
        if (isGray) {
            // The native call gets the camera's own width and height, not the swapped bitmap size,
            // plus the orientation id to apply.
            JNIWrapper.jniYUV2GrayWithOpenCV(dstBitmap, data, width, height, cameraCfg.getId());
        } else {
            JNIWrapper.jniYUV2ARGBWithOpenCV(dstBitmap, data, width, height, cameraCfg.getId());
        }

        return dstBitmap;
    }

    /**
     * Flip and/or rotate the source bitmap.
     * Supports all possible 8 cases.
     */
    public static Bitmap getRotatedBitmap(Bitmap srcBitmap, Bitmap dstBitmap, CameraOrientation cameraCfg, boolean isCameraToDisplay) {
        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();

        if (cameraCfg.swapSize()) {
            bitmapWidth = srcBitmap.getHeight();
            bitmapHeight = srcBitmap.getWidth();
        }

        if (dstBitmap == null) {
            // A supplied dstBitmap is used as given. Only a created one is sized from the
            // orientation.
            dstBitmap = BitmapUtils.createBitmap(bitmapWidth, bitmapHeight, srcBitmap.getConfig());
        }

        Log.d(TAG, "rotate " + bitmapWidth + " " + bitmapHeight + " " + dstBitmap.getConfig());

        Matrix matrix;
        if (isCameraToDisplay) {
            // The source centre is passed in, so the swapped translate-back centres the image in
            // the rotated destination.
            matrix = getCameraToDisplayTransformMatrix(cameraCfg, srcBitmap.getWidth() / 2.0f, srcBitmap.getHeight() / 2.0f);
        } else {
            matrix = getDisplayToCameraTransformMatrix(cameraCfg, srcBitmap.getWidth() / 2.0f, srcBitmap.getHeight() / 2.0f);
        }

        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Clearing first removes any earlier contents of a reused destination.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(srcBitmap, matrix, null);

        return dstBitmap;
    }

    // Convert NV21 data to a Bitmap by way of JPEG compression
    public static Bitmap YUV2BitmapWithJpegCompression(byte[] data, int width, int height) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        // JPEG quality 50 makes the result lossy. decodeByteArray returns null if the bytes cannot
        // be decoded.
        yuv.compressToJpeg(new Rect(0, 0, width, height), 50, baos);
        byte[] temp = baos.toByteArray();
        Bitmap previewBmp = BitmapFactory.decodeByteArray(temp, 0, temp.length);
        return previewBmp;
    }

    /**
     * Get optimal preview size depending on display size and camera orientation.
     */
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters params, CameraOrientation cameraCfg) {

        int w, h;

        // For 90 and 270 orientations the screen size is swapped, so it is compared in
        // camera-frame orientation.
        if (cameraCfg.swapSize()) {
            w = DeviceInfo.getScreenHeight();
            h = DeviceInfo.getScreenWidth();
        } else {
            w = DeviceInfo.getScreenWidth();
            h = DeviceInfo.getScreenHeight();
        }

        //avoid 0
        w = Math.max(1, w);
        h = Math.max(1, h);

        double targetRatio = (double) w / h;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Score each size by aspect ratio and size difference to the screen
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double aspectDiff = Math.abs(ratio - targetRatio) / targetRatio;
            // Score is relative aspect error plus relative width and height error. For a 1080x1920
            // target, 720x1280 scores 0 + 0.333 + 0.333 = 0.667.
            double diff = aspectDiff + Math.abs((double)(size.width - w) / w) + Math.abs((double)(size.height - h) / h);

            boolean canUse = size.width % 4 == 0 && size.height % 4 == 0;

            // Using <= lets a later size win a tie. An empty list returns null.
            if (canUse && diff <= minDiff) {
                minDiff = diff;
                optimalSize = size;
            }
        }

        return optimalSize;
    }

    /**
     * Returns a transformation matrix from camera coordinate system to display coordinate system.
     *
     * @param cameraCfg camera orientation
     * @param cx center X (origin) of camera coordinate system
     * @param cy center Y (origin) of camera coordinate system
     *
     * Note:
     *
     * Display coordinate system is the one we observed, with origin at the center of the
     * display/camera image window.
     *
     * Camera coordinate system is the one of raw camera image captured for least processing.
     * Camera image has its own origin e.g. top left for Android.
     */
    public static Matrix getCameraToDisplayTransformMatrix(CameraOrientation cameraCfg, float cx, float cy) {
        // Matrix post calls apply in call order: move the centre to the origin, rotate, mirror x,
        // then move back. Because the mirror comes after the rotation, it acts on the display x
        // axis.
        boolean swapCoord = false;

        Matrix transMat = new Matrix();
        transMat.postTranslate(-cx, -cy);

        // Rotate first, flip later.
        switch (cameraCfg) {
            case ROTATE0_NOFLIP:
                break;
            case ROTATE0_FLIP:
                transMat.postScale(-1, 1);
                break;
            case ROTATE90_NOFLIP:
                transMat.postRotate(90.0f);
                swapCoord = true;
                break;
            case ROTATE90_FLIP:
                transMat.postRotate(90.0f);
                transMat.postScale(-1, 1);
                swapCoord = true;
                break;
            case ROTATE180_NOFLIP:
                transMat.postRotate(180.0f);
                break;
            case ROTATE180_FLIP:
                transMat.postRotate(180.0f);
                transMat.postScale(-1, 1);
                break;
            case ROTATE270_NOFLIP:
                transMat.postRotate(-90.0f);
                swapCoord = true;
                break;
            case ROTATE270_FLIP:
                transMat.postRotate(-90.0f);
                transMat.postScale(-1, 1);
                swapCoord = true;
                break;
        }

        // The swapped cases move back by (cy, cx), the centre of the swapped output. For 640x480,
        // cx=320, cy=240, ROTATE90_NOFLIP: (0,0) becomes (-320,-240), rotates to (240,-320), then
        // lands at (480,0), the top-right of a 480x640 image.
        if (swapCoord) {
            transMat.postTranslate(cy, cx);   // Note swap
        } else {
            transMat.postTranslate(cx, cy);
        }

        return transMat;
    }

    /**
     * Returns a transformation matrix from display coordinate system to camera coordinate system.
     *
     * @param cameraCfg camera orientation
     * @param cx center X (origin) of display coordinate system
     * @param cy center Y (origin) of display coordinate system
     *
     * Note:
     *
     * Display coordinate system is the one we observed, with origin at the center of the
     * display/camera image window.
     *
     * Camera coordinate system is the one of raw camera image captured for least processing.
     * Camera image has its own origin e.g. top left for Android.
     */
    public static Matrix getDisplayToCameraTransformMatrix(CameraOrientation cameraCfg, float cx, float cy) {
        // This is the inverse of getCameraToDisplayTransformMatrix. The mirror is undone before
        // the opposite rotation, and cx, cy are the display centre. For swapped cases, the final
        // (cy, cx) is the camera centre.
        boolean swapCoord = false;

        Matrix transMat = new Matrix();
        transMat.postTranslate(-cx, -cy);

        // Flip first, rotate later. Easy to deal with :)
        switch (cameraCfg) {
            case ROTATE0_NOFLIP:
                break;
            case ROTATE0_FLIP:
                transMat.postScale(-1, 1);
                break;
            case ROTATE90_NOFLIP:
                transMat.postRotate(-90.0f);
                swapCoord = true;
                break;
            case ROTATE90_FLIP:
                transMat.postScale(-1, 1);
                transMat.postRotate(-90.0f);
                swapCoord = true;
                break;
            case ROTATE180_NOFLIP:
                transMat.postRotate(180.0f);
                break;
            case ROTATE180_FLIP:
                transMat.postScale(-1, 1);
                transMat.postRotate(180.0f);
                break;
            case ROTATE270_NOFLIP:
                transMat.postRotate(90.0f);
                swapCoord = true;
                break;
            case ROTATE270_FLIP:
                transMat.postScale(-1, 1);
                transMat.postRotate(90.0f);
                swapCoord = true;
                break;
        }

        if (swapCoord) {
            transMat.postTranslate(cy, cx);   // Note swap
        } else {
            transMat.postTranslate(cx, cy);
        }

        return transMat;
    }

    /**
     *
     * Transform points from camera coordinate system to display coordinate system according to
     * camera orientation
     *
     * @param srcPoints source points
     * @param dstPoints transformed points
     * @param cameraCfg camera orientation
     * @param cx center X (origin) of camera coordinate system
     * @param cy center Y (origin) of camera coordinate system
     */
    public static void mapPointsFromCameraToDisplay(float[] srcPoints, float[] dstPoints, CameraOrientation cameraCfg, float cx, float cy) {
        Matrix transMat = getCameraToDisplayTransformMatrix(cameraCfg, cx, cy);
        // Arrays hold interleaved x,y pairs.
        transMat.mapPoints(dstPoints, srcPoints);
    }

    /**
     *
     * Transform points from display coordinate system to camera coordinate system according to
     * camera orientation
     *
     * @param srcPoints source points
     * @param dstPoints transformed points
     * @param cameraCfg camera orientation
     * @param cx center X (origin) of display coordinate system
     * @param cy center Y (origin) of display coordinate system
     */
    public static void mapPointsFromDisplayToCamera(float[] srcPoints, float[] dstPoints, CameraOrientation cameraCfg, float cx, float cy) {
        Matrix transMat = getDisplayToCameraTransformMatrix(cameraCfg, cx, cy);
        transMat.mapPoints(dstPoints, srcPoints);
    }

    /**
     * Transform facial points from and to display coordinate system, according to camera orientation
     *
     * If isFromCamera == true, transform from camera to display.
     * If isFromCamera == false, transform from display to camera.
     *
     * The first four transformed values are rearranged into top left and bottom right
     * coordinates of a rectangle.
     */
    public static void mapFacePoints(float[] srcPoints, float[] dstPoints, CameraOrientation cameraCfg, float cx, float cy, boolean isFromCamera) {
        // 40 floats are 20 interleaved x,y pairs. Only the first four values are later reordered
        // as a rectangle. The rest stay as mapped.
        AssertUtils.assertOn(srcPoints.length == 40 && dstPoints.length == 40, "Face points data are assumed to be array of 40 elements.");

        if(isFromCamera) {
            mapPointsFromCameraToDisplay(srcPoints, dstPoints, cameraCfg, cx, cy);
        } else {
            mapPointsFromDisplayToCamera(srcPoints, dstPoints, cameraCfg, cx, cy);
        }

        // Transformed points must be rearranged into top-left and bottom-right arrangement
        rearrangeRectCoordinates(dstPoints);
    }

    /**
     * Transform face coordinates to and from display coordinate system, according to camera orientation.
     *
     * If isFromCamera == true, transform from camera to display.
     * If isFromCamera == false, transform from display to camera.
     *
     * Input coordinates must be in format <x1,y1,x2,y2>, which define top-left
     * and bottom-right of a rectangle.
     *
     * Output coordinates will be in same format.
     *
     */
    public static void mapFaceCoordinates(float[] srcCoords, float[] dstCoords, CameraOrientation cameraCfg, float cx, float cy, boolean isFromCamera) {
        AssertUtils.assertOn(srcCoords.length == 4 && dstCoords.length == 4, "Face coordinates are assumed to be array of 4 elements.");

        if(isFromCamera) {
            mapPointsFromCameraToDisplay(srcCoords, dstCoords, cameraCfg, cx, cy);
        } else {
            mapPointsFromDisplayToCamera(srcCoords, dstCoords, cameraCfg, cx, cy);
        }

        // Transformed points must be rearranged into top-left and bottom-right pairs
        rearrangeRectCoordinates(dstCoords);
    }

    // Rect coordinates must be in format: x1, y1, x2, y2, where top-left and bottom right
    // must be as they are defined in Android Rect definition i.e. x1 < x2, y1 < y2

    /**
     * Mapping left and right, top and bottom coordinates correctly due to swapping after rotation
     */
    public static void rearrangeRectCoordinates(float[] coords) {
        // Only the first four entries are touched. (100, 50, 20, 80) becomes (20, 50, 100, 80).
        AssertUtils.assertOn(coords.length >= 4, "Rect coordinates must contain at least 4 elements.");

        float x1 = Math.min(coords[0], coords[2]);
        float y1 = Math.min(coords[1], coords[3]);
        float x2 = Math.max(coords[0], coords[2]);
        float y2 = Math.max(coords[1], coords[3]);
        coords[0] = x1;
        coords[1] = y1;
        coords[2] = x2;
        coords[3] = y2;
    }

}
