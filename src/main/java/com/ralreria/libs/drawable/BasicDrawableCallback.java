/*
 * Implements Drawable.Callback for a drawable with no host of its own, redrawing the one view or
 * drawable given to the constructor and running animation frames on a Handler.
 */
package com.ralreria.libs.drawable;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

/**
 * Forwards drawable notifications to a view or drawable on behalf of the drawable
 *
 */
public class BasicDrawableCallback implements Drawable.Callback {
	/**
	 * Bound to the looper of the thread that builds this object.
	 */
	Handler handler = new Handler();
	View view;
	Drawable drawable;
	
	public BasicDrawableCallback(View targetView) {
		view = targetView;
	}
	
	public BasicDrawableCallback(Drawable targetDrawable) {
		drawable = targetDrawable;
	}
	
	@Override
	public void invalidateDrawable(Drawable who) {
		if (view != null) view.invalidate();
		if (drawable != null) drawable.invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		// The drawable is the token, so unscheduleDrawable removes only that drawable's runnable.
		handler.postAtTime(what, who, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		handler.removeCallbacks(what, who);
	}

}
