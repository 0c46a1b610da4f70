/*
 * Stand-in for Google Play services' vision Face type (play-services-vision is not served here).
 * The app only names the type, in FaceDetectView.drawFaceAnnotations; nothing creates one.
 */
package com.google.android.gms.vision.face;

public class Face {
}
