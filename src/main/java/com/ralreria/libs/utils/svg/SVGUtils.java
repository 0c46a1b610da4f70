/*
 * Front end for SVG loading: decode and decodeSize forward to CaveRock, the easy variants turn an
 * IOException into a null result, and easyDecodeAsBitmap rasterises a decoded drawable into a new
 * width-by-height bitmap, returning null for non-positive sizes, failed decoding or running out of
 * memory.
 */
package com.ralreria.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.math.Vector2D;

import java.io.IOException;

public class SVGUtils {

	static final String TAG = SVGUtils.class.getSimpleName();

	public static Drawable decode(String loc) throws IOException {
		return CaveRock.decode(loc);
	}

	public static Vector2D decodeSize(String loc) throws IOException {
		return CaveRock.decodeSize(loc);
	}

	// convinience functions
	public static Drawable easyDecode(String loc) {
		Drawable res = null;
		try {
			res = decode(loc);
		} catch (IOException e) {
		}
		return res;
	}

	public static Vector2D easyDecodeSize(String loc) {
		Vector2D res = null;
		try {
			res = decodeSize(loc);
		} catch (IOException e) {
		}
		return res;
	}

	public static Bitmap easyDecodeAsBitmap(String loc, int width, int height,
			Bitmap.Config config) {
		if (width <= 0) {
			Log.w(TAG, "width must be greater than zero");
			return null;
		} else if (height <= 0) {
			Log.w(TAG, "height must be greater than zero");
			return null;
		}

		Drawable d = easyDecode(loc);

		if (d == null) {
			return null;
		}

		Bitmap b;
		try {
			b = BitmapUtils.createBitmap(width, height, config);
			Canvas canvas = new Canvas(b);
			// Bounds must be set before draw, because CaverockDrawable skips drawing when its
			// bounds are empty and renders into whatever bounds it finds.
			d.setBounds(0, 0, width, height);
			d.draw(canvas);
		} catch (OutOfMemoryError oom) {
			Log.w(TAG, "Out of memory detected");
			b = null;
		}

		return b;
	}

}
