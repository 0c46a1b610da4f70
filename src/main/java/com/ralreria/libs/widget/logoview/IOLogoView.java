/*
 * Full-screen overlay that paints black and draws a centred logo through an IOFadeDrawable. The
 * logo fades in, and doneIniting later fades both logo and backdrop out. setDrawable makes this
 * view the drawable's delegate and routes its invalidations to postInvalidate. onDraw restarts the
 * animation on its first pass and notifies the delegate shortly after the fade-in completes. It
 * also keeps the view on top of its siblings. When the fade-out finishes, the view removes itself
 * from its parent before telling its own delegate.
 */
package com.ralreria.libs.widget.logoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.libs.widget.FloatingLayout;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FilePaths;

import java.io.IOException;

public class IOLogoView extends View implements IOFadeDrawable.Delegate {
	public interface Delegate {
		void onFadeOutStart(IOLogoView drawable);
		void onFadeOutDone(IOLogoView drawable);
		void onFirstDraw(IOLogoView logoView);
	}
	public boolean removeWhenDone = true;
	
	IOFadeDrawable drawable;
	
	public Delegate delegate;

	public IOLogoView(Context context) {
		this(context, null, 0);
	}

	public IOLogoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IOLogoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true); // catch the messages
		m_handler = new Handler();
	}
	
	Handler m_handler;
	
	public IOLogoView(Context context, View anyView) {
		this(context, anyView, null);
	}
	
	/**
	 * Adds itself, filling the parent, to the frame layout that FloatingLayout.lastFrameLayout
	 * finds from anyView. An empty path leaves no drawable, so onDraw paints plain black.
	 */
	public IOLogoView(Context context, View anyView, String logoPath) {
		this(context);
		FloatingLayout.lastFrameLayout(anyView).addView(this);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		if (!TextUtils.isEmpty(logoPath)) {
			// SVG paths go through the path-based IOFadeDrawable. Other files are decoded as
			// RGB_565 bitmaps sized from the device's smallest width. A decoding IOException is
			// only logged, and no drawable is set.
			if (FilePaths.getExtension(logoPath).equalsIgnoreCase("svg")) {
				setDrawable(new IOFadeDrawable(logoPath));
			} else {
				try {
					IOFadeDrawable iodrawable = new IOFadeDrawable(context.getResources(), BitmapUtils.decode(logoPath, Bitmap.Config.RGB_565, false, 
							BitmapUtils.getPixelCountForSize(DeviceInfo.getSmallestWidth())));
					setDrawable(iodrawable);
				} catch (IOException e) {
					Log.e(TAG, "Could not find" + logoPath);
				}
			}
		}
	}
	
	public void showDefaultLogo() {
		this.setDrawable(new IOFadeDrawable("asset://libs/SplashScreen/logo.svg"));
	}
	
	public void showDefaultLoading() {
		this.setDrawable(new IOFadeDrawable("asset://libs/SplashScreen/loading.svg"));
	}
	
	/**
	 * The previous drawable loses its callback and delegate, so it can no longer trigger redraws
	 * or this view's removal. dr must be non-null, because it is used at once. Resetting firstDraw
	 * makes the next onDraw restart the animation.
	 */
	public void setDrawable(IOFadeDrawable dr) {
		if (drawable!=null){
			drawable.setCallback(null);
			drawable.delegate = null;
		}
		drawable = dr;
		
		callback = new Drawable.Callback() {
			
			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {
				m_handler.removeCallbacks(what, who);
			}
			
			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {
				m_handler.postAtTime(what, who, when);
			}
			
			@Override
			public void invalidateDrawable(Drawable who) {
				// postInvalidate rather than invalidate, so redraw requests are accepted from any
				// thread.
				postInvalidate();
			}
		};
		drawable.setCallback(callback);
		drawable.delegate = this;
		drawable.startAnimating();
		firstDraw = false;
		updateBounds();
		invalidate();
	}
	
	/**
	 * Fits the drawable to 70% of the view width using its aspect ratio. If that is too tall, the
	 * height is limited to the view height minus 10dp and the width is recomputed. The result is
	 * centred. At density 1, a 1000x300 view with a 2:1 drawable gives 700x350, which is capped to
	 * 580x290 at left 210 and top 5.
	 */
	public void updateBounds() {
		if (drawable != null) {
			double aspect = ((double)drawable.getIntrinsicWidth()) / ((double)drawable.getIntrinsicHeight());
			// sizes so that it fits in
			int w = (int)(getWidth()*0.7);
			int h = (int)Math.round(w / aspect);
			if (h > getHeight() - DeviceInfo.dpToPixels(10)) {
				h = getHeight() - DeviceInfo.dpToPixels(10);
				w = (int)Math.round(h * aspect);
			}
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			drawable.setBounds(left, top, left + w, top + h);
			invalidate();
		}
	}
	
	/**
	 * Besides recentring, any size change replays the fade-in from the start.
	 */
	@Override
	public void onSizeChanged(int new_w, int new_h, int old_w, int old_h) {
		updateBounds();
		if (drawable!=null)drawable.startAnimating();
	}


	@Override
	public void onFadeOutStart(IOFadeDrawable drawable) {
		if (delegate != null) delegate.onFadeOutStart(this);
	}

	/**
	 * Always detaches from the parent first, then notifies the delegate.
	 */
	@Override
	public void onFadeOutDone(IOFadeDrawable drawable) {
		ViewGroup parent = (ViewGroup)getParent();
		if (parent != null) {
			parent.removeView(this); // destroy ourself
		}
		if (delegate != null) delegate.onFadeOutDone(this);
	}

	/**
	 * Only acts when the view has a parent and is not already its last child. The reorder is
	 * posted to the handler instead of being made during the current draw.
	 */
	public void forceFront() {
		// make sure we are in front, but only if we have a parent
		ViewGroup p = (ViewGroup)getParent();
		if (p != null && p.getChildAt(p.getChildCount()-1) != this) {
			// not in front, bring it forward
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					bringToFront();
					invalidate();
				}
			});
		}
	}
	
	void onFirstDraw() {
		if (delegate != null) {
			delegate.onFirstDraw(this);
		}	
	}
	
	/**
	 * firstDraw is cleared by setDrawable. fullShown is never cleared, so onFirstDraw is scheduled
	 * at most once per view.
	 */
	boolean firstDraw = false;

	boolean fullShown = false;
	
	@Override
	public void onDraw(Canvas canvas) {
		if (drawable == null) {
			canvas.drawARGB(255, 0, 0, 0);
			return;
		}
		if (!firstDraw) {
			drawable.startAnimating();		
			firstDraw = true;
		}
		// While fading out, the black backdrop uses the same alpha as the logo, so both fade
		// together. Otherwise the backdrop is opaque.
		if (drawable.isFadingOut()) {
			canvas.drawARGB(drawable.getFadeAlphai(), 0, 0, 0);
		} else {
			canvas.drawARGB(255, 0, 0, 0);
		}
		drawable.draw(canvas);
		// The fade-in has finished once the drawable is idle. The delegate's onFirstDraw runs 100
		// ms later on the UI thread.
		if (drawable.isIdle() && !fullShown) {
			fullShown = true;
			// change in UI thread
			postDelayed(new Runnable() {
				@Override
				public void run() {
					onFirstDraw();
				}
			}, 100);
		}
		forceFront();
	}
    
    /**
     * After 100 ms, raises the view and asks the drawable to fade out. This requires a drawable to
     * have been set.
     */
    public void doneIniting() {
    	Log.d(TAG, "done initing");
    	m_handler.postDelayed(new Runnable() {	
			@Override
			public void run() {
		    	Log.d(TAG, "FADING OUT");
				bringToFront(); // force to be in front
				drawable.fadeOut();		
			}
		}, 100);
    }

	private static final String TAG = "IOLogoView";
    
    Drawable.Callback callback;
}
