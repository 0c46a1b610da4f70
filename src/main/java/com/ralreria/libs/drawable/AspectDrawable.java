/*
 * Reports an intrinsic size stretched to a requested width-to-height ratio, and draws nothing, so
 * a layout that sizes by intrinsic dimensions gets that ratio. setDim stores the original size and
 * derives the grown size from it. setAspect and the two-argument setDim reuse the stored half of
 * that state.
 */
package com.ralreria.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class AspectDrawable extends Drawable {
	int oheight;
	int owidth;
	int width;
	int height;
	double aspect;
	public void setDim(int w, int h) {
		setDim(w,h,aspect);
	}
	
	public void setAspect(double a) {
		// Needs an earlier setDim, since the stored size starts at 0 and would be rejected.
		setDim(owidth,oheight,a);
	}
	
	public void setDim(int w, int h, double a) {
		if (w <= 0 || h <= 0) {
			throw new IllegalArgumentException("w and h must be > 0 : " + w + ", " + h);
		}
		owidth = w;
		oheight = h;
		width = w;
		height = h;
		aspect = a;
		// Only one side ever grows: 100x100 with aspect 2 gives width 200, with 0.5 gives height
		// 200, and aspect 0 keeps the original size.
		if (aspect > (double) width / height) {
			//bound by dim
			width = (int) Math.round(height * aspect);
		} else if (aspect != 0) {
			//bound by aspect
			height = (int) Math.round(width / aspect);
		}
		invalidateSelf();
	}
	
	public double getOriginalAspect() {
		return owidth / (double) oheight;
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
