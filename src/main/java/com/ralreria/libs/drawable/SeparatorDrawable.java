/*
 * Divides its bounds into equal parts along the longer side, drawing bgNormal behind each part,
 * bgHighlighted behind the part chosen by the level, and short lines at the inner boundaries.
 * updateStarts caches the boundaries in xStarts and yStarts, and it must run again whenever the
 * bounds or the part count change, as setParts and onBoundsChange do. Level n highlights part n-1,
 * and level 0 highlights none.
 */
package com.ralreria.libs.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralreria.utils.DeviceInfo;

public class SeparatorDrawable extends Drawable {

	int parts = 0;
	Paint paint = new Paint();
	Drawable bgNormal;
	Drawable bgHighlighted;
	/**
	 * Length of each dividing line, by default 0.8 of the side across the lines; the same value
	 * serves both orientations.
	 */
	RelativeValue height = new RelativeValue();
	int[] xStarts;
	int[] yStarts;
	/**
	 * Starts at 0, so the first part is highlighted until the level changes.
	 */
	int selectedPart = 0;
	boolean vertical = false;
	Rect rect = new Rect();

	int lineWidth;

	public SeparatorDrawable() {
		super();
		setColor(Color.BLACK);
		lineWidth = DeviceInfo.dpToPixels(1);
    }

	public SeparatorDrawable(int p) {
		this();
		setParts(p);
	}

	public SeparatorDrawable(Drawable bgNormal, Drawable bgHighlighted, int parts) {
		this(parts);
		setBgNormal(bgNormal);
		setBgHighlighted(bgHighlighted);
	}

	public SeparatorDrawable(Resources r, Bitmap bgNormal, Bitmap bgHighlighted, int parts) {
		this(parts);
		setBgNormal(r, bgNormal);
		setBgHighlighted(r, bgHighlighted);
	}

	public void setBgNormal(Resources r, Bitmap bgNormal) {
		setBgNormal(new BitmapDrawable(r, bgNormal));
	}

	public void setBgHighlighted(Resources r, Bitmap bgHighlighted) {
		setBgHighlighted(new BitmapDrawable(r, bgHighlighted));
	}

	public void setBgNormal(Drawable d) {
		bgNormal = d;
		invalidateSelf();
	}

	public void setBgHighlighted(Drawable d) {
		bgHighlighted = d;
		invalidateSelf();
	}

	public void setParts(int p) {
		if (p != parts) {
			parts = p;
			// parts+1 entries, with the last holding the far edge.
			xStarts = new int[parts+1];
			yStarts = new int[parts+1];
			updateStarts();
			invalidateSelf();
		}
	}

	/**
	 * Either a fraction of a given length or a fixed length that ignores it.
	 */
	static class RelativeValue {
		boolean bPercent = true;
		double value = 0.8;
		
		public void setPercent(double value) {
			this.value = value;
			bPercent = true;
		}
		
		public void setAbsolute(double value) {
			this.value = value;
			bPercent = false;
		}
		
		public double getValue(double rel) {
			if (bPercent) {
				return rel * value;
			} else {
				return value;
			}
		}

	}
	
	public void setHeight(double height, boolean percent) {
		if (percent) {
			this.height.setPercent(height);
		} else {
			this.height.setAbsolute(height);
		}
	}

	void updateStarts() {
		Rect bounds = getBounds();

		// A shape taller than wide splits top to bottom; a square splits left to right.
		if (bounds.width() < bounds.height()) {
			vertical = true;
		} else {
			vertical = false;
		}

		//No parts set yet
		if (xStarts == null || yStarts == null) {
			return;
		}

		//Find the point-hop values for the separator lines
		for (int i = 0; i<parts; i++) {
			int y = (int) Math.round(bounds.top + bounds.height()*i / (double)(parts));
			// Bounds 0 to 300 wide with 3 parts give xStarts 0, 100 and 200, then 301 as the end
			// point.
			xStarts[i] = (int) Math.round(bounds.left + bounds.width() * i/(double)(parts));
			yStarts[i] = y;
		}

		//End point
		xStarts[parts] = bounds.right + 1;
		yStarts[parts] = bounds.bottom + 1;
	}
	
	boolean isVertical() {
		return vertical;
	}

	public void drawHighlight(Canvas canvas) {
		if (bgHighlighted != null) {
			Rect bounds = getBounds();
			int pos = selectedPart;
			// A negative position, from level 0, draws no highlight.
			if (pos >= 0) {
				if (isVertical()) {
					bgHighlighted.setBounds(bounds.left, yStarts[pos], bounds.right, yStarts[pos + 1]);
				} else {
					bgHighlighted.setBounds(xStarts[pos], bounds.top, xStarts[pos + 1], bounds.bottom);
				}
				bgHighlighted.draw(canvas);
			}
		}
	}

	public void drawNormal(Canvas canvas, int pos) {
		if (bgNormal != null) {
			Rect bounds = getBounds(); 		
			if (isVertical()) {
				bgNormal.setBounds(bounds.left, yStarts[pos], bounds.right, yStarts[pos+1]);
			} else {
				bgNormal.setBounds(xStarts[pos], bounds.top, xStarts[pos+1], bounds.bottom);
			}
			bgNormal.draw(canvas);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (parts > 0) {
			Rect bounds = getBounds();

			//Draw the background drawables
			for (int i = 0; i<parts; i++) {
				// With selectedPart at -1 no index matches, so every part is drawn normal.
				if (i == selectedPart) {
					drawHighlight(canvas);
				} else {
					drawNormal(canvas, i);
				}
			}

			// In percent mode, a height of 50 gives 40 px lines when split left to right; for a
			// column the width is scaled instead, and the lines are centred either way.
			int height = (int) this.height.getValue(bounds.height());
			int width = (int) this.height.getValue(bounds.width());
			int top = bounds.centerY() - height/2;
			int bottom = bounds.centerY() + height/2;
			int left = bounds.centerX() - width/2;
			int right = bounds.centerX() + width/2;

			//Draw dividing lines
			for (int i = 1; i<parts; i++) {
				double p = i/(double)(parts);
				// Centres each line of lineWidth on its boundary.
				int x = (int) Math.round(xStarts[i] - lineWidth/2.0);
				int y = (int) Math.round(yStarts[i] - lineWidth/2.0);
				if (isVertical()) {
					canvas.drawRect(left, y, right, y + lineWidth, paint);
				} else {
					canvas.drawRect(x, top, x + lineWidth, bottom, paint);
				}
			}
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int a) {
		paint.setAlpha(a);
		invalidateSelf();
	}

	public void setColor(int c) {
		paint.setColor(c);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		// Boundaries depend on size and orientation, so they are recomputed for every new bounds.
		updateStarts();
	}
	
	@Override
	public boolean onLevelChange(int level) {
		// Level n selects part n-1; returns true only when the selection changed, after
		// invalidating.
		int pos = level - 1;
		boolean changed = false;
		if (pos != selectedPart) {
			selectedPart = pos;
			invalidateSelf();
			changed = true;
		}
		return changed;
	}
}
