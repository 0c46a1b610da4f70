package com.ralreria.colourvue;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The photo adjustments behind the Adjust sliders. No native library exists here, so this is plain
 * Java under the same name and signature.
 */
public class EyeColorJNI {

    /**
     * Rebuilds every pixel of dst (same size as src, mutable) from src, so adjustments never stack.
     * Each RGB channel v in [0, 1] becomes clamp((v - 0.5) * contrast + 0.5 + brightness); alpha is
     * kept. Brightness 0 with contrast 1 copies src exactly.
     */
    public static void jniAdjustBrightnessAndContrast(Bitmap src, Bitmap dst, float brightness, float contrast) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p),
                    adjust(Color.red(p), brightness, contrast),
                    adjust(Color.green(p), brightness, contrast),
                    adjust(Color.blue(p), brightness, contrast));
        }
        dst.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int adjust(int channel, float brightness, float contrast) {
        float v = (channel / 255f - 0.5f) * contrast + 0.5f + brightness;
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
    }
}
