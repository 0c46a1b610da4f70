/*
 * Paints touch strokes into an off-screen bitmap and stretches that bitmap over the drawable's
 * bounds when drawn. allocate must run first: it sizes or reuses the bitmap, wraps it in a Canvas
 * and clears it, and onTouchEvent returns false while there is no canvas. Each accepted move point
 * goes into pointHistory, and values from that history feed smoothedPoints; once three smoothed
 * points exist, a cubic segment is drawn from the oldest point to the middle one. Control points
 * are carried between calls so that each segment leaves the previous one along the same tangent.
 * hasChanged reports and resets whether pixels were painted.
 */
package com.ralreria.libs.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.math.Graph;
import com.ralreria.math.Vector2D;

class BitmapPaintDrawable extends Drawable {
	private static final String TAG = "BitmapPaintDrawable";
	
	Bitmap bitmap;
	Paint brushPaint = new Paint(); // Paint used to paint
	Paint bitmapPaint = new Paint(); // Paint used to draw bitmap
	Rect bitmapRect = new Rect();
		
	Canvas canvas = null; // used to paint on bitmap
	/**
	 * The same instance is held by the view; onBrushChanged accepts only this object.
	 */
	BitmapPaintView.Brush brush = new BitmapPaintView.Brush();
	/**
	 * A null value keeps default blending for non-eraser strokes; index drawing sets SRC.
	 */
	PorterDuffXfermode drawXfermode = null;
	
	// states
	boolean mChanged = false;
	Vector2D prevPoint = new Vector2D();
	Vector2D controlDirection = new Vector2D();
	/**
	 * The first control point of the next segment, carried over from the last one; it is zeroed on
	 * ACTION_DOWN to mean unset.
	 */
	Vector2D controlPoint = new Vector2D();
	Vector2D controlPoint2 = new Vector2D();
	Vector2D nextDirection = new Vector2D();
	int linePoints;
	
	/**
	 * Filled on the first touch event.
	 */
	Vector2D[] cubicPoints = new Vector2D[3];
	
	// drawing
	Path qpath = new Path();
	
	Graph pointHistory = new Graph(5);
	Graph smoothedPoints = new Graph(5);
	
	// debugging
	Paint dPaint = new Paint();
	
	public BitmapPaintDrawable() {
		brushPaint.setAntiAlias(true);
		brushPaint.setStyle(Paint.Style.STROKE);
		brushPaint.setStrokeCap(Paint.Cap.ROUND);
		brushPaint.setStrokeJoin(Paint.Join.ROUND);
		
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		
		onBrushChanged(brush);
	}
	
