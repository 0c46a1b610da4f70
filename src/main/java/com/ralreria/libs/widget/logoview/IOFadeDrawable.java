/*
 * Wraps another drawable and fades it in and out by setting that drawable's alpha on each draw.
 * startAnimating and fadeOut only set state and request a redraw. draw then advances the state
 * machine: idle, then animatingBegin, then animatingIn, then idle, then animatingOut, then idle.
 * The timer is restarted for each phase, and getFadeAlpha turns the elapsed seconds into an alpha.
 * The delegate hears when the fade-out starts and when its alpha reaches 0. Invalidations from the
 * inner drawable are forwarded through this drawable's own callback, so one host redraws both.
 */
package com.ralreria.libs.widget.logoview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.utils.Timer;

public class IOFadeDrawable extends Drawable implements Drawable.Callback {

	static final String TAG = IOFadeDrawable.class.getSimpleName();
	
	public interface Delegate {
		void onFadeOutStart(IOFadeDrawable drawable);
		void onFadeOutDone(IOFadeDrawable drawable);
	}
	
	enum State {
		idle,
		animatingBegin, // render one time before starting animatingIn
		animatingIn,
		animatingOut;
	}

	public Delegate delegate;

	/**
	 * Multiplier in the 0..1 range, set by setAlpha and applied on top of the fade alpha.
	 */
	double m_alphaMult = 1.0;

	public IOFadeDrawable() {
		m_handler = new Handler();
	}
	
	public IOFadeDrawable(Resources res, Bitmap bitmap){
		setDrawable(new BitmapDrawable(res, bitmap));
	}
	
	public IOFadeDrawable(String imagePath) {
		if (TextUtils.isEmpty(imagePath))
			throw new RuntimeException("Image path cannot be null or empty");
		setDrawable(new ReloadableBitmapDrawable(imagePath));
	}
	
	/**
	 * Detaches the old inner drawable's callback so it stops invalidating this wrapper. A null
	 * argument leaves nothing to draw.
	 */
	public void setDrawable(Drawable dr) {
		if (m_drawable != null) m_drawable.setCallback(null);
		m_drawable = dr;
		if (m_drawable != null) {
			m_drawable.setCallback(this);
		}
	}
	
	/**
	 * The timer is not started here. The next draw moves animatingBegin to animatingIn and starts
	 * it, so time before the first frame does not count toward the fade.
	 */
	public void startAnimating() {
		m_state = State.animatingBegin;
		m_showFull = false;
		m_fadeOut = false;
		invalidateSelf();
	}
	
	/**
	 * Only records the request. draw switches to animatingOut once the fade-in is over, or at once
	 * when idle.
	 */
	public void fadeOut() {
		m_fadeOut = true;
		invalidateSelf();
	}

	Drawable m_drawable;
	Timer m_timer = new Timer();
	double m_fps = 0;
	double m_last_dt = 0;
	boolean m_showFull = false;
	/**
	 * Duration in seconds of each direction of the fade.
	 */
	double m_fadeTime = 2.0;
	boolean m_fadeOut = false; // whether a fade out has been requested
	
