/*
 * Lets the user paint on a scrollable and zoomable surface by sending touches either to a
 * BitmapPaintDrawable or to ScrollZoomView. Touch coordinates pass through the inverse of the view
 * matrix, so the painter works in bitmap pixels. Multi-finger gestures, cancels and downs outside
 * the content go to scrolling, and the rest, historical samples included, are painted. allocate
 * must size the bitmap before anything is painted; the brush setters change the shared Brush and
 * then push it to the painter's Paint.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralreria.math.Vector2D;

/**
 * A drawing view, allow pen & eraser
 *
 */
public class BitmapPaintView extends ScrollZoomView {
	
	/**
	 * Defaults are opaque white at size 15; isEraser clears pixels instead of painting colour.
	 */
	public static class Brush {
		public boolean isEraser = false;
		public float size = 15.0f;
		public int color = (0xFFFFFFFF);
	}
	
	/**
	 * Delegate
	 */
	public interface Delegate {
		/**
		 * on bitmap change
		 * @param bv
		 */
		void onChanged(BitmapPaintView bv);
	};
	
	/**
	 * Stays null in edit mode, where onDraw draws nothing.
	 */
	BitmapPaintDrawable painter;
	boolean mCanPaint = true;
	boolean drawIndexes = false;
	boolean showDrawing = true;
	
	// states
	Matrix matrix = new Matrix();
	/**
	 * Updated in onMatrixChanged; maps screen touches into bitmap coordinates.
	 */
	Matrix inverse = new Matrix();
	
	/**
	 * This is the painter's own instance; after writing its fields directly, call onBrushChanged.
	 */
	public Brush brush;
	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	public Delegate delegate;
	/**
	 * When true, every single-finger down paints, even outside the content.
	 */
	public boolean stealSingleTouch = false;
	/**
	 * Set when a gesture starts and kept until the next single-finger down.
	 */
	boolean transferTouches = false;	
	boolean drawing = false;
	
	Vector2D point = new Vector2D();
	Vector2D tmpPoint = new Vector2D();
	float[] pointf = new float[2];
	
	Paint touchPaint = new Paint();
	
	// draw
	public boolean canPaint() {
		return mCanPaint;
	}
	
	public void setBrushColor(int color) {
		brush.color = color;
		onBrushChanged();
	}
	
	public void setErase(boolean erase) {
		brush.isEraser = erase;
		onBrushChanged();
	}
	
	public void setBrushSize(int size) {
		brush.size = size;
		onBrushChanged();
	}
	
	public void recycle() {
		painter.recycle();
	}
	
	public void clearAll() {
		// Reallocating at the current size clears the painting.
		allocate(getContentWidth(), getContentHeight());
	}
	
