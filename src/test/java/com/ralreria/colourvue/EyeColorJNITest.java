/*
 * Checks the native brightness and contrast filter on a three-pixel row. The expected values keep
 * alpha as it was. Each colour channel moves to c + brightness × 255, or to (c − 127.5) × contrast
 * + 127.5, rounded half up and clamped to 0..255.
 */
package com.ralreria.colourvue;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeColorJNITest {

    /**
     * Alpha 255, 128 and 0, so every check also shows alpha passing through untouched.
     */
    private static final int[] SRC = {
            Color.argb(255, 0, 64, 255), Color.argb(128, 100, 128, 200), Color.argb(0, 10, 20, 30)};

    /**
     * Builds the source fresh on each call, so one adjustment never feeds the next.
     */
    private static int[] adjust(float brightness, float contrast) {
        Bitmap src = Bitmap.createBitmap(SRC, 3, 1, Bitmap.Config.ARGB_8888);
        Bitmap dst = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        dst.eraseColor(Color.RED); // whatever dst held before is rebuilt, not stacked on
        EyeColorJNI.jniAdjustBrightnessAndContrast(src, dst, brightness, contrast);
        int[] out = new int[3];
        dst.getPixels(out, 0, 3, 0, 0, 3, 1);
        return out;
    }

    private static void assertPixel(int expected, int actual) {
        assertEquals(Integer.toHexString(expected), Integer.toHexString(actual));
    }

    @Test
    public void neutralCopiesExactlyAndEndsClampKeepingAlpha() {
        int[] neutral = adjust(0f, 1f);
        for (int i = 0; i < SRC.length; i++) assertPixel(SRC[i], neutral[i]);

        int[] bright = adjust(0.5f, 1f); // +127.5 each, clamped at 255
        // Green 64 + 127.5 = 191.5 rounds up to 192.
        assertPixel(Color.argb(255, 128, 192, 255), bright[0]);
        assertPixel(Color.argb(128, 228, 255, 255), bright[1]);

        int[] dark = adjust(-0.5f, 1f); // -127.5 each, clamped at 0
        assertPixel(Color.argb(255, 0, 0, 128), dark[0]);
        assertPixel(Color.argb(128, 0, 1, 73), dark[1]);

        int[] flat = adjust(0f, 0.5f); // halfway to mid grey
        // Green (64 − 127.5) × 0.5 + 127.5 = 95.75 rounds to 96. The transparent pixel's channels
        // move too: red 10 goes to 68.75, then to 69.
        assertPixel(Color.argb(255, 64, 96, 191), flat[0]);
        assertPixel(Color.argb(0, 69, 74, 79), flat[2]);

        int[] steep = adjust(0f, 1.5f); // away from mid grey, clamped both ways
        // Green (64 − 127.5) × 1.5 + 127.5 = 32.25 gives 32. Blue reaches 318.75 and clamps to
        // 255.
        assertPixel(Color.argb(255, 0, 32, 255), steep[0]);
        assertPixel(Color.argb(128, 86, 128, 236), steep[1]);
    }
}
