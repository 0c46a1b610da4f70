/*
 * Wraps parsed AndroidSVG documents as Android drawables. decode reads a location through
 * ReopenableStream, normalises the document with fixViewBox so it scales to any target rect, and
 * wraps it in CaverockDrawable. That drawable renders vectors straight onto the canvas while its
 * paint is opaque and unfiltered, and otherwise draws a cached bitmap that is re-rendered whenever
 * its bounds change size. decodeSize only parses the document and reports its declared size.
 */
package com.ralreria.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.ralreria.libs.utils.ReopenableStream;
import com.ralreria.math.Vector2D;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOExceptionWithCause;

public class CaveRock {
	public static class CaverockDrawable extends Drawable {

		private static final String TAG = "CaverockDrawable";
		SVG svg;
		RectF rect = new RectF();
		Bitmap bitmap;
		boolean bitmapAccel = false;
		Paint paint = new Paint();
		Canvas mCanvas;
		boolean forceBitmap = false;

		public CaverockDrawable(SVG svg) {
			this.svg = svg;
		}

		/**
		 * Returns bmp unchanged when it already has the requested size, a new blank ARGB_8888
		 * bitmap when it does not, and null for non-positive sizes; the old bitmap is left for the
		 * caller to recycle.
		 */
		public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
			if (bmp == null
					|| (bmp.getWidth() != width || bmp.getHeight() != height)) {// resize
																				// needed
				if (width <= 0 || height <= 0)
					return null;
				return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return bmp;
		}

		void destroyBitmap() {
			if (this.bitmap != null)
				bitmap.recycle();
			bitmap = null;
			mCanvas = null;
		}

		public void updateBitmap() {
			// Renders into the bitmap's pixel extent, so a 100x50 bitmap gets the rect
			// (0,0)-(100,50).
			svg.renderToCanvas(mCanvas, new RectF(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
		}

		/**
		 * Bounds are only read here, since onBoundsChange does nothing, so each draw first syncs
		 * the rect and the bitmap cache to the current bounds.
		 */
		@Override
		public void draw(Canvas canvas) {
			if (getBounds().width() <= 0 || getBounds().height() <= 0)
				return;
			updateForBounds(getBounds());
			if (!bitmapAccel) {
				// Restoring to the saved count drops any matrix or clip change the SVG renderer
				// leaves on the canvas.
				int state = canvas.save();
				svg.renderToCanvas(canvas, rect);
				canvas.restoreToCount(state);
			} else {

				if (bitmap != null)
					canvas.drawBitmap(bitmap, null, getBounds(), paint);
			}
		}

		/**
		 * The vector branch of draw ignores paint, so alpha and a color filter only show through
		 * the bitmap branch; the bitmap itself is created lazily by the next updateForBounds.
		 */
		public void tryOptimizeSize() {
			if (paint.getAlpha() == 255 && paint.getColorFilter() == null
					&& !forceBitmap) {
				// uses vector
				bitmapAccel = false;
				destroyBitmap();
			} else {
				bitmapAccel = true;
			}
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			tryOptimizeSize();
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
			tryOptimizeSize();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void onBoundsChange(Rect bounds) {
			// bounds are updated on draw
		}

		/**
		 * The bitmap is re-rendered only when the size changes: moving 100x50 bounds keeps the
		 * cached bitmap, while growing them to 100x60 allocates and renders a new one.
		 */
		public void updateForBounds(Rect bnds) {
			rect.set(bnds);
			if (bitmapAccel) {
				Bitmap newBitmap = resizeBitmap(bitmap, bnds.width(),
						bnds.height());
				if (newBitmap != bitmap) {
					destroyBitmap();
					bitmap = newBitmap;
					if (bitmap != null) {
						mCanvas = new Canvas(bitmap);
						updateBitmap();
					}
				}
			}
		}

		@Override
		public int getIntrinsicWidth() {
			RectF box = svg.getDocumentViewBox();
			// Without a viewBox the drawable reports -1, meaning no intrinsic size.
			return box == null ? -1 : Math.round(box.width());
		}

		@Override
		public int getIntrinsicHeight() {
			RectF box = svg.getDocumentViewBox();
			return box == null ? -1 : Math.round(box.height());
		}

		public void setForceBitmapCache(boolean yes) {
			forceBitmap = yes;
			tryOptimizeSize();

		}

	}

	/**
	 * A document declaring width 200 and height 100 with no viewBox gets viewBox (0,0,200,100);
	 * width and height then become 100% so rendering fills the given rect, and a parse error from
	 * that step is ignored.
	 */
	public static void fixViewBox(SVG svg) {
		if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0
				&& svg.getDocumentHeight() > 0)
			svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(),
					svg.getDocumentHeight());
		try {
			svg.setDocumentWidth("100%");
			svg.setDocumentHeight("100%");
		} catch (SVGParseException e) {
		}
	}

	public static Drawable decode(String loc) throws IOException {
		try {
			SVG svg = SVG.getFromInputStream(ReopenableStream.createReopenable(
					loc).reopen());
			fixViewBox(svg);
			return new CaverockDrawable(svg);
		} catch (SVGParseException e) {
			throw new IOExceptionWithCause("could not load SVG " + loc, e);
		}
	}

	/**
	 * Reads the declared width and height without calling fixViewBox, so the values are the
	 * document's own.
	 */
	public static Vector2D decodeSize(String codePoint) throws IOException {
		InputStream is = ReopenableStream.createReopenable(codePoint).reopen();
		Vector2D res = new Vector2D();
		try {
			SVG svg = SVG.getFromInputStream(is);
			res.x = svg.getDocumentWidth();
			res.y = svg.getDocumentHeight();
			return res;
		} catch (SVGParseException e) {
			throw new IOExceptionWithCause("could not load SVG " + codePoint, e);
		}
	}

}
