package com.ralreria.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralreria.libs.utils.AssertUtils;
import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.math.NumberUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@Deprecated
public class BitmapUtils {

	private static final String TAG = "BitmapUtils";
	/** Reference memory class for the default pixel count of 1.44 MP */
	public static final int REFERENCE_MEMORY_CLASS = 64;
	
	private static int defaultMaxPixelCount;  
	
	static {
		// 1200*1200 = 1,440,000 pixels at memory class 64. A device with memory class 128 gets
		// 2,880,000.
		setDefaultPixelCount(1200 *1200, REFERENCE_MEMORY_CLASS);
	}
	
	/**
	 * Decodes a bitmap subsampled by powers of two to at most maxWanted pixels.
	 * A negative maxWanted forces a subsampling of its magnitude, which must be a power of two.
	 */
	@TargetApi(11)
	public static Bitmap decodeWPC(ReopenableStream rstream, Bitmap.Config bmpConfig, int maxWanted) throws IOException {
		int sampleSize;
		if (maxWanted < 0) {
			sampleSize = -maxWanted;
			// Only a power of two is accepted, so the forced value passes to inSampleSize
			// unchanged.
			if (!NumberUtils.isPowerOf(2, sampleSize))
				throw new IllegalArgumentException("Magnitude of negative pixel count must be power of two.");
		}
		else
			sampleSize = getSampleScale(rstream, maxWanted);
		
		// -1 comes from a null stream or a failed bounds read, and 0 from any other exception in
		// getSampleScale. Both end the decode with null.
		if (sampleSize <= 0) {
			Log.e(TAG, "Could not determine sample size for bitmap.");
			return null;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Density scaling is off, so inSampleSize is the only thing that shrinks the result.
		opts.inScaled           = false;
		opts.inDither           = true;
		opts.inSampleSize       = sampleSize;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = bmpConfig;
		
		InputStream stream = null;
		try {
			stream = rstream.reopen();
			Bitmap bmp = BitmapFactory.decodeStream(stream, null, opts);
			// Closing here lets a close error surface as IOException on the success path.
			// closeQuietly then covers the exception paths.
			stream.close();
			return bmp;
		}
		finally {
			IOUtils.closeQuietly(stream);
		}
	}

	
	/**
	 * Sets the default pixel count to n.
	 * @param n number of pixels (not width or height) must be >= 4.
	 */
	public static void setDefaultPixelCount(int n) {
		if (n < 4) throw new IllegalArgumentException("n must be >= 4; given: " + n);
		defaultMaxPixelCount = n;	
	}
	
	/**
	 * Sets the default pixel count to : n * device.memoryClass / refClass
	 * Note not width or height, but pixels ( = width x height )
	 */
	
	public static void setDefaultPixelCount(int n, double refClass) {
		if (n < 4) throw new IllegalArgumentException("n must be >= 4; given: " + n);
		// The scaled count must still be at least 4, or the one-argument overload throws. A small
		// memory class can cause this even when n itself passes.
		setDefaultPixelCount((int)((double) n * DeviceInfo.getMemoryClass() / refClass));
	}
	
	
	public static int getDefaultMaxPixelCount() {
		return defaultMaxPixelCount;
	}
	
	
	public static int getPixelCountFromPercentMemClass(double percentMem, Bitmap.Config defaultConfig) {
		double mc = DeviceInfo.getMemoryClass();
		double megs = mc * percentMem;
		// Whole megabytes become bytes, then pixels. Example: memory class 64 at 0.25 gives 16 MB,
		// and at 4 bytes per pixel that is 262144 * 16 = 4,194,304 pixels. A null config gives -1
		// bytes per pixel and so a negative count.
		int pixelCount = (int)(1048576 / getBytesPerPixel(defaultConfig) * megs);
		return pixelCount;
	}
		

	
	/**
	 * Return value of n = size x size that fits in growth from REFERENCE_MEMORY_CLASS memory class limit
	 */
	public static int getPixelCountFromSize(int size) {
		return getPixelCountFromSize(size, REFERENCE_MEMORY_CLASS);
	}
	public static int getPixelCountFromSize(int size, double refClass) {
		if (size < 4)
			throw new IllegalArgumentException("Size must be 4 or greater. Given: " + size);
		// size*size is computed as an int before widening, so size must stay at or below 46340.
		return (int)((double)(size*size) * DeviceInfo.getMemoryClass() / refClass);
	}
	
	
	/**
	 * return number of bytes per pixel for bitmap. Note, returns -1 if bitmap config is null
	 */
	public static int getBytesPerPixel(Bitmap bitmap) {
		return getBytesPerPixel(bitmap.getConfig());
	}
	
	
	/**
	 * return number of bytes per pixel for a bitmap configuration. Note, returns -1 if bmpConfig is null
	 */
	public static int getBytesPerPixel(Bitmap.Config bmpConfig) {
		// Every config other than ALPHA_8, RGB_565 and ARGB_4444 is counted as 4 bytes.
		return bmpConfig == null ? -1 : bmpConfig == Bitmap.Config.ALPHA_8 ? 1 : 
			bmpConfig == Bitmap.Config.RGB_565 || bmpConfig == Bitmap.Config.ARGB_4444 ? 2 : 4;
	}
	

	
	/** 
	 * Version of getSampleScale(ReopenableStream, int) that takes a String that's interpreted as a path. 
	 */
	public static int getSampleScale(String bmpPath, int maxWantedPixelCount) {
		return getSampleScale(createReopenable(bmpPath), maxWantedPixelCount);
	}
	
	/**
	 * Returns the power of two subsampling scale that fits the bitmap into maxWantedPixelCount pixels.
	 * A negative count must be a power of two in magnitude.
	 */
	public static int getSampleScale(ReopenableStream rstream, int maxWantedPixelCount_RefClass) {
		if (rstream == null) {
			Log.e(TAG, "ReopenableStream was null.");
			return -1;
		}
		int maxWantedPixelCount = maxWantedPixelCount_RefClass;
		int defaultSampleSize = -1;
		if (maxWantedPixelCount < 0) { // give |neg| power of two value of force subsample magnitude
			defaultSampleSize = -maxWantedPixelCount;
			if (!NumberUtils.isPowerOf(2, defaultSampleSize))
				throw new IllegalArgumentException("Magnitude of negative pixel count must be power of two.");
		}
		
		try { 
			InputStream stream = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			boolean success = false;
			try {
				opts.inJustDecodeBounds = true;
				stream = rstream.reopen();
				BitmapFactory.decodeStream(stream, null, opts);
				stream.close();
				
				success = true;
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Throwable e) {
				// any other failure leaves success false
			}
			finally {
				IOUtils.closeQuietly(stream);
			}
			
			if (success) {
				int defSampleSize = maxWantedPixelCount < 0 ? defaultSampleSize : 1;
				// A pixel count of zero or below skips the loop, so a successful bounds read then
				// yields the forced magnitude for a negative count, or 1 for zero.
				if (maxWantedPixelCount > 0) {
					int area = -1;
					int scaleW = -1;
					int scaleH = -1;
					
					// Each doubling halves both sides, so the area drops about fourfold per pass.
					// Example: 4000x3000 (12 MP) with a budget of 1,440,000 gives 3 MP at 2 and
					// 750,000 at 4, so the loop returns 4.
					do {
						scaleW = opts.outWidth / defSampleSize;
						scaleH = opts.outHeight / defSampleSize;
						area = scaleW * scaleH;
						
						if (area > maxWantedPixelCount)
							defSampleSize *= 2;
					} while (area > maxWantedPixelCount);
				}
				
				return defSampleSize;
			}
			else {
				Log.e(TAG, "Failed to calculate sample scale.");
				return defaultSampleSize;
			}
		}
		catch (Exception e) {
		}	
		return 0;
	}
	
	public static Bitmap createBitmap(int w, int h, Bitmap.Config config) {
		Bitmap bmp = Bitmap.createBitmap(w, h, config);
		// A null result is turned into OutOfMemoryError, so callers only need to handle a thrown
		// error.
		if (bmp == null)
			throw new OutOfMemoryError("Echoing silent out of memory error");
		else
			return bmp;
	}
	
	
	public static ReopenableStream createReopenable(String bmpPath) {
		return createReopenable(bmpPath, AppKeys.getContext().getAssets());
	}
	public static ReopenableStream createReopenable(String bmpPath, AssetManager assets) {
		if (bmpPath.startsWith("asset://"))
			return new AssetReopenableStream(assets, bmpPath);
		else {
			if (bmpPath.startsWith("file://"))
				bmpPath = bmpPath.substring("file://".length());
			return new FileReopenableStream(bmpPath);
		}
	}
	
	
	
	
	@Deprecated
	public static Bitmap getMutableImageFromFile(String filename, int scale) throws FileNotFoundException, IOException {
		return BitmapUtils.makeMutableRGBA(BitmapUtils.decodeFile(filename, Bitmap.Config.ARGB_8888, scale));
	}
	public static Bitmap getMutableImageFromFileWPC(String filename, int pixelCount) throws FileNotFoundException, IOException {
		return BitmapUtils.makeMutableRGBA(BitmapUtils.decodeFileWPC(filename, Bitmap.Config.ARGB_8888, pixelCount));
	}
	
	@Deprecated
	public static Bitmap decodeFile(String filename, Bitmap.Config config, int scale) throws FileNotFoundException, IOException {
		return decodeFile(new File(filename), config, scale);
	}
	
	public static Bitmap decodeFileWPC(String filename, Bitmap.Config config, int pixelCount) throws FileNotFoundException, IOException {
		return decodeFileWPC(new File(filename), config, pixelCount);
	}
	
	@Deprecated
	public static Bitmap decodeFile(File f, Bitmap.Config config, int scale) throws FileNotFoundException, IOException {
		return decode(new BitmapUtils.FileReopenableStream(f), config, scale);
	}
	public static Bitmap decodeFileWPC(File f, Bitmap.Config config, int pixelCount) throws FileNotFoundException, IOException {
		return decodeWPC(new BitmapUtils.FileReopenableStream(f), config, pixelCount);
	}
	
	@Deprecated
	public static Bitmap decodeAsset(AssetManager assets, String assetPath, Bitmap.Config config, int scale) throws IOException {
		return decode(new AssetReopenableStream(assets, assetPath), config, scale);
	}
	public static Bitmap decodeAssetWPC(AssetManager assets, String assetPath, Bitmap.Config config, int pixelCount) throws IOException {
		return decodeWPC(new AssetReopenableStream(assets, assetPath), config, pixelCount);
	}
	public static Bitmap decodeAssetWPC(String assetName, Bitmap.Config bmpConfig, int maxPixelCount) throws IOException {
		AssetManager assets = AppKeys.getAssetManager();
		return decodeAssetWPC(assets, assetName, bmpConfig, maxPixelCount);
	}
	
	@Deprecated
	public static Bitmap decode(String path, Bitmap.Config config, int maxSize) throws IOException {
		return decode(createReopenable(path), config, maxSize);
	}
	
	public static Bitmap decodeWPC(String path, Bitmap.Config config, int pixelCount) throws IOException {
		if (!TextUtils.isEmpty(path)) {
			return decodeWPC(createReopenable(path), config, pixelCount);
		} 
		else {
			Log.w(TAG, "Bitmap path is null or empty");
			return null;
		}
	}
	
	/** Uses default configuration */
	public static Bitmap easyDecode(String path) {
		try {
			// -1 asks for a forced sample size of 1 instead of a pixel budget. A null config
			// leaves the pixel format to BitmapFactory.
			return BitmapUtils.decodeWPC(path, null, -1);
		}
		catch (IOException e) {
			throw new RuntimeException("could not load " + path, e);
		}
	}
	
	/** Make sure the bitmap exists with the specified w x h. Config defaults to ARGB_8888 */
	public static Bitmap reallocate(Bitmap existing, int w, int h) {
		// A bitmap of the same size is returned as-is with its pixels kept. Otherwise the old one
		// is recycled before the new allocation, so callers must drop their old reference.
		if (existing != null) {
			if (existing.getWidth() == w && existing.getHeight() == h)
				return existing;
			
			Bitmap.Config config = existing.getConfig();
			existing.recycle();
			existing = Bitmap.createBitmap(w, h, config == null? Bitmap.Config.ARGB_8888 : config);
		}
		else {
			existing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		return existing;
	}
	
	/**
	 * Decode bitmap from ReopenableStream, limited to about requiredSize x requiredSize pixels
	 * (at the very least via power of 2 subsampling).
	 */
	// bmpConfig can be NULL
	@Deprecated
	public static Bitmap decode(ReopenableStream rstream, Bitmap.Config bmpConfig, int requiredSize) throws IOException {
		// The size is squared into a pixel budget, e.g. 1000 becomes 1,000,000. A negative size
		// also squares to a positive count, so the forced subsampling path cannot be reached from
		// here.
		return decodeWPC(rstream, bmpConfig, requiredSize * requiredSize);
	}
	
	
	public static BitmapFactory.Options decodeBounds(ReopenableStream rstream) {
		return decodeBounds(rstream, null);
	}
	
	/**
	 * Returns Options for bitmap bounds
	 */
	public static BitmapFactory.Options decodeBounds(String path) {
		return decodeBounds(createReopenable(path));
	}
	
	/** Returns the options with the decoded bounds; on failure (eg. invalid path, io failure) the bounds are left undecoded */
	public static BitmapFactory.Options decodeBounds(ReopenableStream rstream, BitmapFactory.Options opts) {
		// A caller's Options object is modified in place, and inJustDecodeBounds stays true on
		// return.
		if (opts == null)
			opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream stream = null;
		try {
			stream = rstream.reopen();
			BitmapFactory.decodeStream(stream, null, opts);
			stream.close();
		}
		catch(FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		finally {
			IOUtils.closeQuietly(stream);
		}
		// On an IO failure the out fields keep whatever they held before.
		return opts;
	}
	
	
	
	
	
	public static BitmapFactory.Options decodeBoundsFromAsset(AssetManager assets, String assetPath) {
		return decodeBounds(new AssetReopenableStream(assets, assetPath));
	}
	
	public static BitmapFactory.Options decodeBoundsFromFile(String filePath) {
		return decodeBounds(new FileReopenableStream(filePath));
	}

	/**
	 * Will make bitmap mutable, if possible
	 * Note that the given bitmap is recycled when a new one has to be created
	 */
	public static Bitmap makeMutableRGBA(Bitmap bmp) {
		if (bmp == null) {
			throw new NullPointerException("trying to make a null bmp mutable");
		}
		else if (!bmp.isMutable() || bmp.getConfig() != Bitmap.Config.ARGB_8888 || (DeviceInfo.getAPILevel() < 12? !bmp.hasAlpha() : false) ) {
			
			// A new ARGB_8888 bitmap is drawn when the input is immutable or of another config.
			// Below API level 12 it is also drawn when the input lacks alpha.
			Bitmap bmpnew = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(bmpnew).drawBitmap(bmp, 0, 0, null);
			
			// The source is recycled only after it has been drawn into the copy. Callers must not
			// touch the passed bitmap once a different one is returned.
			bmp.recycle();
			return bmpnew;
		}
		return bmp;	
	}
	
	public static Bitmap mutableCopy(Bitmap og) {
		return copy(og, null, true);
	}
	
	public static Bitmap mutableCopy(Bitmap og, Bitmap.Config config) {
		return copy(og, config, true);
	}
	
	/**
	 * Create a copy of <em>bitmap</em> drawn into a new bitmap with the given config, or the bitmap's own config when null
	 * 
	 * @return new bitmap holding a copy of bitmap
	 */
	public static Bitmap copy(Bitmap bitmap, Bitmap.Config config, boolean mutable) {
		Bitmap.Config inputConfig = bitmap.getConfig();
		
		//if passed config is null and the bitmap's config is null, then favor alpha 
		if (inputConfig == null && config == null) 
			config = bitmap.hasAlpha() ?  Bitmap.Config.ARGB_8888 :  Bitmap.Config.RGB_565; // its alpha support or, failing that, memory savings
		
		// An explicit config wins. Otherwise the bitmap's own config is used, or the alpha-based
		// choice above when the bitmap reports none.
		if (config != null) inputConfig = config;
		AssertUtils.assertOn(inputConfig != null, "how did config get null");
		
		Bitmap bmpnew = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), inputConfig);
		Canvas c = new Canvas(bmpnew);
		c.drawBitmap(bitmap, 0, 0, null);
		return bmpnew;
	}

	
	/**
	 * Get the dimensions of a bitmap WITHOUT actually allocating it. 
	 */
	public static BitmapFactory.Options getBitmapDimensions(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		return options;
	}
	
	 
	
	
	/** 
	 * Scale the bitmap (NOT by canvas). Bitmap config is ARGB_8888 when config is null.
	 * */
	public static Bitmap scale(Bitmap bitmap, int newWidth, int newHeight, Bitmap.Config config, boolean highQuality) {
		Bitmap bmpnew = Bitmap.createBitmap(newWidth, newHeight, config == null? Bitmap.Config.ARGB_8888 : config);
		Canvas c = new Canvas(bmpnew);
		
		Paint p = null;
		if (highQuality) {
			p = new Paint(Paint.FILTER_BITMAP_FLAG);
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
		}
		
		// The whole source is stretched to the new size. With a null paint no filtering is
		// applied.
		c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, newWidth, newHeight), p);
		