	public BitmapPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmapPaintView();
	}
	
	public BitmapPaintView(Context context) {
		super(context);
		initBitmapPaintView();
	}
	
	void initBitmapPaintView() {
		if (isInEditMode() == false) {
			painter = new BitmapPaintDrawable();
			setBackgroundDrawable(null);
			brush = painter.brush;
			touchPaint.setAntiAlias(true);
			touchPaint.setColor(0xFFCCCCCC);
			touchPaint.setStyle(Paint.Style.STROKE);
			touchPaint.setStrokeWidth(0.0f);
		}
	}
	
	public void allocate(int width, int height) {
		allocate(width, height, bitmapConfig);
	}
	
	/**
	 * Bounds and content size are set even when allocation runs out of memory and painting is
	 * disabled.
	 */
	public void allocate(int width, int height, Bitmap.Config conf) {
		try {
			bitmapConfig = conf;
			painter.allocate(width, height, conf);
			mCanPaint = true;
		}
		catch (OutOfMemoryError exc) {
			mCanPaint = false;
		}
		painter.setBounds(0, 0, width, height);
		setContentSize(width, height);
		invalidate();
	}
	
	/**
	 * set paint mode
	 * @param indexDrawing
	 */
	public void setDrawIndexes(boolean indexDrawing) {
		// SRC without anti-aliasing or dither writes the exact brush colour with no blended edges.
		if (indexDrawing) {
			painter.drawXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
			painter.brushPaint.setAntiAlias(false);
			painter.brushPaint.setDither(false);
		}
		else {
			painter.drawXfermode = null;
			painter.brushPaint.setAntiAlias(true);
			painter.brushPaint.setDither(true);
		}
		drawIndexes = indexDrawing;
	}
	
	public void drawBitmap(Canvas canvas) {
		painter.draw(canvas);
	}
	
	public void setShowBitmap(boolean show) {
		showDrawing = show;
	}
		
	@Override
	public void onDraw(Canvas canvas) {
		if (isInEditMode() == false) {
			
			int count = canvas.save();
			// The painter draws in content coordinates, and the matrix maps them to the screen.
			canvas.concat(matrix);
			
			if (showDrawing)
				painter.draw(canvas);
			
			// Shows a hairline outline of the brush diameter at the last touch point.
			if (drawing)
				canvas.drawCircle(point.x, point.y, painter.brush.size/2.0f, touchPaint);
			
			canvas.restoreToCount(count);
		}
	}
	
	public void onBrushChanged() {
		painter.onBrushChanged(painter.brush);
	}

	public Bitmap getBitmap() {
		return painter.bitmap;
	}
	
	public void getHistoryPoint(Vector2D point, MotionEvent event, int pos) {
		float x = event.getHistoricalX(pos);
		float y = event.getHistoricalY(pos);
		pointf[0] = x;
		pointf[1] = y;
		// Historical samples are mapped the same way as the current point.
		inverse.mapPoints(pointf);
		point.x = pointf[0];
		point.y = pointf[1];
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnableTouchEvent()) {
			
			int action = event.getActionMasked();
			
			pointf[0] = event.getX();
			pointf[1] = event.getY();
			inverse.mapPoints(pointf);
			point.x = pointf[0];
			point.y = pointf[1];
			
			// this edge is for fingers
			if (event.getPointerCount() >= 2) {
				// Once a second finger appears, the rest of the gesture scrolls and zooms.
				transferTouches = true;
			}
			else if (event.getPointerCount() == 1) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					if (stealSingleTouch) {
						transferTouches = false;
					}
					else {
						// check should pass this touch to the scroll&zoom view
						if (point.x < 0|| point.y<0 || point.x >= getContentWidth() || point.y >= getContentHeight()) {
							// A down outside the content scrolls: with content 100 wide, x=100
							// already counts as outside.
							transferTouches = true;
						}
						else {
							transferTouches = false;
						}
					}
					drawing = true;
				}
			}
			
			if (action == MotionEvent.ACTION_CANCEL) {
				transferTouches = true;
			}
			
			if (transferTouches) {
				drawing = false;
				return super.onTouchEvent(event);
			}
			else {
				if (action == MotionEvent.ACTION_UP)
					drawing = false;
			}
			
			// a draw
			boolean ret = false;
			// Older samples are replayed first, in order and with the event's action, so fast
			// moves are not skipped.
			if (event.getHistorySize() > 0) {
				int ll = event.getHistorySize();
				for (int ii=0; ii<ll; ii++) {
					getHistoryPoint(tmpPoint, event, ii);
					ret |= painter.onTouchEvent(tmpPoint, action);
				}
			}
			
			ret |= painter.onTouchEvent(point, action);
			// Notifies the delegate and redraws only when the painter reports painted pixels.
			if (painter.hasChanged()) {
				if (delegate != null)
					delegate.onChanged(this);
				invalidate();
			}
			// The event is consumed even when nothing was painted.
			return true;
		}
		else
			return false;
	}
	
	@Override
	public void onMatrixChanged(Matrix m) {
		super.onMatrixChanged(m);
		// The inverse is taken from the new matrix for touch mapping.
		m.invert(inverse);
		matrix.set(m);
	}
}