	@Override
	public void draw(Canvas canvas) {
		if (m_state == State.animatingBegin) {
			m_state = State.animatingIn;
			m_timer.start();
		}
		
		m_fps = m_fpsCheck.go();
		
		if (m_fadeOut) {
			// onFadeOutStart fires once, just before the state becomes animatingOut.
			// The fade-out waits for the fade-in to finish, then restarts the timer so the
			// fade-out begins at full alpha. With a 2.0 s fade, fadeOut() at 0.5 s waits another
			// 1.5 s.
			if (m_state == State.animatingIn) {
				if (m_timer.seconds() > m_fadeTime) {
					if (delegate != null) delegate.onFadeOutStart(this);
					m_state = State.animatingOut;
					m_timer.start();
				} else {
					invalidateSelf();
				}
			} else if (m_state == State.idle) {
				// skipped the fading in state somehow.. fade out
				if (delegate != null) delegate.onFadeOutStart(this);
				m_state = State.animatingOut;
				m_timer.start();
			}
		}
		
		m_timer.seconds();
		
		double alpha = getFadeAlpha();
		
		// While fading in, keep requesting frames until the rounded alpha reaches 255, then settle
		// in idle. With a 2.0 s fade, t = 1.0 s gives alpha 0.5, which is 128.
		if (m_state == State.animatingIn) {
			if (getFadeAlphai() != 255) invalidateSelf();
			else m_state = State.idle;
		}
		
		// Combines the fade with setAlpha's multiplier and clamps to 0..255. setAlpha(128) with
		// fade 0.5 gives round(255 * 0.502 * 0.5) = 64.
		int alphai = (int)Math.round(255.0 * (m_alphaMult * alpha));
		if (alphai > 255) alphai = 255;
		if (alphai < 0) alphai = 0;
		
		if (m_drawable != null) {
			m_drawable.setAlpha(alphai);
			m_drawable.draw(canvas);
		}
		
		// The fade-out ends when the rounded alpha reaches 0. The state returns to idle before the
		// delegate is told.
		if (m_state == State.animatingOut) {
			if (getFadeAlphai() == 0) {
				m_state = State.idle;
				if (delegate != null) delegate.onFadeOutDone(this);
			}
			invalidateSelf();
		}
	}
	
	/**
	 * Linear in elapsed seconds: t / m_fadeTime when fading in, and 1 minus that when fading out.
	 * Any other state gives 1.0. The result is clamped to 0..1, so animatingOut at t = 0.5 s with
	 * a 2.0 s fade gives 0.75.
	 */
	public double getFadeAlpha() {
		double t = m_timer.seconds();
		double alpha = 1.0; // default option
		if (m_state == State.animatingIn) {
			alpha = t / m_fadeTime;
		} else if (m_state == State.animatingOut) {
			alpha = 1.0 - (t / m_fadeTime);
		}
		if (alpha > 1) alpha = 1;
		if (alpha < 0) alpha = 0;
		return alpha;
	}
	
	public int getFadeAlphai() {
		return (int)Math.round(getFadeAlpha() * 255.0);
	}
	
	/**
	 * Estimates frames per second from the time between consecutive go() calls. last_dt holds the
	 * timer reading from the previous call, so calls 0.016 s apart give 62.5. Two calls in the
	 * same instant give an infinite rate.
	 */
	static class FPSCheck {
		Timer timer;
		public FPSCheck() {
			timer = new Timer();
			timer.start();
		}
		double last_dt = 0.0;
		double fps = 0.0;
		public double go() {
			double t = timer.seconds();
			double dt = t - last_dt;
			this.fps = 1.0 / dt;
			last_dt = timer.seconds();
			return fps;
		}
	}
	
	FPSCheck m_fpsCheck = new FPSCheck();
	State m_state = State.idle;
	Paint m_paint = new Paint();

	Handler m_handler;
	
	public boolean isFadingOut() {
		return m_state == State.animatingOut;
	}
	public boolean isIdle() {
		return m_state == State.idle;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * Stored as a fraction that scales the fade rather than replacing it; 255 becomes 1.0.
	 */
	@Override
	public void setAlpha(int alpha) {
		m_alphaMult = alpha / 255.0;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		m_drawable.setColorFilter(cf);
	}

	/**
	 * Relays the inner drawable's redraw requests so the host of this wrapper redraws.
	 */
	@Override
	public void invalidateDrawable(Drawable who) {
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
		m_handler.postAtTime(what, who, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		m_handler.removeCallbacks(what, who);
	}

	/**
	 * -1 means no intrinsic size when no inner drawable is set.
	 */
	@Override
	public int getIntrinsicWidth() {
		return m_drawable != null ? m_drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return m_drawable != null ? m_drawable.getIntrinsicHeight() : -1;
	}

	/**
	 * Gives the inner drawable the same bounds, so it fills exactly the area this wrapper is
	 * given.
	 */
	@Override
	public void onBoundsChange(Rect bounds) {
		m_drawable.setBounds(bounds);
	}
}
