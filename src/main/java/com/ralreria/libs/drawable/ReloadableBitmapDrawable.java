/*
 * A Drawable that holds a bitmap only while it is needed and reloads it from a BitmapLoader on a
 * shared background HandlerThread. When draw() finds no bitmap it calls startLoading, which marks
 * the drawable as updating, notifies the listener and posts a LoadRunner. The runner decodes the
 * bitmap under the drawable's lock, stores it, and posts an InvalidateRunnable to the main thread
 * so the next draw shows it. Static helpers find these drawables inside scroll views through
 * registered extractors and call unload() on those outside the visible area. Drawing supports
 * aspect-fit, rounded-corner masking, and separate paints for pressed, selected and disabled
 * states.
 */
package com.ralreria.libs.drawable;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.ralreria.libs.helper.BitmapLoader;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.libs.utils.ReopenableStream;
import com.ralreria.libs.widget.BannerImage;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class ReloadableBitmapDrawable extends Drawable {

	public interface OnLoadListener {
		public void onLoad(ReloadableBitmapDrawable rbDrawable);
	}
	
	static final String TAG = ReloadableBitmapDrawable.class.getSimpleName();
	
	/**
	 * Weak references to every constructed instance, so unloadAll and unloadSection can reach them
	 * without keeping them alive; each constructor adds one, and cleared entries are pruned only
	 * by cleanList.
	 */
	static ArrayList<WeakReference<ReloadableBitmapDrawable>> loadedList = new ArrayList<WeakReference<ReloadableBitmapDrawable>>();
	/**
	 * handler runs LoadRunner work on the background thread; mainHandler posts invalidation back
	 * to the UI thread. Both are created together with thread by the first constructor call.
	 */
	static Handler handler, mainHandler;
	static HandlerThread thread;
	
	static Random randomGen = new Random();
	static int loadCount = 0;
	
	public enum CornerRadiusValueType
	{
		NONE,
		ABSOLUTE,
		PERCENT_WIDTH,
		PERCENT_HEIGHT,
		PERCENT_MIN,
		PERCENT_MAX
	}
	
	/**
	 * Pixel budget passed to bmpLoader.load by each LoadRunner run; it is read once per load under
	 * the drawable's lock.
	 */
	public int maxPixelCount = BitmapUtils.getPixelCountForSize(32);
	
	/**
	 * Runs on the main thread after a load stores a bitmap. It clears willInvalidate, which lets
	 * draw() render the bitmap again, and then requests a redraw.
	 */
	class InvalidateRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (ReloadableBitmapDrawable.this) {
				willInvalidate = false;
			}
			if (bitmap != null) {
				invalidateSelf();
			}
		}
	}
	
	/**
	 * Holds the drawable only weakly, so a queued load does not keep a discarded drawable alive; a
	 * cleared reference makes run and load return without work.
	 */
	static class LoadRunner implements Runnable {
		WeakReference<ReloadableBitmapDrawable> drawableRef;
		
		public void setRef(ReloadableBitmapDrawable dr)
		{
			drawableRef = new WeakReference<ReloadableBitmapDrawable>(dr);
		}
		
		@Override
		public void run() {
			ReloadableBitmapDrawable drawable = drawableRef.get();
			if (drawable != null)
				load();
		}
		
		ReloadableBitmapDrawable getRef()
		{
			return drawableRef.get();
		}
		
		/**
		 * Performs one load while holding the drawable's lock for the whole decode. It exits early
		 * and clears updating when loading has been cancelled (okToLoad false) or a bitmap is
		 * already present. On an IOException or OutOfMemoryError the bitmap stays null and
		 * updating is cleared, so a later draw() can retry.
		 */
		public void load()
		{
			ReloadableBitmapDrawable drawable = getRef();
			if (drawable != null) {
				synchronized(drawable) {
					// updating is false when nothing asked for this load, so a stray post does
					// nothing.
					if (!drawable.updating)
					    return;
					if (!drawable.okToLoad) {
						drawable.updating = false;
						return;
					}
					else if (drawable.bitmap != null) {
						drawable.updating = false;
						return;
					}
					
					Bitmap bmp = null;
					
					int maxPixelCount = drawable.maxPixelCount;
					try {
						// Shared counter of load attempts; it is incremented on the loader thread.
						loadCount++;
						
						bmp = drawable.bmpLoader.load(maxPixelCount);
					
						// The reference is read again after the decode; if the drawable has been
						// collected, the decoded bitmap is dropped.
						drawable = getRef();
						if (drawable == null) bmp = null;
					}
					catch (IOException e) {
						drawable = getRef();
						if (drawable != null) {
							synchronized(drawable) {
								drawable.bitmap = null;
								drawable.updating = false;
							}
						}
						return;
					}
					catch (OutOfMemoryError e) {
						drawable = getRef();
						if (drawable != null) {
							synchronized(drawable) {
								drawable.bitmap = null;
								drawable.updating = false;
							}
						}
						return;
					}
					
					if (bmp != null) {
						try {
							// Local flag; it is separate from the drawable's own willInvalidate
							// field, which is set further down.
							boolean willInvalidate = true;
							synchronized (drawable) {
								// A size fixed by forceWidth is kept; otherwise the decoded
								// bitmap's dimensions become the intrinsic size.
								if (!drawable.sizeForced) {
									drawable.width = bmp.getWidth();
									drawable.height = bmp.getHeight();
								}
								
								// The result is kept only if loading is still wanted; otherwise it
								// is recycled at once and no redraw is scheduled.
								if (drawable.okToLoad) {
								    drawable.bitmap = bmp;
								}
								else {
									bmp.recycle();
									willInvalidate = false;
								}
								// Cleared after every stored or discarded result, so a new draw()
								// must set it again before another load can proceed.
								drawable.okToLoad = false;
							}
							if (!willInvalidate) {
								synchronized(drawable) {
									drawable.updating = false;
								}
								return;
							}
							
							// willInvalidate blocks drawing until the posted runnable fires, 1 to
							// 50 ms later because nextInt(50) returns 0..49; the random delay
							// spreads the redraws of many drawables that finish together.
							drawable.willInvalidate = true;
							mainHandler.postDelayed(drawable.invalidateRunnable, randomGen.nextInt(50) + 1);
							drawable.updating = false;
						} catch (OutOfMemoryError e) {
							drawable = getRef();
							if (drawable != null) {
								synchronized(drawable) {
									drawable.bitmap = null;
									drawable.updating = false;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks backwards so that removing an index does not shift entries that have not been visited
	 * yet.
	 */
	public static void cleanList()
	{
		synchronized(loadedList) {
			for (int i = loadedList.size() - 1; i >= 0; i--) {
				if (loadedList.get(i).get() == null) loadedList.remove(i);
			}
		}
	}
	
	/**
	 * Collects reloadable drawables from a drawable itself or from the top-level layers of a
	 * LayerDrawable; nested layers are not searched. A null or other drawable gives an empty list.
	 */
	public static ArrayList<ReloadableBitmapDrawable> extractFromDrawable(Drawable drawable)
	{
		ArrayList<ReloadableBitmapDrawable> drs = new ArrayList<ReloadableBitmapDrawable>();
		if (drawable instanceof ReloadableBitmapDrawable) {
			drs.add((ReloadableBitmapDrawable)drawable);
		}
		else if (drawable instanceof LayerDrawable) {
			LayerDrawable l = (LayerDrawable)drawable;
			for (int i = 0; i < l.getNumberOfLayers(); i++) {
				Drawable d = l.getDrawable(i);
				if (d instanceof ReloadableBitmapDrawable) {
					drs.add((ReloadableBitmapDrawable)d);
				}
			}
		}
		return drs;
	}
	
	static Rect testRect = new Rect();
	
	/**
	 * Checks only the direct children of curGroup and unloads every reloadable drawable of a child
	 * that has no visible part, or of every child when the scroll view is not shown. Returns how
	 * many drawables were unloaded.
	 */
	public static int unloadUnseen(ViewGroup scroll, ViewGroup curGroup)
	{
		int unloaded = 0;
		boolean isShown = scroll.isShown();
		for (int i = 0; i < curGroup.getChildCount(); i++) {
			View v = curGroup.getChildAt(i);
			ArrayList<ReloadableBitmapDrawable> rDrawables = getFromView(v);
			if (rDrawables != null) {
				scroll.getHitRect(testRect);
				// getLocalVisibleRect overwrites testRect and returns false when no part of the
				// child is visible.
				if (!isShown || !v.getLocalVisibleRect(testRect) ) {
					for (ReloadableBitmapDrawable drawable : rDrawables) {
						drawable.unload();
						unloaded ++;
					}
				}
			}
		}
		return unloaded;
	}
	
	/**
	 * Traverses the whole content of the enclosing scroll view depth-first with an explicit stack,
	 * starting from the scroll view's first child, and calls the per-group overload for each
	 * ViewGroup so that every level is checked.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void unloadUnseen(ViewGroup group)
	{
		ViewGroup scroll = getScroll(group);
		if (scroll != null) {
			ArrayList<View> views = new ArrayList<View>();
			views.add(scroll.getChildAt(0));
			
			int total = 0;
			while (views.size() > 0) {
				View item = views.remove(views.size() - 1);
				if (item instanceof ViewGroup) {
					total += unloadUnseen(scroll, (ViewGroup)item);
					addChildrenToList(views, (ViewGroup)item);
				}
			}
		}
		else {
			// Thrown when neither group nor any ancestor is a ScrollView or HorizontalScrollView.
			throw new RuntimeException("Scroll not found; must be attached to scroll view before calling");
		}
	}
	
	/**
	 * Holds the list lock while unloading, so instances constructed meanwhile wait in their
	 * constructor until it finishes.
	 */
	public static void unloadAll()
	{
		synchronized(loadedList) {
			for (WeakReference<ReloadableBitmapDrawable> refDrawable : loadedList) {
				ReloadableBitmapDrawable drawable = refDrawable.get();
				if (drawable != null) drawable.unload();
			}
		}
	}
	
	/**
	 * Unloads only live drawables whose sectionId equals id.
	 */
	public static void unloadSection(int id)
	{
		synchronized(loadedList) {
			for (WeakReference<ReloadableBitmapDrawable> refDrawable : loadedList) {
				ReloadableBitmapDrawable drawable = refDrawable.get();
				if (drawable != null && drawable.sectionId == id) {
					drawable.unload();
				}
			}
		}
	}
	
	/**
	 * Includes the starting view itself and stops at the first parent that is not a ViewGroup,
	 * returning null there.
	 */
	static ViewGroup getScroll(ViewGroup view)
	{
		while (view != null) {
			if (view instanceof HorizontalScrollView || view instanceof ScrollView) {
				return view;
			}
			ViewParent parent = view.getParent();
			view = parent instanceof ViewGroup ? (ViewGroup)parent : null;
		}
		return null;
	}
	
	public static void addChildrenToList(ArrayList<View> list, ViewGroup parent)
	{
		for (int i = 0; i < parent.getChildCount(); i++) {
			list.add(parent.getChildAt(i));
		}
	}
	
	/**
	 * Same as the two-argument form with hardware layers left allowed.
	 */
	public static void makeScrollReloadable(ViewGroup group)
	{
		makeScrollReloadable(group, false);
	}
	
	/**
	 * Listener attached by makeScrollReloadable. Each time a drawable starts loading, it unloads
	 * the unseen drawables in the same scroll content, which bounds how many bitmaps stay in
	 * memory at once.
	 */
	static class UnloadUnseenListener implements OnLoadListener {
		final ViewGroup child;
		UnloadUnseenListener(ViewGroup child)
		{
			this.child = child;
		}

		@Override
		public void onLoad(ReloadableBitmapDrawable rbDrawable) {
			ReloadableBitmapDrawable.unloadUnseen(child);
		}
		
	}
	
	/**
	 * Prepares a scroll view for reloading. On API 11 and above it sets the scroll view's layer
	 * type (software only when forced) and clears the layer type of every descendant. It then
	 * disables drawing caches, and gives every reloadable drawable found an UnloadUnseenListener.
	 * Only drawables present at this call get the listener.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void makeScrollReloadable(ViewGroup group, boolean forceSoftwareDraw)
	{
		ViewGroup scroll = getScroll(group);
		if (scroll != null) {
			// Requires the scroll view's first child to be a ViewGroup; any other view makes this
			// cast throw.
			ViewGroup child = (ViewGroup)scroll.getChildAt(0);
    		final OnLoadListener onLoad = new UnloadUnseenListener(child);
			
			// setLayerType exists only from API 11, hence the guard.
			if (DeviceInfo.getAPILevel() >= 11) {
				if (forceSoftwareDraw) {
					scroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				else {
					scroll.setLayerType(View.LAYER_TYPE_NONE, null);
				}
				
				ArrayList<View> children = new ArrayList<View>();
				children.add(child);
				while (children.size() > 0) {
					View item = children.remove(children.size() - 1);
					
					item.setLayerType(View.LAYER_TYPE_NONE, null);
					if (item instanceof ViewGroup) {
				    	addChildrenToList(children, (ViewGroup)item);
					}
				}
			}

			scroll.setDrawingCacheEnabled(false);
			
			ArrayList<View> views = new ArrayList<View>();
			views.add(child);

			while (views.size() > 0) {
				View item = views.remove(views.size() - 1);
				item.setDrawingCacheEnabled(false);
				if (item instanceof ViewGroup) {
					addChildrenToList(views, (ViewGroup)item);
				}

				// Drawables are found through the registered extractors, so views they do not
				// recognise are skipped.
				ArrayList<ReloadableBitmapDrawable> rArray = getFromView(item);
				if (rArray != null) {
					for (ReloadableBitmapDrawable rDrawable : rArray) {
						rDrawable.setOnLoadListener(onLoad);
					}
				}

			}

		}
		else {
			throw new RuntimeException("Scroll not found; must be attached to scroll view before calling");
		}
	}
	
	/**
	 * Extractors that getFromView tries in order; the two basic ones are added once, by the first
	 * constructor call.
	 */
	static ArrayList<ExtractReloadable> extractFunctions = new ArrayList<ReloadableBitmapDrawable.ExtractReloadable>();
	
	public interface ExtractReloadable
	{
		public ArrayList<ReloadableBitmapDrawable> extract(View v);
	}
	
	static class ImageViewExtractor implements ExtractReloadable
	{

		@Override
		public ArrayList<ReloadableBitmapDrawable> extract(View v) {
			if (v instanceof ImageView) {
				return extractFromDrawable(((ImageView)v).getDrawable());
			}
			return null;
		}
	}
	
	static class BannerImageExtractor implements ExtractReloadable
	{

		@Override
		public ArrayList<ReloadableBitmapDrawable> extract(View v) {
			if (v instanceof BannerImage) {
				return extractFromDrawable(((BannerImage)v).getDrawable());
			}
			return null;
		}
	}
	
	public static void initBasicExtractions()
	{
		extractFunctions.add(new ImageViewExtractor());
		extractFunctions.add(new BannerImageExtractor());
	}
	
	/**
	 * Returns the first non-empty list any extractor yields, or null, never an empty list, when
	 * none matches.
	 */
	public static ArrayList<ReloadableBitmapDrawable> getFromView(View v)
	{
		final int N = extractFunctions.size();
		ArrayList<ReloadableBitmapDrawable> list;
		for (int i = 0; i < N; i++) {
			list = extractFunctions.get(i).extract(v);
			if (list != null && list.size() > 0) return list;
		}
		return null;
	}
	
	OnLoadListener mOnLoad = null;
	
	public ReloadableBitmapDrawable()
	{
		// Lazy one-time setup of the shared loader thread, both handlers and the basic extractors.
		if (thread == null) {
			thread = new HandlerThread("bitmapreloadable");
			thread.start();
			handler = new Handler(thread.getLooper());
			mainHandler = new Handler(Looper.getMainLooper());
			initBasicExtractions();
		}
		invalidateRunnable = new InvalidateRunnable();
		loadRunnable = new LoadRunner();
	    loadRunnable.setRef(this);
		// Pruning cleared references on each construction keeps loadedList from growing with
		// collected drawables.
		cleanList();
		synchronized(loadedList) {
			loadedList.add(new WeakReference<ReloadableBitmapDrawable>(this));
		}

	    defaultPaint = new Paint();
	    defaultPaint.setDither(true);
	    defaultPaint.setAntiAlias(true);
	    defaultPaint.setFilterBitmap(true);
		
		// Starts with square corners; the mask paint is created only when a rounded type is set.
		setRoundCorner(CornerRadiusValueType.NONE, 0.f);
	}
	
	/**
	 * Wraps an existing bitmap with no loader, so unload() never recycles it and its size comes
	 * from the bitmap.
	 */
	public ReloadableBitmapDrawable(Bitmap bmp)
	{
		this();
		bitmap = bmp;
		if (bmp != null) {
			width = bmp.getWidth();
			height = bmp.getHeight();
		}
		bmpLoader = null;
	}
	
	public ReloadableBitmapDrawable(ReopenableStream openable)
	{
		this();
		setReopenable(openable);
	}
	
	public ReloadableBitmapDrawable(AssetManager m, String src)
	{
		this();
		setReopenable(new ReopenableStream.AssetReopenableStream(m, src));
	}
	
	public ReloadableBitmapDrawable(File f)
	{
		this();
		setReopenable(new ReopenableStream.FileReopenableStream(f));
	}

	/**
	 * Names with an svg extension (any case) use the SVG loader, which is later told the display
	 * size; others go through a reopenable stream.
	 */
	public ReloadableBitmapDrawable(String imageSrcString)
	{
		this();
		String ext = FilePaths.getExtension(imageSrcString);
		if (ext.equalsIgnoreCase("svg")) {
			setLoader(new BitmapLoader.SVGBitmapLoader(imageSrcString));
		}
		else {
			setReopenable(ReopenableStream.createReopenable(imageSrcString));
		}
	}
	
	public ReloadableBitmapDrawable(BitmapLoader bloader)
	{
		this();
		setLoader(bloader);
	}
	
	/**
	 * Shares the parent's loader but not its bitmap, corner settings or paints, so the copy
	 * decodes its own bitmap.
	 */
	public ReloadableBitmapDrawable(ReloadableBitmapDrawable parent)
	{
		this();
		setLoader(parent.bmpLoader);
	}
	
	public ReloadableBitmapDrawable duplicate()
	{
		return new ReloadableBitmapDrawable(this);
	}
	
	public void callOnLoad()
	{
		if (mOnLoad != null)
			mOnLoad.onLoad(this);
	}
	
	public void setOnLoadListener(OnLoadListener listener)
	{
		this.mOnLoad = listener;
	}
	
	/**
	 * A non-null loader resets the size to -1, so the next intrinsic-size query reads it from the
	 * loader.
	 */
	public void setLoader(BitmapLoader bloader)
	{
		this.bmpLoader = bloader;
		if (this.bmpLoader != null) {
			width = height = -1;
		}
	}
	
	/**
	 * Values of zero or less mean the size is unknown; the loader's original dimensions are then
	 * used.
	 */
	void decodeSize()
	{
		if (width <= 0 || height <= 0) {
			width = bmpLoader.getOriginalWidth();
			height = bmpLoader.getOriginalHeight();
		}
	}
	
	public void setReopenable(ReopenableStream stream)
	{
		if (stream == null) {
			setLoader(null);
		}
		else {
			setLoader(new BitmapLoader.ReopenableBitmapLoader(stream));
		}
	}
	
	/**
	 * Sets the width, keeping the current aspect ratio when a height is known
	 */
	public void forceWidth(int width)
	{
		// With no usable height both sides become width and the size is not marked forced.
		// Example: 200x100 and forceWidth(50) gives aspect 2.0, height round(50/2)=25, and marks
		// the size forced.
		if (height <= 2) {
			this.width = width;
			this.height = width;
		}
		else {
			float aspect = (float) this.width / this.height;
			this.width = width;
			this.height = Math.round(this.width / aspect);
			sizeForced = true;
		}
		// Guards a near-flat result: 1000x3 forced to 100 gives round(100/333.3)=0, so the height
		// becomes 100.
		if (this.height <= 2) this.height = width;
	}
	
	Bitmap bitmap;
	BitmapLoader bmpLoader;
	
	int width = 32, height = 32;
	
	/**
	 * True from startLoading until LoadRunner finishes or aborts; it prevents a second load from
	 * being queued.
	 */
	boolean updating = false;
	/**
	 * Set by each draw(), and cleared by unload() and after every load, so only a drawable drawn
	 * since the last unload keeps its decoded bitmap.
	 */
	boolean okToLoad = false;
	
	int sectionId = 0;
	
	LoadRunner loadRunnable;
	Runnable invalidateRunnable;
	boolean willInvalidate = false;
	boolean sizeForced;
	
	/**
	 * The listener is called before the load is posted, on the thread that called draw(), while
	 * this drawable is locked.
	 */
	public void startLoading()
	{
		synchronized(this) {
			if (!updating) {
				updating = true;
				callOnLoad();
				handler.postDelayed(loadRunnable, 1);
			}
		}
	}
	
	/**
	 * Cancels any pending load result and the pending redraw. Only bitmaps that came from a loader
	 * are recycled, because they can be decoded again later.
	 */
	public void unload()
	{
		synchronized(this) {
			okToLoad = false;
			if (bitmap != null && bmpLoader != null) {
				bitmap.recycle();
				bitmap = null;
			}
			mainHandler.removeCallbacks(invalidateRunnable);
			willInvalidate = false;
		}
	}

	Paint defaultPaint;
	Paint pressPaint;
	Paint selectPaint;
	Paint disablePaint;
	boolean keepAspect = true;
	
    Paint mCornerMaskPaint;
    CornerRadiusValueType mCornerRadiusValueType;
    float mCornerRadiusValue;
    float mCornerRadius;
    Rect aspectRect = new Rect();
    Rect bitmapRect = new Rect();
    RectF boundRectF = new RectF();

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// SVG loaders rasterise at the display size, so they are updated whenever the bounds
		// change.
		if (bmpLoader instanceof BitmapLoader.SVGBitmapLoader)
			((BitmapLoader.SVGBitmapLoader)bmpLoader)
					.setDisplaySize(bounds.width(), bounds.height());
		// Percent values are fractions of a side. Example: PERCENT_MIN 0.1 with 200x100 bounds
		// gives a radius of 0.1 × 100 = 10.
		switch(mCornerRadiusValueType)
		{
			case ABSOLUTE:
				mCornerRadius = mCornerRadiusValue;
				break;
			case PERCENT_HEIGHT:
				mCornerRadius = bounds.height() * mCornerRadiusValue;
				break;
			case PERCENT_MAX:
				mCornerRadius = Math.max(bounds.width(),
						bounds.height()) * mCornerRadiusValue;
				break;
			case PERCENT_MIN:
				mCornerRadius = Math.min(bounds.width(),
						bounds.height()) * mCornerRadiusValue;
				break;
			case PERCENT_WIDTH:
				mCornerRadius = bounds.width() * mCornerRadiusValue;
				break;
			default:
				mCornerRadius = 0;
				break;
		}
		boundRectF.set(bounds);
	}
	
	/**
	 * Percent types are clamped to 0..1, so 1.5 is stored as 1; absolute values are kept as given.
	 * The radius in pixels is computed only by onBoundsChange.
	 */
	public void setRoundCorner(CornerRadiusValueType type, float value)
	{
		if (type != CornerRadiusValueType.NONE
				&& mCornerMaskPaint == null)
		{
			mCornerMaskPaint = new Paint();
			mCornerMaskPaint.setAntiAlias(true);
			mCornerMaskPaint.setColor(Color.WHITE);
			mCornerMaskPaint.setStyle(Paint.Style.FILL);
		}
		switch(type)
		{
			case PERCENT_HEIGHT:
			case PERCENT_WIDTH:
			case PERCENT_MIN:
			case PERCENT_MAX:
				if (value  > 1)
					value = 1;
				else if (value < 0)
					value = 0;
				break;
			default:
				break;
		}
		mCornerRadiusValueType = type;
		mCornerRadiusValue = value;
	}
	
	public boolean hasState()
	{
		return mHasState;
	}

	public void setPressPaint(Paint p)
	{
		pressPaint = p;
	}
	
	public void setSelectPaint(Paint p)
	{
		selectPaint = p;
	}
	
	public void setDisablePaint(Paint p)
	{
		disablePaint = p;
	}
	
	public Paint getDefaultPaint()
	{
		if (defaultPaint == null) {
			defaultPaint = new Paint();
			defaultPaint.setDither(true);
			defaultPaint.setAntiAlias(true);
			defaultPaint.setFilterBitmap(true);
		}
		return defaultPaint;
	}
	
	public Paint getPressPaint()
	{
		if (pressPaint == null) {
			pressPaint = new Paint();
			pressPaint.setDither(true);
			pressPaint.setAntiAlias(true);
			pressPaint.setFilterBitmap(true);
		}
		return pressPaint;
	}
	
	public Paint getSelectPaint()
	{
		if (selectPaint == null) {
			selectPaint = new Paint();
			selectPaint.setDither(true);
			selectPaint.setAntiAlias(true);
			selectPaint.setFilterBitmap(true);
		}
		return selectPaint;
	}
	
	public Paint getDisablePaint()
	{
		if (disablePaint == null) {
			disablePaint = new Paint();
			disablePaint.setDither(true);
			disablePaint.setAntiAlias(true);
			disablePaint.setFilterBitmap(true);
		}
		return disablePaint;
	}
	
	public void drawBitmap(Canvas canvas, Bitmap bmp, Rect bounds)
	{
		// Later checks win, so disabled takes precedence over pressed, and pressed over selected;
		// a state paint that is not set falls back to the previous choice.
		Paint paint = defaultPaint;
		if (mIsSelected && selectPaint != null) paint = selectPaint;
		if (mIsPressed && pressPaint != null) paint = pressPaint;
		if (mIsDisabled && disablePaint != null) paint = disablePaint;

        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        float baspect = (float)bmp.getWidth() / bmp.getHeight();
        Rect dstRect;
        // Aspect ratios that differ by less than 0.1% fill the bounds directly, as does keepAspect
        // being false.
        if (Math.abs(baspect / ((float)bounds.width() / bounds.height()) - 1) < 0.001f || !keepAspect) {
            dstRect = bounds;
        }
        else {
            int top, left;
            // Fits inside the bounds and centres. Example: a 100x100 bitmap in 200x100 bounds
            // gives height 200, which is too tall, so it becomes 100x100 at left + 50, top + 0.
            int width = bounds.width(), height = Math.round(bounds.width() / baspect);
            if (height > bounds.height()) {
            	height = bounds.height();
                width = Math.round(height * baspect);
            }
            left = bounds.left + (bounds.width() - width)/2;
            top = bounds.top + (bounds.height() - height)/2;
            aspectRect.set(left, top, left + width, top + height);
            dstRect = aspectRect;
        }
        
        if (mCornerRadiusValueType != CornerRadiusValueType.NONE) {
            // The layer covers boundRectF and is composited back through the chosen state paint,
            // so alpha and colour filter take effect when the layer is restored.
            int layer = canvas.saveLayer(boundRectF, paint, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        	mCornerMaskPaint.setXfermode(null);
            canvas.drawRoundRect(boundRectF, mCornerRadius, mCornerRadius, mCornerMaskPaint);
        	// SRC_IN keeps bitmap pixels only where the white rounded rectangle was just drawn,
        	// which clips the corners.
        	mCornerMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        	canvas.drawBitmap(bitmap, bitmapRect, dstRect, mCornerMaskPaint);
            canvas.restoreToCount(layer);
        }
        else {
        	canvas.drawBitmap(bitmap, bitmapRect, dstRect, paint);
        }
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		synchronized (this) {
			// Drawing marks the bitmap as wanted, which lets a running or later load keep its
			// result.
			okToLoad = true;
			// Nothing is drawn while a load is in progress or its redraw is still pending; only a
			// missing bitmap triggers a load.
			if (bitmap != null && !updating && !willInvalidate) {
				drawBitmap(canvas, bitmap, bounds);
			}
			else {
				if (bitmap == null) {
					startLoading();
				}
			}
		}
	}

	public synchronized Bitmap getBitmap()
	{
		return bitmap;
	}
	
	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		defaultPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		defaultPaint.setColorFilter(cf);
	}

	/**
	 * Unknown sizes are filled from the loader on demand, without decoding the bitmap.
	 */
	@Override
	public int getIntrinsicWidth() {
		decodeSize();
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		decodeSize();
		return height;
	}
	
	// state
	
	boolean mHasState = false;
	boolean mIsPressed = false;
	boolean mIsSelected = false;
	boolean mIsDisabled = false;
	
	@Override
	public boolean isStateful() {
		// State tracking is opt-in through setHasState.
		if (mHasState) {
			return true;
		} else {
			return super.isStateful();
		}
	}
	
	@Override
	protected boolean onStateChange(int[] stateSet) {
		boolean stateChanged = false;
		if (!mHasState) {
			stateChanged = super.onStateChange(stateSet);
		} else {
			boolean isPressed = false;
			boolean isSelected = false;
			// A state set without state_enabled counts as disabled.
			boolean isDisabled = true;
			if (stateSet != null) {
				for (int state : stateSet) {
					if (state == android.R.attr.state_pressed) {
						isPressed = true;
					} else if (state == android.R.attr.state_selected || state == android.R.attr.state_checked) {
						isSelected = true;
					} else if (state == android.R.attr.state_enabled) {
						isDisabled = false;
					}
				}
			}

			if (isPressed != mIsPressed) {
				stateChanged= true;
				mIsPressed = isPressed;
			}
	
			if (isSelected != mIsSelected) {
				stateChanged= true;
				mIsSelected = isSelected;
			}

			if (isDisabled != mIsDisabled) {
				stateChanged= true;
				mIsDisabled = isDisabled;
			}
			
			if (stateChanged) {
				invalidateSelf();
			}
		}
		return stateChanged;
	}
	
	/**
	 * Turning state off clears pressed and selected but keeps mIsDisabled, and redraws only if
	 * either flag was set.
	 */
	public void setHasState(boolean state) {
		boolean needsRedraw = false;
		if (!state) {
			needsRedraw = (mIsPressed || mIsSelected);
			mIsPressed = mIsSelected = false;
		}
		mHasState = state;
		if (needsRedraw) {
			invalidateSelf();
		}
	}
}
