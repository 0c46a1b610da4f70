/*
 * Draws a filled, optionally rounded button background whose colour fades from baseColor toward
 * toColor while it is pressed, checked or selected. Each frame runs drawBegin, then the drawing,
 * then drawEnd: drawBegin measures frame time into draw_dt, and drawEnd advances pressedAlpha by
 * it and keeps invalidating until the fade settles. onStateChange and setChecked set the flags
 * that drawEnd reads. Static helpers blend colours and merge drawables into flat LayerDrawables.
 */
package com.ralreria.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.ralreria.utils.Timer;

public class ButtonDrawable extends Drawable {
    private static final String TAG = ButtonDrawable.class.getSimpleName();

	public boolean bPressed = false;
	protected boolean bChecked = false;
	protected boolean drawDefault;
	
	public boolean animating = false;
	double pressedAlpha = 0;
	/**
	 * The top byte is zero here, so the resting colour counts as transparent and nothing is filled
	 * until pressedAlpha reaches 0.1.
	 */
	public int baseColor = 0x94A5EB;
	public int toColor = 0x7094A5EB;
	public int borderRadius = -1; //-1 means it's based on size
    private double radiusFactor = 0.1;
	public double draw_dt;
	Timer dtTimer = new Timer();
	RectF boundRect = new RectF();
	Paint paint = new Paint();
	
	public ButtonDrawable() {
		paint.setAntiAlias(true);
	}
	
	/**
	 * Blends each of the four bytes on its own with weight amount out of 256: 0 returns from, 256
	 * returns to, and 128 turns bytes 0x00 and 0xFF into 0x7F.
	 */
	public static int mix(int from, int to, int amount) {
		int iamount = 256 - amount;
		int r = ((from&0xFF)*iamount + (to&0xFF)*amount) / 256;
		int g = (((from>>>8)&0xFF)*iamount + ((to>>>8)&0xFF)*amount) / 256;
		int b = (((from>>>16)&0xFF)*iamount + ((to>>>16)&0xFF)*amount) / 256;
		int alpha = (((from>>>24)&0xFF)*iamount + ((to>>>24)&0xFF)*amount) / 256;
		
		if (r>0xFF) r = 0xFF;
		if (g>0xFF) g = 0xFF;
		if (b>0xFF) b = 0xFF;
		if (alpha>0xFF) alpha = 0xFF;
		if (alpha<0) alpha = 0;
		
		return r | (g<<8) | (b<<16) | (alpha<<24);
	}
	
	public int getBorderRadius() {
		if (borderRadius >= 0) {
			return borderRadius;
		} else {
            Rect bounds = getBounds();
            // Relative radius from the shorter side, at least 3: 200x50 bounds with factor 0.1
            // give 5, while 20x20 gives 2, which is raised to 3.
            int r = (int) (Math.min(bounds.width(), bounds.height()) * radiusFactor);
            if (r<3) r=3;
            return r;
        }
	}

	public void setBorderRadius(int rad) {
		borderRadius = rad;
        // Resets the factor, so a later negative radius falls back to 0.1 of the shorter side.
        radiusFactor = 0.1;
	}

    /**
     *  Same as setBorderRadius but will keep the radius relative to the size of the drawable
     * @param rad
     */
    public void setRadiusFactor(double rad) {
        radiusFactor = rad;
        borderRadius = -1;
    }

    public RectF getBoundsF() {
        // Returns the shared boundRect, which defaultDraw also overwrites, so callers copy it
        // before keeping it.
        boundRect.set(getBounds());
        return boundRect;
    }

    public int makeRGBA(int r, int g, int b, int a) {
		return r | (g<<8) | (b<<16) | (a<<24);
	}
	
	public int getDrawColor() {
		int drawColor = 0;
		if (pressedAlpha >= 0.1) {
			drawColor = mix(baseColor, toColor, (int)Math.round(pressedAlpha * 256));
		} else {
			if ((baseColor & 0xff000000) != 0) {
				drawColor = baseColor;
			} else {
				drawColor = 0;
			}
		}
		return drawColor;
	}

	public double drawBegin() {

		//Timer
		double dt = 1/60.0;
		// Only a running fade measures real time since the previous drawBegin; otherwise a 60 fps
		// step is assumed.
		if (animating) {
			dt = dtTimer.seconds();
		}
		
		//Clip dt
		if (dt > 1/24.0) {
			dt = 1/24.0;
		}
		// drawEnd reads this value, so drawBegin must run first in each frame.
		draw_dt = dt;
		dtTimer.start();
		return dt;
	}
	
