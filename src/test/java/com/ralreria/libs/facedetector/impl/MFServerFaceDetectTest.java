/*
 * Runs a local feature-detection HTTP server on a free port and points MFClient at it through the
 * shared preference holding the server URL. It then checks that MFServerFaceDetect maps the points
 * found for a crop back into the full photo's coordinates. The server is stopped after each test.
 */
package com.ralreria.libs.facedetector.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralreria.libs.facedetector.FacePoints;
import com.ralreria.libs.net.MFClient;
import com.ralreria.stubs.FaceFeatureServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MFServerFaceDetectTest {

    private final FaceFeatureServer server = new FaceFeatureServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void returnsFacePointsOffsetByTheCrop() throws Exception {
        // Port 0 lets the system choose a free port; start returns the port actually bound, and
        // that port goes into the URL.
        int port = server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(MFClient.PREFS, Context.MODE_PRIVATE)
                .edit().putString(MFClient.KEY_SERVER_URL, "http://127.0.0.1:" + port + "/featureDetect")
                .commit();
        Bitmap photo = Bitmap.createBitmap(400, 360, Bitmap.Config.ARGB_8888);
        // The crop is 300 by 300, starts at (60, 40) and lies wholly inside the 400 by 360 photo.
        Rect crop = new Rect(60, 40, 360, 340);

        FacePoints points = new MFServerFaceDetect(photo, crop).detect(photo);

        // The stand-in puts a 300 x 300 crop's face box at (100, 100, 200, 200) and the left eye's
        // outer corner at (110, 140).
        assertEquals(new Rect(160, 140, 260, 240), points.getFaceBoxDetected());
        // Every point is moved by the crop's top-left (60, 40): the box's left 100 becomes 160 and
        // its top becomes 140, and the outer eye corner (110, 140) becomes (170, 180).
        assertEquals(170f, points.getLeftEye()[0].x, 0f);
        assertEquals(180f, points.getLeftEye()[0].y, 0f);
    }
}
