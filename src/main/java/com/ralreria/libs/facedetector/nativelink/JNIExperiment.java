/*
 * Loads the native library by calling JNIWrapper, which runs that class's initialization, and then
 * registers this class's own native methods.
 */
package com.ralreria.libs.facedetector.nativelink;

public class JNIExperiment {
    static {
        JNIWrapper.load();
        registerNatives();
    }

    static public native void registerNatives();

    public native static void jniHelloWorld();

    public native static float[] jniFaceDetectionWithOpenCVIncludingEyesAndMouth(byte[] yuv, int examplePtr, int version, int pointsNum);
}
