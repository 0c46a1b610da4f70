/*
 * Stand-in for the face-feature server that libs.net.MFClient posts photos to (the real server
 * can't be had here). It reads only the size of the posted JPEG and answers with the 40
 * comma-separated ints MFClient expects, laid out the way the app already guesses a face offline:
 * the face box of FaceDetectView.guessFaceBox (the middle third of the image), the eyes of
 * ModelData.setDefaultEye, and the mouth of FacePoints.setDefaultOuterLip and setDefaultInnerLip.
 * Plain Java, listening on the loopback address only:
 *     java stubs/com/ralreria/stubs/FaceFeatureServer.java 8085
 */
package com.ralreria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FaceFeatureServer {

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new FaceFeatureServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Face-feature stand-in at http://localhost:" + port + "/featureDetect");
    }

    /**
     * Serves /featureDetect on the loopback address; port 0 takes a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/featureDetect", FaceFeatureServer::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static void answer(HttpExchange exchange) throws IOException {
        int[] size = jpegSize(exchange.getRequestBody().readAllBytes());
        if (size == null || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int value : facePoints(size[0], size[1])) {
            if (text.length() > 0) text.append(',');
            text.append(value);
        }
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Width and height from the JPEG's start-of-frame segment, or null when it has none.
     */
    static int[] jpegSize(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) return null;
        int i = 2;
        while (i + 8 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            if (marker == 0xFF) {                               // fill byte
                i++;
            } else if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {  // no length
                i += 2;
            } else if (marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {  // start of frame
                return new int[]{u16(jpeg, i + 7), u16(jpeg, i + 5)};
            } else {
                i += 2 + u16(jpeg, i + 2);
            }
        }
        return null;
    }

    static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    /**
     * Face box left, top, right, bottom; 4 left-eye x,y pairs; 4 right-eye pairs; 6 outer-mouth
     * pairs; 4 inner-mouth pairs, in the image's pixels.
     */
    static int[] facePoints(int w, int h) {
        // FaceDetectView.guessFaceBox (its w / 3 is an int division)
        float bw = w / 3, bh = h / 3;
        float x = (w - bw) / 2.0f, y = (h - bh) / 2.0f;
        float cx = x + bw / 2;

        float[] p = new float[40];
        p[0] = x;
        p[1] = y;
        p[2] = x + bw;
        p[3] = y + bh;

        // ModelData.setDefaultEye: corners at 40% of the box height
        float eyeY = y + bh * 4.0f / 10;
        eye(p, 4, x + bw / 10, cx - bw / 8, eyeY);
        eye(p, 12, cx + bw / 8, x + bw - bw / 10, eyeY);

        // FacePoints.setDefaultOuterLip: leftmost, top left, top centre, top right, rightmost,
        // bottom right, bottom left
        float mw = bw * 0.4f, mh = bh / 8f;
        float ml = x + (bw - mw) / 2f, mt = y + bh * 0.95f - mh;
        float[] lip = {ml, mt + mh / 2f, ml + mw / 3f, mt, ml + mw / 2f, mt + mh / 6f,
                ml + mw * 0.6666667f, mt, ml + mw, mt + mh / 2f,
                ml + mw * 0.6666667f, mt + mh, ml + mw / 3f, mt + mh};
        // The server sends one bottom point, which MFServerFaceDetect splits in two.
        System.arraycopy(lip, 0, p, 20, 10);
        p[30] = ml + mw / 2f;
        p[31] = mt + mh;

        // FacePoints.setDefaultInnerLip: left, top, right, bottom around the outer lip's centre
        float sumX = 0, sumY = 0;
        for (int i = 0; i < lip.length; i += 2) {
            sumX += lip[i];
            sumY += lip[i + 1];
        }
        float mx = sumX / 7, my = sumY / 7;
        float iw = (lip[8] - lip[0]) * 0.8f, ih = (lip[11] - lip[5]) * 0.5f;
        float[] inner = {mx - iw / 2f, my, mx, my - ih / 2f, mx + iw / 2f, my, mx, my + ih / 2f};
        System.arraycopy(inner, 0, p, 32, 8);

        int[] points = new int[p.length];
        for (int i = 0; i < p.length; i++) points[i] = Math.round(p[i]);
        return points;
    }

    // ModelData.setDefaultEye: corner, upper lid, corner, lower lid; the lids sit 0.3 of the eye's
    // width above and below its middle
    static void eye(float[] p, int at, float left, float right, float y) {
        float mid = (left + right) / 2, lid = (right - left) * 0.3f;
        float[] eye = {left, y, mid, y - lid, right, y, mid, y + lid};
        System.arraycopy(eye, 0, p, at, 8);
    }
}
