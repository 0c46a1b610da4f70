/*
 * Draws a horizontal progress bar: a background fill across the bounds and a foreground bar whose
 * width follows the Drawable level out of 10000. onLevelChange records the target and restarts the
 * timer. draw moves the shown level toward the target by an amount based on that timer, and
 * invalidates itself until the two match.
 */
package com.ralreria.libs.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.Timer;

public class SimpleProgressDrawable extends Drawable {
	
	int MAX_LEVEL = 10000;
	double MAX_LEVELD = MAX_LEVEL;
	Paint paint = new Paint();
	RectF barRect = new RectF();
	int bgColor = Color.WHITE;
	int fgColor = Color.GREEN;
	String text = null;
	double drawLevel = 0;
	double curLevel = 0;
	int alpha;
	Timer timer = new Timer();
	double speed = 30;
	{
		speed = DeviceInfo.dpToPixels(30);
	} 
	
	public SimpleProgressDrawable() {
		super();
		paint.setAntiAlias(true);
	}
	
	public void setText(String text) {
	}
	
	public void textUpdate() {
		
	}

	public void setBackgroundColor(int c) {
		bgColor = c;
		invalidateSelf();
	}
	
	public void setFgColor(int c) {
		fgColor = c;
		invalidateSelf();
	}
	
	@Override
	public void draw(Canvas canvas) {
		double dt = timer.seconds();
		Rect bounds = getBounds();
		
		double s = 1;
		//reverse course
		if (drawLevel > curLevel) {
			s = -1;
		}
		// Setting speed to the width cancels the width in the next line, so the step is 10000
		// times dt level units: a dt of 0.05 moves 500, which is 5% of the bar.
		speed = bounds.width();
		drawLevel += speed*s*dt * MAX_LEVELD/bounds.width();
		// Clamped so the shown level never passes the target in either direction.
		if (s>0) {
			if (drawLevel>curLevel) drawLevel = curLevel;
		} else {
			if (drawLevel<curLevel) drawLevel = curLevel;
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bgColor);
		canvas.drawRect(getBounds(), paint);
		int width = (int) Math.round(bounds.width() * drawLevel / MAX_LEVEL);
		barRect.set(bounds);
		barRect.right = barRect.left + width;
		
		paint.setColor(fgColor);
		canvas.drawRect(barRect, paint);
		
		if (drawLevel != curLevel) invalidateSelf();
	}

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
	
	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicHeight() {
		// The intrinsic height is a 2 dp line.
		return DeviceInfo.dpToPixels(2);
	}
	
	@Override
	protected boolean onLevelChange(int level) {
		curLevel = level;
		// Level 0 empties the bar at once instead of animating down.
		if (level == 0) drawLevel = 0;
		invalidateSelf();
		timer.start();
		return true;
	}
}
