package com.ralreria.libs.net;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralreria.utils.AppKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the face-feature server. The server takes a JPEG in the body of a POST and answers
 * with 40 comma-separated ints in that image's pixels: face box left, top, right, bottom; 4
 * left-eye x,y pairs; 4 right-eye pairs; 6 outer-mouth pairs; 4 inner-mouth pairs.
 * Its address is the setting KEY_SERVER_URL in the PREFS preferences.
 */
public class MFClient {

    public static final String PREFS = "MFClient";
    public static final String KEY_SERVER_URL = "server_url";
    static final String DEFAULT_SERVER_URL = "http://localhost:8085/featureDetect";
    static final int NUM_VALUES = 40;
    static final int TIMEOUT_MS = 10000;

    private static MFClient sShared;

    public static synchronized MFClient getShared() {
        if (sShared == null) sShared = new MFClient();
        return sShared;
    }

    String getServerUrl() {
        return AppKeys.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * Sends the bitmap, scaled so its longer side is at most maxSide, and returns the points in
     * the given bitmap's pixels, or null when the request fails.
     */
    public int[] featureDetect(Bitmap bitmap, int maxSide) {
        float scale = Math.min(1f, maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap sent = scale < 1f ? Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true) : bitmap;

        HttpURLConnection connection = null;
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            sent.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

            connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream out = connection.getOutputStream()) {
                jpeg.writeTo(out);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            String[] fields = new String(body.toByteArray(), StandardCharsets.UTF_8).trim().split("\\s*,\\s*");
            if (fields.length != NUM_VALUES) return null;

            int[] points = new int[NUM_VALUES];
            for (int i = 0; i < NUM_VALUES; i++) {
                points[i] = Math.round(Integer.parseInt(fields[i]) / scale);
            }
            return points;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
            if (sent != bitmap) sent.recycle();
        }
    }
}
