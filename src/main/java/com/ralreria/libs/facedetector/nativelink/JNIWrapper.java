package com.ralreria.libs.facedetector.nativelink;

import android.graphics.Bitmap;

import com.ralreria.libs.nativelink.JNIHelper;

public class JNIWrapper {

    /**
     * Does nothing itself. Calling it only triggers class initialization, which loads the library
     * and registers natives once.
     */
    public static void load() {
    }

    static {
        // The library must be loaded before registerNatives, or the native call throws
        // UnsatisfiedLinkError.
        JNIHelper.smartLoadLibrary("mffacedetector");
        registerNatives();
    }

    static public native void registerNatives();

    /* face detection */
    public native static float[] jniFaceDetectionWithOpenCV(byte[] yuv, int width, int height, int pointsToDetect);

    public native static int[] jniFaceDetect(Bitmap bitmap, float scale, float offsetx, float offset, float eyewidth);

    /**
     * Converts a YUV format bitmap to a RGB_565 format bitmap manually.
     * Only work FRONT-facing camera whose preview size is exactly same to height and width.
     *
     * @param outBitmap The bitmap to set converted ARGB codes into.
     * @param yuv       YUV data.
     * @param width     The width of yuv data.
     * @param height    The height of yuv data.
     * @param flip      Whether flip the final bitmap horizontally.
     */
    public native static void jniYUV2ARGB(Bitmap outBitmap, byte[] yuv, int width, int height, int flip);

    /**
     * Converts a YUV format bitmap to a RGB_565 format bitmap manually.
     * Only work FRONT-facing camera whose preview size is exactly same to height and width.
     *
     * @param outBitmap The bitmap to set converted ARGB codes into.
     * @param yuv       YUV data.
     * @param width     The width of yuv data.
     * @param height    The height of yuv data.
     * @param flip      Whether flip the final bitmap horizontally.
     */
    public native static void jniYUV2ARGBWithOpenCV(Bitmap outBitmap, byte[] yuv, int width, int height, int flip);

    /**
     * Converts a YUV format bitmap to a gray image manually.
     * Use Y channel of YUV NV21 format only.
     *
     * @param outBitmap The bitmap to set converted ARGB codes into.
     * @param yuv       YUV data.
     * @param width     The width of yuv data.
     * @param height    The height of yuv data.
     * @param flip      Whether flip the final bitmap horizontally.
     */
    public native static void jniYUV2GrayWithOpenCV(Bitmap outBitmap, byte[] yuv, int width, int height, int flip);

    /**
     * Converts a YUV format bitmap to a RGB_565 format bitmap manually by GPU.
     * Only work FRONT-facing camera whose preview size is exactly same to height and width.
     *
     * @param outBitmap The bitmap to set converted ARGB codes into.
     * @param yuv       YUV data.
     * @param width     The width of yuv data.
     * @param height    The height of yuv data.
     */
    public native static void jniYUV2ARGBWithGpuImplementation(Bitmap outBitmap, byte[] yuv, int width, int height);

    /**
     * Shows on the screen a blank image.
     */
    public native static void jniTestFunction();

    public native static void jniResetPointsPartially(Bitmap whiteBitmap, Bitmap src, float[] dst, int cA, float cB, float halfW, double half);

    public native static void jniResetPointsPartiallyDCC(Bitmap whiteBitmap, Bitmap src, float[] dst, int cA, float cB, float halfW, double half, double correlation);

    public native static void jniResetPointsFully(Bitmap srct, Bitmap srcp, Bitmap dstc, Bitmap dst, Bitmap whiteB, float[] P0, float[] points, float[] status, float[] cA, float cB, double half);

    public native static float jniOpticalFlow(Bitmap srct, Bitmap srcp, float[] P0, float[] points, float[] status);

    public native static double jniGetDeformableCorrelation(Bitmap srct, Bitmap srcp, int[] P0, int[] points);

    public native static double jniFaceTrack(Bitmap srct, Bitmap srcp, int[] P0, int[] points, int[] status);

    /**
     * Gets the average value of R, G and B individually.
     *
     * @param src    Source image.
     * @param values A array with at least 3 elements in order of RGB.
     */
    public native static void jniGetRGBAverage(Bitmap src, int[] values);
}
