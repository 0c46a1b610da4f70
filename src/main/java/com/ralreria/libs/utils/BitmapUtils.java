package com.ralreria.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.colourvue.utils.ExifUtil;
import com.ralreria.libs.tasks.SaveImageTask;
import com.ralreria.libs.tasks.SaveImageTask.OnSaveCompleteListener;
import com.ralreria.libs.utils.ReopenableStream.FileReopenableStream;
import com.ralreria.libs.utils.streams.PerfectSkipStream;
import com.ralreria.math.NumberUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class BitmapUtils {
	static final String TAG = BitmapUtils.class.getSimpleName();
	public static final int REFERENCE_MEMORY_CLASS = 64; // if heapsize is 64, then default pixels is 1440000

	private static int defaultPixelCount;

	/**
	 * Runs on first use of the class, so DeviceInfo.getMemoryClass() is called at that point.
	 */
	static
	{
		// default to 1440000 pixels for 64 memory class
		setDefaultPixelCount(1440000, 64);
	}

	/**
	 * Specify the default pixel count to use as a decode hint during images decodes
	 * @param pixelCount minimum of 4
	 */
	public static void setDefaultPixelCount(int pixelCount) {
		if (pixelCount < 4) {
			throw new IllegalArgumentException("pixelCount must be >= 4; given: " + pixelCount);
		}

		defaultPixelCount = pixelCount;
	}

	/**
	 * Specify the default pixel count to use as a decode hint during images decodes.
	 * @param pixelCount base value to be taken as number of pixels if running on a device whose memory class is {@code baseHeapSize}
	 * @param baseHeapSize memory class the base value refers to
	 */
	public static void setDefaultPixelCount(int pixelCount, double baseHeapSize) {
		if(pixelCount < 4) {
			throw new IllegalArgumentException("n must be >= 4; given: " + pixelCount);
		}

		// The count is scaled by this device's memory class. For example, 1,440,000 at base 64 on
		// memory class 128 gives 2,880,000. The truncated result is checked against 4 again, so a
		// small ratio can still throw.
		setDefaultPixelCount((int) (((double) pixelCount) * DeviceInfo.getMemoryClass() / baseHeapSize));
	}


	public static int getDefaultPixelCount() {
		return defaultPixelCount;
	}

	/**
	 * Query the number of pixels that is approximately <i>percentMemory</i> of device's available memory
	 * for the given pixel configuration. 
	 * @param percentMemory percentage of total device memory to calculate pixel count for (e.g. 0.1) 
	 * @param pxConfig pixel configuration for the pixel count (where pixel type is {@link android.graphics.Bitmap.Config})
	 */
	public static int getPixelCountForPercentMemory(double percentMemory, Config pxConfig) {
		// Pixels per megabyte times the megabytes allowed. For ARGB_8888, memory class 64 and 0.1,
		// this is 262144 * 6.4 = 1,677,721. A null config gives -1 bytes per pixel and so a
		// negative count.
		return (int) ((1024 * 1024 / getBytesPerPixel(pxConfig))
				* (DeviceInfo.getMemoryClass() * percentMemory));
	}

	/**
	 * Approximate the number of pixels for a square image of the specified
	 * width on the current device, using {@value #REFERENCE_MEMORY_CLASS}
	 * memory class as reference size
	 */
	public static int getPixelCountForSize(int width) {
		return getPixelCountForSize(width, REFERENCE_MEMORY_CLASS);
	}


	/**
	 * Calculate the pixel count for a square image of the specified width on
	 * this device, relative to the number of pixels for that
	 * width on a device whose heap size is given by refHeapSize
	 */
	public static int getPixelCountForSize(int width, double refHeapSize) {
		// For example, width 1200 on memory class 128 with reference 64 gives 1,440,000 * 2 =
		// 2,880,000.
		return (int) ((double) (width * width) * DeviceInfo.getMemoryClass() / refHeapSize);
	}

	/**
	 * @param bmp see {@link #getBytesPerPixel(Bitmap.Config)}
	 */
	public static int getBytesPerPixel(Bitmap bmp) {
		return getBytesPerPixel(bmp.getConfig());
	}

	/**
	 * Query number of bytes per pixel for the specified configuration
	 * @return number of bytes per pixel for the given configuration, or -1 if unable to be determined
	 */
	public static int getBytesPerPixel(Config pxConfig)
	{
		if(pxConfig == null)
			return -1;

		switch(pxConfig)
		{
			case ALPHA_8:
				return 1;

			case ARGB_4444:
			case RGB_565:
				return 2;

			// Every other config, ARGB_8888 included, is counted as 4 bytes.
			default:
				return 4;
		}
	}

	/**
	 * Convenience function to create a bitmap, verifying it was actually created, and throwing an exception if not.
	 * @param config can be null to use a default ARGB8888 config
	 */
	public static Bitmap createBitmap(int width, int height, Config config)
	{
		Bitmap bmp;
		if(config == null)
		{
			Log.w(TAG, "Bitmap config is null. Setting it to default ARGB_8888");
			config = Config.ARGB_8888;
		}

		bmp = Bitmap.createBitmap(width, height, config);
		// A null result is turned into a thrown error, so callers only need to handle the throw.
		if(bmp == null)
			throw new OutOfMemoryError("Echoing silent out of memory error");

		return bmp;
	}

	public static Bitmap createBitmapAlpha8(int desiredWidth, int height)
	{
		// round the width up to a multiple of 4
		int remainder = desiredWidth % 4;
		// For example, 10 becomes 12 while 8 stays 8. Callers get a width that may exceed the one
		// they asked for.
		int newWidth = remainder == 0 ? desiredWidth : desiredWidth + (4 - remainder);

		return createBitmap(newWidth, height, Config.ALPHA_8);
	}
	
	/**
	 * Calculate how much bitmap needs to be scaled to generate a valid bitmap with no
	 * more than {@code pixelCount} pixels. Scaling is performed with {@link BitmapFactory.Options#inSampleSize}, 
	 * so the {@code pixelCount} request may not always be honored. 
	 * @param bitmapPath path of the bitmap
	 * @param pixelCount if 0, no downscaling is requested;
	 * if negative, its magnitude must be a power of two
	 * @return positive valid scalar value for inSampleSize to be used during decode; -1 if an error occurred
	 */
	public static int getSampleScale(String bitmapPath, int pixelCount)
	{
		return getSampleScale(ReopenableStream.createReopenable(bitmapPath), pixelCount);
	}

	/**
	 * Calculate how much bitmap needs to be scaled to generate a valid bitmap with no
	 * more than {@code pixelCount} pixels. Scaling is performed with {@link BitmapFactory.Options#inSampleSize},
	 * so the {@code pixelCount} request may not always be honored.
	 * @param pixelCount if 0, no downscaling is requested;
	 * if negative, its magnitude must be a power of two
	 * @return positive valid scalar value for inSampleSize to be used during decode; -1 if an error occurred
	 */
	public static int getSampleScale(ReopenableStream rstream, int pixelCount) {
		int sampleScale = -1;

		if(rstream == null) {
			Log.e(TAG, "ReopenableStream was null.");

		} else {
			// A negative count must have a power-of-two magnitude. Otherwise this throws before
			// any decode is attempted.
			if(pixelCount < 0) {
				sampleScale = -pixelCount;
				if(!NumberUtils.isPowerOf(2, sampleScale)) {
					throw new IllegalArgumentException("Magnitude of negative pixel count must be power of two.");
				}
			}

			// just check to see if we can decode
			boolean success = false;
			BitmapFactory.Options boundCheck = decodeBounds(rstream);

			// perform some post-conditions checks
			if(boundCheck != null && boundCheck.outHeight > 0 && boundCheck.outWidth > 0) {
				success = true;
			}
			
			if(success) {
				if(pixelCount >= 0) sampleScale = 1;
				
				// NOTE by default, inSampleSize makes the image smaller
				if(pixelCount > 0) {
					// Each side is divided separately with integer truncation before multiplying.
					// For example, 4000x3000 with a limit of 1,440,000 gives 12,000,000 at scale
					// 1, then 3,000,000 at scale 2, then 750,000 at scale 4, so the result is 4.
					while(boundCheck.outWidth / sampleScale * (boundCheck.outHeight / sampleScale) > pixelCount) {
						sampleScale *= 2;
					}
				}
			} else {
				Log.e(TAG, "Failed to calculate sample scale.");
			}
		}

		return sampleScale;
	}

	/**
	 * SEE {@link #decode(ReopenableStream, android.graphics.Bitmap.Config, boolean, int)}.
	 * (This function simply covnerts path to {@link ReopenableStream}.)
	 * @return NULL if the given path is null or empty or could not be decoded
	 */
	public static Bitmap decode(String path, Config config, boolean mutable, int pixelCount) throws IOException {

		Bitmap data = null;
		if(!TextUtils.isEmpty(path)) {
			data = decode(ReopenableStream.createReopenable(path), config, mutable, pixelCount);
		} else {
			Log.w(TAG, "Bitmap path is null or empty");
		}
		return data;
	}

	/**
	 * Decodes the asset at the given path. {@code config}, {@code mutable} and
	 * {@code pixelCount} are not used.
	 * @return NULL if the given path is null or empty or could not be decoded
	 */
	public static Bitmap decode(String path, Config config, boolean mutable, int pixelCount, Context ctx) throws IOException {

		Bitmap data = null;
		if(!TextUtils.isEmpty(path)) {
			data = getBitmapFromAsset(path, ctx);
		} else {
			Log.w(TAG, "Bitmap path is null or empty");
		}
		return data;
	}

	/**
	 *
	 * @param strName
	 *          Input String contains file name
	 * @return bitmap file
	 */

	private static Bitmap getBitmapFromAsset(String strName, Context ctx)
	{
		AssetManager assetManager = ctx.getAssets();
		InputStream istr = null;
		try {
			Log.e("Asset Path",strName);
			istr = assetManager.open(strName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		IOUtils.closeQuietly(istr);

		return bitmap;
	}

	private static Bitmap getBitmapFromCamera(String strName, Context ctx)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(strName);

		return bitmap;
	}

	/**
	 * Decodes the image at the stream's path into a {@code Bitmap} object, from the assets
	 * if the path starts with "asset://", otherwise from the file system.
	 * {@code config}, {@code mutable} and {@code pixelCount} are not used.
	 * @return if it fails to decode the path but no exception, just returns NULL
	 */
	public static Bitmap decode(ReopenableStream rstream, Config config, boolean mutable, int pixelCount) 
			throws IOException {
		Bitmap data = null;
		// Routing depends only on whether the path is an asset:// path. The config, mutable flag
		// and pixel count are not applied on either branch.
		if(rstream.getFilePath().startsWith("asset://"))
		{
			data = getBitmapFromAsset(rstream.getFilePathWothoutAsst(),AppKeys.getContext());
		}
		else
		{
			data = getBitmapFromCamera(rstream.getFilePathWothoutAsst(),AppKeys.getContext());
		}
		return data;
	}

	/**
	 * Another API that takes {@link File}s
	 */
	@Deprecated
	public static Bitmap decodeFile(File f, Config config, boolean mutable, int pixelCount) 
			throws IOException {
		return decode(new FileReopenableStream(f), config, mutable, pixelCount);
	}

	public static Bitmap decode(File f, Config config, boolean mutable, int pixelCount) 
			throws IOException {
		return decode(new FileReopenableStream(f), config, mutable, pixelCount);
	}

	/**
	 * API to read bitmap options and bounds,
	 * but without actually reading in pixel data
	 * @param path path of the bitmap
	 * @return for sanity checking
	 */
	public static Options decodeBounds(String path) {
		return decodeBounds(ReopenableStream.createReopenable(path));
	}

	public static Options decodeBounds(File path) {
		return decodeBounds(ReopenableStream.createReopenable("file://" + path));
	}


	public static Options decodeBounds(ReopenableStream rstream) {
		return decodeBounds(rstream, null);
	}

	public static Options decodeBounds(ReopenableStream rstream, Options opts)
	{
		if (opts == null) {
			opts = new BitmapFactory.Options();
		}
		// The flag is set on the caller's options object as well, so reusing it for a full decode
		// needs the flag reset.
		opts.inJustDecodeBounds = true;
		InputStream input = null;

		// Every failure is swallowed. The options come back with whatever bounds were read, and
		// callers must check outWidth and outHeight themselves.
		try {
			input = new PerfectSkipStream(rstream.reopen());

			BitmapFactory.decodeStream(input, null, opts);
			input.close();
		} catch (FileNotFoundException e) {
			// failures leave the bounds unset
		} catch (IOException e) {
		} catch (Throwable e) {
		} finally {
			IOUtils.closeQuietly(input);
		}

		// leave it to the caller to check for sanity here

		return opts;
	}

	/**
	 * Utility function to make sure image is mutable.
	 * This function possibly recycles the image.
	 * @param image cannot be null or destroyed. MAY POSSIBLY BE RECYCLED.
	 * @return a mutable image, or NULL if the conversion failed
	 */
	public static Bitmap convertToMutable(Bitmap image)
	{
		if(image == null)
			throw new NullPointerException("Image cannot be null");

		if(!image.isMutable())
		{
			// tmp cache is kept in the app's files directory
			File tmpFile = null;
			RandomAccessFile raf = null;

			try
			{
				// The pixels are parked in a memory-mapped temp file under the app's files
				// directory. This lets the original be recycled before its replacement is
				// allocated, so two full-size copies never sit on the heap together.
				tmpFile = File.createTempFile("tmpmutable", null, AppKeys.getContext().getFilesDir());
				raf = new RandomAccessFile(tmpFile, "rw");

				final int width = image.getWidth();
				final int height = image.getHeight();
				// The mapped region is rowBytes times height, which includes any row padding. For
				// example, 1000x800 ARGB_8888 has 4000 row bytes and needs 3,200,000 bytes.
				final int cacheSize = image.getRowBytes() * height;
				final Config config = image.getConfig();

				FileChannel channel = raf.getChannel();
				MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, cacheSize);
				
				// copy original data to mapped file
				image.copyPixelsToBuffer(map);

				// From here on the caller's bitmap is recycled even if a later step fails, so
				// callers must only use the returned reference.
				image.recycle();
				System.gc();

				// create another buffer object
				image = BitmapUtils.createBitmap(width, height, config);

				/* read back the source bitmap from the file */
				((Buffer) map).position(0);
				image.copyPixelsFromBuffer(map);
				channel.close();
				raf.close();
				tmpFile.delete();
				// Cleared so the finally block does not try to delete the file a second time.
				tmpFile = null;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				image = null;
			}
			catch(OutOfMemoryError oome)
			{
				oome.printStackTrace();
				image = null;
			}
			catch(Throwable t)
			{
			}
			finally
			{
				IOUtils.closeQuietly(raf);
				if(tmpFile != null)
				{
					tmpFile.delete();
				}
			}
			// do something with the result
			if(image == null)
				Log.e(TAG, "Failed to convert to mutable image");
		}
		return image;
	}

	/**
	 * Saves bitmap as a PNG image to the given file.
	 * @param bmp if NULL or if compression to stream fails, then function returns false
	 * @param bmpFile output destination. if NULL function returns false.
	 */
	public static boolean saveBitmap(Bitmap bmp, File bmpFile) {
		return saveBitmap(bmp, bmpFile, CompressFormat.PNG, 100);
	}

	/**
	 * Saves bitmap to the given file using the given format and quality.
	 * @param bmp if NULL or if compression to stream fails, then function returns false
	 * @param bmpFile if NULL function returns false.
	 */
	public static boolean saveBitmap(Bitmap bmp, File bmpFile, CompressFormat format, int quality) {
		if(bmp == null || bmpFile == null) return false;
		// ALPHA_8 is rejected with an exception rather than a false return.
		if(bmp.getConfig() == Config.ALPHA_8)
			throw new RuntimeException("saveBitmap does not support ALPHA_8 config; use saveBitmapAlpha8 instead");

		boolean result = false;
		
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(bmpFile);
			result = bmp.compress(format, quality, fout);

			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			result = false;
		} finally {
			// Closes the stream on paths where the close inside the try was never reached.
			IOUtils.closeQuietly(fout);
		}
		
		return result;
	}

	/**
	 * Saves an ALPHA_8 only bitmap to a byte stream compressed file
	 */
	public static boolean saveBitmapAlpha8(Bitmap bmp, File bmpFile) {
		if(bmp == null || bmpFile == null) return false;
		if(bmp.getConfig() != Config.ALPHA_8)
			throw new RuntimeException("Bitmap must be ALPHA_8 configuration");

		DataOutputStream dos = null;

		try {
			// Sized to row bytes times height, so any row padding is stored too.
			ByteBuffer inputBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
			bmp.copyPixelsToBuffer(inputBuffer);
			((Buffer) inputBuffer).rewind();

			byte[] compressed = CompressionUtils.deflate(inputBuffer.array());

			dos = new DataOutputStream(new FileOutputStream(bmpFile));
			// File layout: width, height and compressed length as big-endian ints, then the
			// deflated pixel bytes. loadBitmapAlpha8 reads them back in this exact order.
			dos.writeInt(bmp.getWidth());
			dos.writeInt(bmp.getHeight());
			dos.writeInt(compressed.length);
			dos.write(compressed);

			dos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Throwable e) {
		} finally {
			IOUtils.closeQuietly(dos);
		}

		return false;
	}

	/**
	 * Loads an ALPHA_8 bitmap from the given file or returns NULL if it failed
	 */
	public static Bitmap loadBitmapAlpha8(File bmpFile) {
		if(bmpFile == null) return null;

		DataInputStream dis = null;
		Bitmap loaded = null;
		try {
			FileInputStream fis = new FileInputStream(bmpFile);
			dis = new DataInputStream(fis);

			// The order must match saveBitmapAlpha8's header.
			int width = dis.readInt();
			int height = dis.readInt();

			int compressedLength = dis.readInt();
			byte[] compressed = new byte[compressedLength]; 
			dis.read(compressed);

			ByteBuffer byteBuffer = ByteBuffer.wrap(CompressionUtils.inflate(compressed));
			loaded = BitmapUtils.createBitmap(width, height, Config.ALPHA_8);
			loaded.copyPixelsFromBuffer(byteBuffer);
		} catch (IOException e) {
			e.printStackTrace();
			loaded = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			loaded = null;
		} catch (Throwable e) {
			loaded = null;
		} finally {
			IOUtils.closeQuietly(dis);
		}

		return loaded;
	}

	// NOTE: prefix can have '/', defaults path to PhotoAlbum
	// if it starts with '@', the part up to the first '/' replaces PhotoAlbum; with no '/' the
	// picture keeps the task's default name
	public static void saveToPictures(Activity context, Bitmap bmp, String prefix) {
		saveToPictures(context, bmp, prefix, null);
	}

	public static void saveToPictures(Activity context, Bitmap bmp, String prefix, OnSaveCompleteListener listener) {
		SaveImageTask sit = new SaveImageTask();
		sit.context = context;
		sit.bitmap = bmp;

		String prefixToBeTrimmed = "PhotoAlbum";
		// "@Albums/Trips/Beach/img" strips the '@', takes "Albums" as the base folder and keeps
		// "Trips/Beach/img".
		if (prefix.startsWith("@")) {
			prefix = prefix.substring(1);
			if (prefix.indexOf("/") < 0) {
				prefix += "/" + sit.DEFAULT_PIC_NAME;
			}
			
			int firstMarker = prefix.indexOf("/");
			prefixToBeTrimmed = prefix.substring(0, firstMarker);
			prefix = prefix.substring(firstMarker + 1);
		}
		
		// "Trips/Beach/img" puts "Trips/Beach" under the base folder and leaves "img" as the name.
		// With no '@', "a/b" gives folder "PhotoAlbum/a" and name "b".
		if(prefix.indexOf("/") >= 0)
		{
			int lastMarker = prefix.lastIndexOf("/");
			
			int firstMarker = prefix.indexOf("/");
			
			String subPrefix = prefix.substring(0, lastMarker);
			// A leading '/' in the prefix already provides the separator, so none is added.
			if (firstMarker > 0) {
				prefixToBeTrimmed += "/" + subPrefix;
			} else {
				prefixToBeTrimmed += subPrefix;
			}
			
			prefix = prefix.substring(lastMarker+1);
		}

		sit.DEFAULT_PIC_NAME = prefix;
		sit.subDir = prefixToBeTrimmed;
		sit.onComplete = listener;

		// The task fields are set first, but nothing runs unless this is the UI thread.
		if (!ThreadUtils.isUIThread()) {
			throw new RuntimeException("Must be called from UI thread");
		}
		else
			sit.execute();
	}

	/**
	 * Copies the given Bitmap using the given configuration.
	 * 
	 * @param src bitmap to copy; cannot be null
	 * @param config if NULL, then auto-configured the same as {@code bmp} if there is a config,
	 * otherwise, if bmp has no config, CURRENTLY decides to use RGB_565 unless bmp has alpha channel,
	 * in which case it decides to use ARGB_8888
	 * @return a deep copy of the given bitmap
	 */
	public static Bitmap copy(Bitmap src, Config config) {
		Bitmap result = null;
		if(config == null) {
			config = src.getConfig();
		}

		// When both the argument and the source have no config, alpha decides between ARGB_8888
		// and RGB_565.
		if(config == null) {
			if(src.hasAlpha()) {
				config = Bitmap.Config.ARGB_8888;
			} else {
				config = Bitmap.Config.RGB_565;
			}
		}

		result = BitmapUtils.createBitmap(src.getWidth(), src.getHeight(), config);

		Canvas canvas = new Canvas(result);
		// Drawing through a canvas converts the pixels to the target config, which a raw pixel
		// copy would not do.
		canvas.drawBitmap(src, 0, 0, null);

		return result;
	}
	
	public static Bitmap easyDecode(String uri){
		return null;
	}

	public static Bitmap crop(Rect rect, Bitmap src){
		return crop(rect,src,Config.ARGB_8888);

	}
	/**
	 * Crops the given Bitmap using the given configuration.
	 *
	 * @param rect the area to crop
	 * @param src the bitmap to crop
	 * @param config if NULL, ARGB_8888 is used
	 * @return the cropped Bitmap
	 */
	public static Bitmap crop(Rect rect, Bitmap src, Config config){
		Bitmap croped = BitmapUtils.createBitmap(rect.width(), rect.height(),config);
		Canvas canvas = new Canvas(croped);
		// Offsetting by minus left and top puts the rect's corner at the origin. For example, rect
		// (10,20,110,70) gives a 100x50 bitmap with the source drawn at (-10,-20).
		canvas.drawBitmap(src,-rect.left,-rect.top,null);
		return croped;
	}

	/**
	 * Resizes the given Bitmap using the given configuration.
	 *
	 * @param src the bitmap to resize
	 * @param config if NULL, ARGB_8888 is used
	 * @return the resized dist Bitmap
	 */
	public static Bitmap resize(Bitmap src, int dstWidth, int dstHeight, Config config) {
		return resize(src, dstWidth, dstHeight, config, false);
	}
	
	/**
	 * @param fast whether to draw with anti-aliasing, bitmap filtering and dithering
	 */
	public static Bitmap resize(Bitmap src, int dstWidth, int dstHeight, Config config, boolean fast) {
		Bitmap result = BitmapUtils.createBitmap(dstWidth, dstHeight, config);
		Canvas canvas = new Canvas(result);
		
		if(fast) {
			Paint fastPaint = new Paint();
			fastPaint.setAntiAlias(true);
			fastPaint.setFilterBitmap(true);
			fastPaint.setDither(true);
			// The whole source is stretched to the destination size, so the aspect ratio is not
			// kept.
			canvas.drawBitmap(src, null, new Rect(0, 0, dstWidth, dstHeight), fastPaint);
		} else {
			canvas.drawBitmap(src, null, new Rect(0, 0, dstWidth, dstHeight), null);
		}
		
		return result;
	}

	/**
	 * Get a random bitmap with specified width, height and config. The picture is generated
	 * depended on the bitmap width and height.
	 *
	 * @param width width of the bitmap
	 * @param height height of the bitmap
	 * @param config config of the bitmap
	 * @return NULL if out of memory
	 */
	public static Bitmap getRandomBitmap(int width, int height, Config config) {
		Bitmap bmp = null;
		try {
			bmp = createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// A failed allocation returns null instead of throwing.
		if (bmp == null) {
			bmp = null;
		} else {
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);

			Random rnd = new Random();
			paint.setARGB(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
			// Circle radius is 40% of the shorter side. The rectangle spans the middle half on
			// each axis, so 100x100 gives 25 to 75.
			canvas.drawCircle(width / 2, height / 2, Math.min(width, height) * 0.4f,
					paint);

			paint.setARGB(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
			canvas.drawRect(width / 4, height / 4, width / 2
							+ width / 4, height / 2 + height / 4, paint);
		}

		return bmp;
	}

	/**
	 * Get a random bitmap with 100*100 pixel, {@link Config#ARGB_8888}.
	 * <p/>
	 * The picture has a circle and a rectangle with random RGB colors.
	 *
	 * @return NULL if out of memory
	 */
	public static Bitmap getRandomBitmap() {
		final int width = 100;
		final int height = 100;
		Config config = Config.ARGB_8888;

		return getRandomBitmap(width, height, config);
	}
	
	/**
	 * Load bitmap
	 */
	public static Bitmap getSampledBitmap(String filePath, int destWidth, int destHeight){
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// First pass reads only the dimensions, and the second pass decodes with the computed
		// sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		// Calculate inSampleSize
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, destWidth, destHeight);


		// Decode bitmap with inSampleSize set
		options.inPreferredConfig = Config.RGB_565;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		bitmap = ExifUtil.rotateBitmap(filePath, bitmap);
		return bitmap;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, String filapath) {

		Bitmap rotatedBitmap = bitmap;
		try {
			ExifInterface ei = new ExifInterface(filapath);
			int orientation = ei
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);

			// Orientation values other than these three, flips included, leave the bitmap
			// unchanged. Any exception also returns the bitmap unrotated.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotatedBitmap = rotateImage(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotatedBitmap = rotateImage(bitmap, 180);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					rotatedBitmap = rotateImage(bitmap, 270);
					break;

			}
		} catch (Exception e) {
			// on failure the bitmap is returned as it is
		}
		return rotatedBitmap;
	}

	public static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Builds a new filtered bitmap and leaves the source as it is.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}


	
	public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // Images already within both limits stay at sample size 1.
	    if (height > reqHeight || width > reqWidth) {
	
	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) >= reqHeight
	                && (halfWidth / inSampleSize) >= reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}
}
