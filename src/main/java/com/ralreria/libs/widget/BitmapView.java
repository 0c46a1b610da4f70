/*
 * Displays a drawable, usually a BitmapDrawable, through the scroll and zoom transform delivered
 * by onMatrixChanged, and offers bitmap edits such as a 90 degree rotation and a downsampling
 * re-decode. New content goes through setDrawable or changeDrawable, which attach a shared
 * Drawable.Callback so a drawable that invalidates itself refreshes the view, and onDraw then
 * paints it under the stored matrix. An optional external Lock, set with setDrawableLock, guards
 * the drawable between drawing and changes made elsewhere. freezeDisplay snapshots the current
 * rendering into an offscreen bitmap that onDraw shows, with touches ignored, until
 * unfreezeDisplay or any drawable change.
 */
package com.ralreria.libs.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ralreria.colourvue.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;

public class BitmapView extends ScrollZoomView {
	static String TAG=BitmapView.class.getSimpleName();
	
	// 2x3 == 3:2
	public static double COMPARE_ASPECT_RATIO = 1.5;
	
	Drawable drawable;
	Drawable.Callback drawableCallback;
	/**
	 * Set whenever the matrix or the drawable changes and cleared after a full draw; while false,
	 * onDraw may reuse the drawing cache instead of redrawing the drawable.
	 */
	boolean drawableInvalidated;
	Handler handler;
	Paint mainPaint;
	boolean scaleSetup = false;
	Matrix matrix = new Matrix();
	
	/**
	 * Null means no locking: lock and unlock do nothing and tryLock reports success.
	 */
	Lock drawableLock = null;
	
	/**
	 * Owned here: freezeSize recycles it when the size changes or on unfreeze, so callers must not
	 * keep a reference to it.
	 */
	Bitmap frozenBitmap = null;
	boolean isFrozen = false;
	
	void initBitmapView(){
		// The Handler binds to the thread building the view, so runnables scheduled through the
		// drawable callback run there.
		this.handler = new Handler();
		mainPaint = new Paint();
		mainPaint.setFilterBitmap(true);
		mainPaint.setDither(true);
	}
	
