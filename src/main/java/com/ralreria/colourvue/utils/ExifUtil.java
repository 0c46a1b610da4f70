package com.ralreria.colourvue.utils;

import android.graphics.Bitmap;

import com.ralreria.libs.utils.BitmapUtils;

public class ExifUtil {

    /**
     * The bitmap turned upright by the file's EXIF orientation.
     */
    public static Bitmap rotateBitmap(String path, Bitmap bmp) {
        return BitmapUtils.rotateBitmap(bmp, path);
    }
}