		return bmpnew;
	}
	
	/** Scale the bitmap (NOT by canvas). Bitmap config is ARGB_8888 when config is null. */
	public static Bitmap scale(Bitmap bitmap, int newWidth, int newHeight, Bitmap.Config config) {
		return scale(bitmap, newWidth, newHeight, config, false);
	}
	
	/** Scale the bitmap (NOT by canvas). Bitmap config is the bitmap's */
	public static Bitmap scale(Bitmap bitmap, int newWidth, int newHeight) {
		return scale(bitmap, newWidth, newHeight, bitmap.getConfig());
	}
	
	/** Scale the bitmap (NOT by canvas). Bitmap config is the bitmap's */
	public static Bitmap scale(Bitmap bitmap, double factor) {
		// Sides are rounded, e.g. 0.5 on 301x200 gives 151x100.
		int newWidth  = (int)Math.round(factor * bitmap.getWidth());
		int newHeight = (int)Math.round(factor * bitmap.getHeight());
		return scale(bitmap, newWidth, newHeight);
	}

	/** Flip bitmap about the vertical axis */
	public static Bitmap flipHorizontally(Bitmap bmp) {
		Bitmap bitmap = copy(bmp, null, true);
		Canvas c = new Canvas(bitmap);
		// Scaling x by -1 mirrors around x = 0, which puts the drawing at negative x. The
		// translate that follows runs in the mirrored space and shifts it back into 0..width.
		c.scale(-1, 1);
		c.translate(-bitmap.getWidth(), 0); 
		// The copy already holds the unflipped image, so it is cleared first. Without this,
		// transparent areas would show the unflipped pixels.
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		c.drawBitmap(bmp, 0, 0, null);		
		return bitmap;
	}
	
	/** Draws both bitmaps next to each other into a new bitmap, halving the height limit on allocation failure.
	 * If the bitmaps are of differing size, results may be weird though not necessarily bad.
	 * */
	public static Bitmap createSideBySide(Bitmap bitmap1, Bitmap bitmap2) {
		// Only heights 500 and 250 are tried, because 125 falls below 200 and the loop then
		// throws.
		for (int maxHeight = 500; maxHeight >= 200; maxHeight /= 2) {
			int width = bitmap1.getWidth();
			int height = bitmap1.getHeight();
			if (height > maxHeight) {
				// The aspect ratio of bitmap1 is kept. Example: 1000x800 at limit 500 gives
				// 625x500, so the result is 1250x500. bitmap2 is stretched into the right half
				// whatever its shape.
				double factor = width / (double) height;
				height = maxHeight;
				width = (int)Math.round(height * factor);
			}

			boolean retry = false;
			width *= 2;
			// Garbage is collected before each attempt to free memory for the large allocation.
			System.gc();
			Bitmap bmpnew = null;
			Canvas c = null;
			try {
				bmpnew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				c = new Canvas(bmpnew);
			}
			catch (OutOfMemoryError e) {
				retry = true;
			}

			if (!retry) {
				Rect src = new Rect();
				RectF dst = new RectF();

				src.set(0,0,bitmap1.getWidth(), bitmap1.getHeight());
				dst.set(0, 0, width/2, height);
				c.drawBitmap(bitmap1, src, dst, null);

				src.set(0,0,bitmap2.getWidth(), bitmap2.getHeight());
				dst.set(width/2, 0, width, height);
				c.drawBitmap(bitmap2, src, dst, null); 
				return bmpnew;
			}
		}

		throw new OutOfMemoryError("Cannot allocate sidebyside"); 
	}
	
	public static void saveToPictures(Activity context, Bitmap bitmap, String name) {
		saveToPictures(context, bitmap, name, null);
	}
	
	public static void saveToPictures(Activity context, Bitmap bitmap, String name, BitmapUtils.OnSaveCompleteListener onComplete) {
		SaveImageTask t = new SaveImageTask();
		t.context = context;
		t.bitmap = bitmap;

		String subdir = context.getString(context.getApplicationInfo().labelRes).replaceAll("\\s+", "-");
		subdir = "RalreRia";

		// "@sub/name" replaces the default folder with sub. "@sub" alone keeps the task's
		// default name.
		if (name.startsWith("@")) {
			name = name.substring(1);
			if (name.indexOf("/") < 0) {
				name += "/" + t.DEFAULT_PIC_NAME;
			}
			int i = name.indexOf("/");
			subdir = name.substring(0, i);
			name = name.substring(i + 1);
		}

		if  (name.indexOf("/") >= 0) {
			int i = name.lastIndexOf("/");
			int j = name.indexOf("/"); 
			String dir = name.substring(0, i);
			// With a leading slash (j == 0), dir already starts with "/", so no extra separator is
			// added.
			if (j > 0)  {
				subdir += "/" + dir;
			}
			else {
				subdir += dir;
			}
			name = name.substring(i + 1);
		}

		t.DEFAULT_PIC_NAME = name;
		t.subDir = subdir;
		t.onComplete = onComplete;

		// Off the UI thread, the save runs synchronously here. Only the toast and callback are
		// posted to the main thread, because Toast needs the main looper.
		if (ThreadUtils.isUIThread())
			t.execute();
		else {
			t.doInBackground(null);
			ThreadUtils.getMainHandler().post(new Runnable() {
				public void run() {
					t.onPostExecute(null);
				}
			});
		}
	} 
	
	/**
	 * bitmap, subDir, context and DEFAULT_PIC_NAME must be set before the task runs.
	 */
	public static class SaveImageTask extends AsyncTask<Integer, Integer, Integer> {
		/** should be set before execution */
		public Bitmap bitmap;
		public String DEFAULT_PIC_NAME = "MakeupPhoto";
		public String subDir;
		public File savedTo; 
		public Context context;
		MediaScannerNotifier notifier;
		public OnSaveCompleteListener onComplete;

		protected Integer doInBackground(Integer... unused) {
			try {
				saveImage();
			}
			catch (IOException e) {
				e.printStackTrace();
				savedTo = null;
			}
			return 0;
		}

		protected void onPostExecute(Integer unused) {
			if (savedTo == null) {
				Toast.makeText(context, "Could not save file in " + subDir + " folder.", Toast.LENGTH_LONG).show();
				if (onComplete != null)
					onComplete.onSaveComplete(null);
				return;
			}
			Toast.makeText(context, "File saved as " + savedTo.getName().replace(".jpg", "") + " in " + subDir + " folder.", Toast.LENGTH_LONG).show();
			if (onComplete != null)
				onComplete.onSaveComplete(savedTo);
		}

		public void saveImage() throws IOException {
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/" + subDir + "/");

			if(!dir.exists() || !dir.isDirectory() ){
				dir.mkdirs();
			}

			File downloadLocation;
			// A name that already ends in ".jpg" is written as given and overwrites any existing
			// file. Other names get the next free number.
			if (DEFAULT_PIC_NAME.endsWith(".jpg"))
				downloadLocation = new File(dir, DEFAULT_PIC_NAME);
			else 
				downloadLocation = findFileToSave(dir, DEFAULT_PIC_NAME, ".jpg");
			savedTo = downloadLocation;

			Log.d("FinAct", "filepath: " + downloadLocation.getPath());

			FileOutputStream out = new FileOutputStream(downloadLocation);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
				out.close();
				throw new IOException("Could not compress the picture");
			}
			out.close();
			// The scan broadcast is sent by the constructor. nop only logs.
			new MediaScannerNotifier(context, downloadLocation).nop();
		}

		/**
		 * Finds the next free file in dir named 'startsWith'{n}'endsWith'.
		 * */
		public static File findFileToSave(File dir, final String startsWith, final String endsWith) {
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String slash1 = "/";
					String slash2 = "\\";
					int lastIndex1 = filename.lastIndexOf(slash1);
					int lastIndex2 = filename.lastIndexOf(slash2);
					int lastIndex = Math.max(lastIndex1, lastIndex2);
					// Any path part is dropped before matching, whichever separator is used.
					String file = filename.substring(lastIndex + 1); 
					return file.startsWith(startsWith) && file.endsWith(endsWith);
				}
			});
			int max = 0;
			if (files != null) {
				for (File f : files) {
					int n;
					try {
						// Prefix and suffix are stripped with replaceAll, which reads them as
						// regular expressions, so the "." in ".jpg" matches any character.
						// Example: "MakeupPhoto7.jpg" yields 7. Names that do not parse are
						// skipped.
						n = Integer.parseInt(f.getName().replaceAll("/", "").replaceAll(startsWith, "").replaceAll(endsWith, ""));
						max = Math.max(max, n);
					}
					catch (NumberFormatException e) {}
				}

			}
			// The next number follows the highest one found, so gaps are not refilled. An empty or
			// unreadable directory gives 1.
			int nextN = (max + 1);
			return new File( dir.getAbsolutePath() + "/" + startsWith + (nextN) + endsWith );
		}
	};

	public static class MediaScannerNotifier {

		public MediaScannerNotifier(Context context, File newFile) {
			Uri contentUri = Uri.fromFile(newFile);
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		}
		
		public void nop() {
			Log.d(TAG, "MediaScannerNotifier was ran");
		}
	}
	
	
	
	
	public static interface ReopenableStream {
		public InputStream reopen() throws IOException, FileNotFoundException;
	}
	
	public static class AssetReopenableStream implements ReopenableStream {
		AssetManager assets = null;
		String fileName = null;
		
		public void setAssetManager(AssetManager assets) {
			this.assets = assets;
		}
		
		public void setAsset(String fileName) {
			this.fileName = fileName;
		}
		
		public AssetReopenableStream() {}
		
		public AssetReopenableStream(AssetManager assets, String fileName) {
			this.assets = assets;
			if (fileName.startsWith("asset://")) {
				fileName = fileName.substring("asset://".length());
			}
			this.fileName = fileName;
		}
		
		public InputStream reopen() throws IOException {
			if (fileName == null)
				throw new NullPointerException("asset file is null");
			else
				return assets.open(fileName);
		}
	}
	
	public static class FileReopenableStream implements ReopenableStream {
		File file = null;
		
		public FileReopenableStream(File f) {
			file = f;
		}
		
		public FileReopenableStream(String f) {
			this(new File(f));
		}
		
		public InputStream reopen() throws IOException, FileNotFoundException {
			if (file == null)
				throw new NullPointerException("file is null");
			else
				return new FileInputStream(file);
		}
	}
	
	public static interface OnSaveCompleteListener {
		public void onSaveComplete(File savedTo);
	}

}