	/**
	 * alloc
	 * @param width
	 * @param height
	 * @param conf
	 */
	public void allocate(int width, int height, Bitmap.Config conf) {
		// The bitmap is kept only when width, height and config all match; otherwise it is
		// recycled before a new one is made.
		if (bitmap != null && ((bitmap.getHeight() != height) || (bitmap.getWidth() != width) || 
				(bitmap.getConfig() != conf))) {
			
			bitmap.recycle();
			bitmap = null;
		}
		
		// With a non-positive size there is no bitmap or canvas, so touches are ignored and draw
		// paints nothing.
		if (width > 0 && height > 0) {
			if (bitmap == null) {
				bitmap = BitmapUtils.createBitmap(width, height, conf);
			}
			canvas = new Canvas(bitmap);
			// The bitmap is cleared even when reused, so each allocate wipes the painting.
			canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Log.d(TAG, "cleared painting");
		}
		else {
			bitmap = null;
			canvas = null;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// draw bitmaps
		if (bitmap != null)
		{
			bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// The whole bitmap is scaled into the bounds, which the view sets to the content size.
			canvas.drawBitmap(bitmap, bitmapRect, getBounds(), bitmapPaint);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	/**
	 * Do nothing
	 * @param alpha
	 */
	@Override
	public void setAlpha(int alpha) {
	}
	
	/**
	 * Do nothing
	 * @param cf
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	/**
	 * Release resources
	 */
	public void recycle() {
		if (bitmap != null){
			// With the canvas nulled, later touches return false instead of painting into a
			// recycled bitmap.
			canvas = null;
			
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public void onBrushChanged(BitmapPaintView.Brush brush) {
		if (brush != this.brush) {
			throw new RuntimeException("WTTT");
		}
		brushPaint.setColor(brush.color);
		brushPaint.setStrokeWidth(brush.size);
		
		// The eraser clears pixels to transparent. Otherwise drawXfermode applies, so a change
		// made by setDrawIndexes takes effect only on the next call here.
		if (brush.isEraser)
			brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		else
			brushPaint.setXfermode(drawXfermode);
	}
	
	/**
	 * check unsaved paints
	 * @return
	 */
	public boolean hasChanged() {
		// Reading resets the flag, so each change is reported once.
		boolean c = mChanged;
		mChanged = false;
		return c;
	}
	
	/**
	 * 
	 * @param point
	 * @param action
	 * @return
	 */
	public boolean onTouchEvent(Vector2D point, int action) {
		if (canvas == null)
			return false;
		
		if (cubicPoints[0] == null) {
			for (int ii=0; ii<cubicPoints.length; ++ii) {
				cubicPoints[ii] = new Vector2D();
			}
		}
		boolean ret = false;
		
		if (action == MotionEvent.ACTION_DOWN) {
			// A down only resets the stroke state and draws nothing.
			linePoints = 1;
			
			prevPoint.set(point);
			controlDirection.zero();
			
			pointHistory.clear();
			pointHistory.add(point.x, point.y);
			
			smoothedPoints.clear();
			smoothedPoints.add(point.x, point.y);
			
			controlPoint.zero();
		}
		else if (action == MotionEvent.ACTION_UP && linePoints == 1) {
			// single point
			brushPaint.setStyle(Paint.Style.FILL);
			// An up with no accepted move point draws a filled dot of the brush diameter. A later
			// up goes to the branch below as one more point.
			canvas.drawCircle(point.x, point.y, brush.size*0.5f, brushPaint);
			brushPaint.setStyle(Paint.Style.STROKE);
			mChanged = true;
		}
		else {
			// DRAW
			// check min distance
			if (prevPoint.equals(point, 2.0f)) {
				// same points
			}
			else {
				// Points within 2.0 of prevPoint are skipped and do not count. prevPoint moves
				// only when a segment is drawn.
				pointHistory.add(point.x, point.y);
				linePoints++;
				
				if (linePoints >= 3) {
					// smoothedPoints starts with the down point, so at the third line point it
					// holds 2 and returns early, and the first segment comes at the fourth.
					smoothedPoints.add(pointHistory.getSmoothedX(-2), pointHistory.getSmoothedY(-2));
					if (smoothedPoints.getRecordedPoints() < 3)
						return false;
					
					qpath.rewind();
					
					cubicPoints[0].set((float)smoothedPoints.getX(-3), (float)smoothedPoints.getY(-3));
					cubicPoints[1].set((float)smoothedPoints.getX(-2), (float)smoothedPoints.getY(-2));
					cubicPoints[2].set((float)smoothedPoints.getX(-1), (float)smoothedPoints.getY(-1));
					
					if (controlPoint.dis2() < 0.1) {
						// Seeds the first segment's control point at 0.4·p1 + 0.6·p2; for example
						// p1=(0,0) and p2=(10,0) give (6,0).
						controlPoint.x = cubicPoints[1].x * 0.4f + cubicPoints[2].x*0.6f;
						controlPoint.y = cubicPoints[1].y * 0.4f + cubicPoints[2].y*0.6f;
					}
					leftV.diff(cubicPoints[1], cubicPoints[0]);
					rightV.diff(cubicPoints[1], cubicPoints[2]);
					
					// make a curve
					float dist0;
					
					// This is the angle between the two neighbour vectors at the middle point; a
					// straight path gives about π.
					float angle = (float)Math.acos(rightV.dot(leftV) / (rightV.length() * leftV.length()));
					
					qpath.moveTo(cubicPoints[0].x, cubicPoints[0].y);
	
					// PI/4
					if (angle < 0.7853982f) {
						// Below π/4, a sharp turn, the tangent is the chord from the middle point
						// to the last.
						nextDirection.diff(cubicPoints[2], cubicPoints[1]);
					}
					else {
						float leftM = leftV.length();
						float rightM = rightV.length();
						rightV.normalize();
						leftV.normalize();
						
						// Each neighbour vector takes the other's length and one is flipped, so
						// their average is a tangent weighted toward the shorter side.
						rightV.scale(-1.0f);
						leftV.scale(rightM);
						rightV.scale(leftM);
						
						nextDirection.set(leftV);
						nextDirection.add(rightV);
						nextDirection.scale(0.5f);
					}
					
					controlPoint2.set(cubicPoints[1]);
					controlPoint2.sub(cubicPoints[0]);
					dist0 = controlPoint2.length();
					
					controlPoint2.set(cubicPoints[1]);
					nextDirection.normalize();
					nextDirection.scale(-(0.4f*dist0));
					// Puts the second control point behind the middle point along the tangent, at
					// 0.4 of the segment length: p0=(0,0), p1=(10,0) and tangent (1,0) give (6,0).
					controlPoint2.add(nextDirection);
					
					// The segment ends at the middle point; the newest point only shapes the
					// tangent, so the stroke trails one smoothed point.
					qpath.cubicTo(controlPoint.x, controlPoint.y, 
							controlPoint2.x, controlPoint2.y,
							cubicPoints[1].x,
							cubicPoints[1].y);
					
					canvas.drawPath(qpath, brushPaint);
					mChanged = true;
					
					// debugging
					dPaint.setColor(Color.BLACK);
					
					prevPoint.set(point);
					controlDirection.set(point);
					controlDirection.sub(controlPoint);
					
					// calculate new control point
					if (angle < 0.7853982f) {
						// leftV and rightV were already rescaled above, so this repeats the same
						// tangent.
						nextDirection.diff(cubicPoints[2], cubicPoints[1]);
					}
					else {
						nextDirection.set(leftV);
						nextDirection.add(rightV);
						nextDirection.scale(0.5f);
					}
					nextDirection.normalize();
					controlPoint.diff(cubicPoints[2], cubicPoints[1]);
					float nextDist = controlPoint.length()*0.4f;
					controlPoint.set(cubicPoints[1]);
					nextDirection.scale(nextDist);
					// The next control point is p1 plus the tangent times 0.4·|p2−p1|. It mirrors
					// controlPoint2, so the next segment leaves p1 smoothly.
					controlPoint.add(nextDirection);
					
					// True only when a segment was drawn; the tap dot sets mChanged but returns
					// false.
					ret = true;
				}
				else if (linePoints == 2) {
				}
			}
			
		}
		return ret;
	}
	
	// reused temp objects
	Vector2D leftV = new Vector2D();
	/**
	 * Scratch vectors reused on every call; they hold no state between events.
	 */
	Vector2D rightV = new Vector2D();
}