	public void defaultDraw(Canvas canvas) {

		//Draw default
		int radius = getBorderRadius();
		boundRect.set(getBounds());
		
		//Has to exist after button is pressed
		if (pressedAlpha >= 0.1) {
			paint.setColor(mix(baseColor, toColor, (int)Math.round(pressedAlpha * 256)));
            if (radius > 0) {
                canvas.drawRoundRect(boundRect, radius, radius, paint);
            } else {
                canvas.drawRect(boundRect, paint);
            }
        } else {
			// Skipped when baseColor has a zero top byte, leaving the area undrawn.
			if ((baseColor & 0xff000000) != 0) {
				paint.setColor(baseColor);
                if (radius > 0) {
                    canvas.drawRoundRect(boundRect, radius, radius, paint);
                } else {
                    canvas.drawRect(boundRect, paint);
                }
            }
		}
	}


	public void drawEnd(boolean invalidate) {

		//Determines whether or not to animate dimming the button
		boolean update = invalidate;
		double A = pressedAlpha;
		double dt = draw_dt;
		if (bPressed || bChecked) {
			// Rises at 8 per second and falls at 4: from the 0.5 jump start with 1/60 s frames it
			// reaches 1 in 4 frames, and a fade from 1 to 0 takes 0.25 s.
			A += dt * 8.0; /* config konstant */
		} else {
			A -= dt * 4.0; /* config konstant - lower than attack */
		}
		if (A > 1) A = 1;
		if (A < 0) A = 0;
		
		// A change, or the caller's request, keeps animating set, so the next drawBegin times the
		// real gap between frames.
		if (A != pressedAlpha) {
			update = true;
			pressedAlpha = A;
		}
		
		//Trigger update
		if (update) {
			animating = true;
			invalidateSelf();
		} else {
			animating = false;
		}
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		
		drawBegin();
		defaultDraw(canvas);
		drawEnd(false);
	}
	
	@Override
	public boolean isStateful() {
		return true;
	}
	
	@Override
	public boolean onStateChange(int[] newstate) {
		boolean pressed = false;
		boolean checked = false;
		if (newstate != null) {
			for (int st: newstate) {
				if (st == android.R.attr.state_pressed) {
					pressed = true;
				} else if (st == android.R.attr.state_checked) {
					checked = true;
				} else if (st == android.R.attr.state_selected) {
					// Selected is treated the same as checked.
					checked = true;
				}
			}
		}
		
		boolean redraw = false;
		if (pressed != bPressed) {
			redraw = true;
			bPressed = pressed;
			//Jump start the button pressed animation
			if (bPressed && pressedAlpha<0.5) pressedAlpha = 0.5; 
        }
		if (checked != bChecked) {
			redraw = true;
			bChecked = checked;
		}
		
		if (redraw) {
			invalidateSelf();
		}
		// Returning true tells the framework the appearance changed.
		return redraw;
	}
	
	public void setChecked(boolean c) {
		if (bChecked != c) {
			bChecked = c;
            invalidateSelf();
		}
	}

	public boolean getChecked() {
		return bChecked;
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

    public double getPressedAlpha() {
        return pressedAlpha;
    }

	public static void nullLayer(LayerDrawable layer) {
		if (layer != null) {
			// Gives each layer its index as id so setDrawableByLayerId can address it, then
			// detaches and removes every child.
			for (int i=0; i<layer.getNumberOfLayers(); i++) {
				layer.setId(i, i);
			}
			for (int i=0; i<layer.getNumberOfLayers(); i++) {
				layer.getDrawable(i).setCallback(null);
				try {
                    layer.setDrawableByLayerId(i, null);
				} catch (NullPointerException e) {
				}
			}
		}
	}

	public static LayerDrawable layer(Drawable a1, Drawable a2) {
		LayerDrawable l1 = null;
		LayerDrawable l2 = null;
		if (a1 instanceof LayerDrawable) l1 = (LayerDrawable)a1;
		if (a2 instanceof LayerDrawable) l2 = (LayerDrawable)a2;

		int count = 0;
		if (l1 != null) {
			count += l1.getNumberOfLayers();
		} else if (a1 != null) {
			count++;
		}
		if (l2 != null) {
			count += l2.getNumberOfLayers();
		} else if (a2 != null) {
			count++;
		}
		
		// Flattens one level: a LayerDrawable contributes its children, any other drawable
		// contributes itself, and null is skipped, so a two-layer a1 and a plain a2 give three
		// layers.
		Drawable[] dAr = new Drawable[count];
		int i=0;
		// Children are copied before nullLayer empties the source layers.
		if (l1 != null) {
			for (int j=0; j<l1.getNumberOfLayers(); j++) {
				dAr[i++] = l1.getDrawable(j);
			}
		} else if (a1 != null) {
			dAr[i++] = a1;
		}
		if (l2 != null) {
			for (int j=0; j<l2.getNumberOfLayers(); j++) {
				dAr[i++] = l2.getDrawable(j);
			}
		} else if (a2 != null) {
			dAr[i++] = a2;
		}

		//Dereference the old drawables so we don't step on ourself
		nullLayer(l1);
		nullLayer(l2);

		return new LayerDrawable(dAr);
	}
	
	public static LayerDrawable layerOnTop(Drawable o) {
		// Puts a fresh ButtonDrawable above o, so the press highlight is drawn over it.
		return layer(o, new ButtonDrawable());
	}
}