	public BitmapView(Context context) {
		super(context);
		this.initBitmapView();
	}
	
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initBitmapView();
	}	

	@Override
	public void onMatrixChanged(Matrix m) {
		super.onMatrixChanged(m);
		// Copies the values rather than keeping m, so later edits to m by the caller do not move
		// the drawing until the next notification.
		matrix.set(m);
		drawableInvalidated = true;
	}

	public boolean drawDrawingCache(Canvas canvas) {
		if (this.isDrawingCacheEnabled()) {
			Bitmap bmp = this.getDrawingCache();
			if (bmp != null) {
				canvas.drawBitmap(bmp, 0, 0, null);
				return true;
			}
		}
		return false;
	}
	boolean inInvalidateDrawable = false;

	@Override
	public void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			// draw a backcolor and return as image cannot easily be rendered here
			canvas.drawRGB(250, 55, 55);
			return;
		}
		// Frozen takes priority over both the cache and the drawable.
		if (isFrozen ) {
			canvas.drawBitmap( frozenBitmap, 0, 0, null );
			return;
		}

		// A cached frame is enough when neither the matrix nor the drawable changed since the last
		// full draw.
		if (this.isDrawingCacheEnabled() && !drawableInvalidated) {
			if (this.drawDrawingCache(canvas))
				return;
		}

		if (this.drawable == null) {
			return;
		}

		// When another holder has the lock, a cached frame is shown instead of waiting; only
		// without a cache does the draw block on lock().
		boolean gotLock = this.tryLock();
		if (!gotLock) {
			// try draw the drawing cache
			if (this.drawDrawingCache(canvas))
				return;
		}
		if (!gotLock)
			this.lock();

		// Saving and restoring around concat keeps the zoom transform from leaking into anything
		// drawn on this canvas afterwards.
		int i = canvas.save();
		canvas.concat(matrix);
		drawable.draw(canvas);
		canvas.restoreToCount(i);
		drawableInvalidated = false;
		this.unlock();
	}

	/**
	 * Rotates the current bitmap 90 degrees into a new bitmap and shows it through setBitmap,
	 * which refits the content to the swapped width and height. On OutOfMemoryError it shrinks the
	 * image with scaleDown and tries again, but this call still returns false whatever the retry
	 * does; with no bitmap it shows an error toast.
	 */
	boolean rotateFace() {
		Matrix m = new Matrix();
		m.postRotate(90);
		Bitmap bmp = getBitmap();
		boolean rc;
		if (bmp != null) {
			try {
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				this.setBitmap(bmp);
				rc = true;
			} catch (OutOfMemoryError e) {
				try {
					scaleDown(2);
					rotateFace();
				} catch (IOException ex) {
					Log.d(TAG, ex.getMessage());
				}
				rc = false;
			}
		} else {
			Toast.makeText(this.getContext(), this.getContext().getString(R.string.picture_error), Toast.LENGTH_LONG).show();
			rc = false;
		}
		return rc;
	}
	
	/**
	 * Needs a displayed bitmap. Round-trips it through a quality 75 JPEG in the private file
	 * resizingTheFace and decodes with inSampleSize, so a factor of 2 turns 4000x3000 into
	 * 2000x1500. Each OutOfMemoryError while decoding doubles the factor (2, 4, 8...) and retries;
	 * the file is overwritten on every call.
	 */
	void scaleDown(int sampleSize) throws IOException {
		Bitmap bmp = getBitmap();
		Log.d(TAG, "scaleDown = " + sampleSize);
		FileOutputStream fos = this.getContext().openFileOutput("resizingTheFace", 0);
		bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		fos.close();
		FileInputStream fis = this.getContext().openFileInput("resizingTheFace");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inSampleSize = sampleSize;
		try {
			Bitmap scaled = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			this.setBitmap(scaled);
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "handled OutOfMemoryError: " + e.getMessage());
			fis.close();
			System.gc();
			scaleDown(sampleSize * 2);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!this.isInEditMode()) {
		}
	}
	
	/**
	 * Swaps the drawable under the lock, then sizes the scroll content to the drawable's intrinsic
	 * size and refits it; a null drawable empties the view and leaves the content size as it was.
	 */
	public void setDrawable(Drawable d) {
		lock();
		changeDrawable(d);
		if (d == null) {
			unlock();
			return;
		}
		this.setContentSize(d.getIntrinsicWidth(), d.getIntrinsicHeight());
		this.fitContents();
		unlock();
	}
	
	/**
	 * Created once and shared by every drawable set here; scheduled runnables are keyed by the
	 * drawable, so unscheduling removes only that drawable's runnables.
	 */
	public Drawable.Callback getDrawableCallBack() {
		if (this.drawableCallback == null) {
			this.drawableCallback = new Drawable.Callback() {
				public void unscheduleDrawable(Drawable who, Runnable what) {
					handler.removeCallbacks(what, who);
				}

				public void scheduleDrawable(Drawable who, Runnable what,
						long when) {
					handler.postAtTime(what, who, when);
				}

				public void invalidateDrawable(Drawable who) {
					// guard against re-entry while the bounds are updated
					if (!inInvalidateDrawable) {
						inInvalidateDrawable = true;
					} else
						return;

					// Reads the field drawable rather than who, so the content size follows
					// whatever is currently shown.
					setContentSize(drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					updateDrawableBounds();
					drawableInvalidated = true;
					invalidate();
					inInvalidateDrawable = false;
				}
			};
		}
		return this.drawableCallback;
	}
	
	/**
	 * Sets the drawable and registers the drawable callback on it
	 * 
	 * @param d the new drawable, can be {@code null}
	 */
	public void changeDrawable(Drawable d) {
		// A frozen snapshot is dropped first because it would still show the old content.
		unfreezeDisplay();
		if (this.drawable != null) {
			// also need to unregister call backs
			this.drawable.setCallback(null);
		}
		this.drawable = d;
		if (this.drawable != null) {
			this.drawable.setCallback(this.getDrawableCallBack());
			updateDrawableBounds();
		}
	}
	
	/**
	 * Requires a non-null drawable. Bounds are reset to (0, 0, intrinsic width, intrinsic height)
	 * only when they differ, so the drawable draws in content coordinates and the matrix alone
	 * positions it.
	 */
	public void updateDrawableBounds() {
		Rect b = this.drawable.getBounds();

		if (b.left != 0 || b.top != 0
				|| b.right != this.drawable.getIntrinsicWidth()
				|| b.bottom != this.drawable.getIntrinsicHeight()) {
			Log.d(TAG, "new bounds = " + b + this.drawable.getIntrinsicWidth() + "x" + this.drawable.getIntrinsicHeight());
			drawable.setBounds(0, 0, this.drawable.getIntrinsicWidth(),
					this.drawable.getIntrinsicHeight());
		}

	}
	
	/**
	 * Passing null leaves the view empty.
	 */
	public void setBitmap(Bitmap bits) {
		// clear existing drawable if there
		this.setDrawable(null);
		if (bits != null)
			this.setDrawable(new BitmapDrawable(this.getResources(), bits));
	}
	
	public void lock() {
		if (drawableLock != null)
			drawableLock.lock();
	}

	public void unlock() {
		if (drawableLock != null)
			drawableLock.unlock();
	}

	public boolean tryLock() {
		if (drawableLock != null)
			return drawableLock.tryLock();
		return true;
	}

	public void setDrawableLock(Lock lock) {
		this.drawableLock = lock;
	}	
	
	/**
	 * Only BitmapDrawable content is affected; other drawables are left as they are.
	 */
	public void highQuality() {
		this.lock();
		if (this.drawable instanceof BitmapDrawable) {
			BitmapDrawable b = (BitmapDrawable) this.drawable;
			b.setAntiAlias(true);
			b.setDither(true);
			b.setFilterBitmap(true);
			this.unlock();
			return;
		}
		this.unlock();
	}

	/**
	 * Unlike setBitmap, takes no lock and does not recompute the content size or fit for b;
	 * postInvalidate allows calling it off the UI thread.
	 */
	public void changeBitmap(Bitmap b) {
		this.changeDrawable(new BitmapDrawable(this.getResources(), b));
		this.drawableInvalidated = true;
		this.postInvalidate();
	}

	/**
	 * Calls a public no-argument getBitmap by reflection, so any drawable type exposing one works;
	 * a missing method or a failed call yields null.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable != null) {
			Bitmap bmp = null;

			try {
				Method m = drawable.getClass().getMethod("getBitmap",
						new Class[] {});
				bmp = (Bitmap) m.invoke(drawable);			
			} catch (NoSuchMethodException ex) {
			} catch (IllegalArgumentException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
			return bmp;
		}
		return null;
	}
	
	public Bitmap getBitmap() {
		Bitmap bmp;
		this.lock();
		bmp = BitmapView.getBitmapFromDrawable(this.drawable);
		this.unlock();
		return bmp;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}	

	/**
	 * A zero width or height releases the snapshot; an equal size keeps the existing bitmap; any
	 * other size recycles it and allocates a new ARGB_8888 one, e.g. 1080x1920 at 4 bytes per
	 * pixel is about 8 MB.
	 */
	void freezeSize( int width, int height ){
		if (width == 0 || height == 0){
			if ( frozenBitmap != null ){
				frozenBitmap.recycle();
				frozenBitmap = null;
			}
			return;
		}
		if ( frozenBitmap != null ){
			if ( frozenBitmap.getWidth() == width && frozenBitmap.getHeight() == height )
				return;
			// else, thaw
			frozenBitmap.recycle();
			frozenBitmap = null;
		}
		frozenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While frozen, touches are not consumed, so the snapshot cannot be scrolled or zoomed.
		if ( isFrozen )
			return false;
		return super.onTouchEvent(event);
	}

    @SuppressLint("WrongCall")
    public void freezeDisplay(){
    		try {
    			this.freezeSize(getWidth(), getHeight());
    			// onDraw is called directly to render into the snapshot, and isFrozen is set only
    			// afterwards so this draw paints the live drawable rather than the snapshot; if
    			// allocation fails the view stays live.
    			onDraw(new Canvas(frozenBitmap));
    			isFrozen=true;
    		} catch (OutOfMemoryError e) {
    		}
    		return;
    }
    
	/**
	 * Clears the flag before recycling so the next onDraw never draws the released bitmap.
	 */
	public void unfreezeDisplay() {
		isFrozen = false;
		freezeSize(0, 0);
	}
    
	public boolean isFrozen() {
		return isFrozen;
	}	
    
	
}
