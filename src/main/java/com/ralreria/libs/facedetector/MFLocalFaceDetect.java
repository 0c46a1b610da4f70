/*
 * Locates facial feature points on a bitmap by shrinking it to fit within 500 by 500, getting a
 * face box, calling the native detector and scaling the returned coordinates back up to the
 * input's size. detect(Bitmap) finds the face box itself on the shrunken copy, while
 * detect(Bitmap, MFRect) takes a box in the input bitmap's coordinates. The two test routines
 * decode image files, crop around a found face, and then either compare server and local points or
 * time repeated local runs. They write CSV output, plus annotated PNG images for the accuracy
 * test, under the default save directory.
 */
package com.ralreria.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.ralreria.libs.facedetector.nativelink.JNIWrapper;
import com.ralreria.libs.net.MFClient;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.math.MFRect;
import com.ralreria.utils.FilePaths;
import com.ralreria.utils.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MFLocalFaceDetect
{
	static final String TAG = MFLocalFaceDetect.class.getSimpleName();
	/**
	 * Used as subdirectory names under the default save directory for test output.
	 */
	static final String KEYWORD_SPEED = "speed_test";
	static final String KEYWORD_ACCURACY = "accuracy_test";
	
	/**
	 * The constructor is private and every member is static, so the class is never instantiated.
	 */
	private MFLocalFaceDetect()
	{
	}

	/**
	 * Shrinks while keeping the aspect ratio and never enlarges; a bitmap that already fits is
	 * returned unchanged, not copied. Example: 1000x800 with limits 500x500 gives ratios 0.5 and
	 * 0.625, min 0.5, result 500x400. Both callers catch OutOfMemoryError around this call.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int maxWidth, int maxHeight, Bitmap.Config targetConfig)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		double widthRatio = (double)maxWidth / width;
		double heightRatio = (double)maxHeight / height;
		
		if (widthRatio >= 1 && heightRatio >= 1)
		{
			return bm;
		}
		
		// The smaller ratio makes the tighter side reach its limit exactly while the other side
		// stays within its own limit.
		double ratio = Math.min(widthRatio, heightRatio);
		// The int casts truncate, so each side can come out up to one pixel short of the exact
		// scaled size.
		int newWidth = (int) (width * ratio);
		int newHeight = (int) (height * ratio);
		Bitmap resizedBitmap = BitmapUtils.createBitmap(newWidth, newHeight, targetConfig);
		Canvas canvas = new Canvas(resizedBitmap);
		canvas.drawBitmap(bm, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
		return resizedBitmap;
	}

	/**
	 * The bitmap is reduced to at most 500px by 500px for detection,
	 * the point array is scaled up to adjust for the different bitmap size.
	 * @param bmp The bitmap that might or might not have a face
	 * @return See return of {@link #detect(Bitmap, MFRect)}
	 */
	public static int[] detect(Bitmap bmp)
	{
		// Stays null if resizing throws OutOfMemoryError, and that null is then reported as out of
		// memory.
		Bitmap resized = null;
		try
		{
			resized = getResizedBitmap(bmp, 500, 500, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		int[] scaledPoints;
		
		if (resized == null)
		{
			Log.e(TAG, "Out of memory");
			scaledPoints = null;
		}
		else
		{
			// The box is found on the shrunken copy, so it is in resized coordinates. Passing
			// resized back into detect(Bitmap, MFRect) works because it already fits 500x500,
			// which makes the inner resize a no-op and its ratio 1.
			MFRect facebox = com.ralreria.utils.FaceDetectorUtils.findFaceBox(resized);
			if (facebox == null)
			{
				scaledPoints = null;
			}
			else
			{
				scaledPoints = detect(resized, facebox);
				if (scaledPoints == null)
				{
					scaledPoints = null;
				}
				else
				{
					// Only widths are compared because the resize keeps the aspect ratio, so one
					// factor serves x and y. Example: a 1000-wide input shrunk to 500 gives 2.0,
					// and a point at 120 becomes 240.
					double ratio = (double) bmp.getWidth() / resized.getWidth();
					
					for (int i = 0, N = scaledPoints.length; i < N; ++i)
					{
						// The compound assignment multiplies as double and casts back to int,
						// truncating fractions.
						scaledPoints[i] *= ratio;
					}
				}
			}
		}
		
		return scaledPoints;
	}
	
	/**
	 * @param bmp The bitmap of the face
	 * @param facebox A rectangle that encloses the face.
	 * @return An array of feature points,
	 * facebox
	 * left_eye		<br>
	 * right_eye	<br>
	 * outer_mouth	<br>
	 * inner_mouth	<br>
	 */
	public static int[] detect(Bitmap bmp, MFRect facebox)
	{
		int[] scaledPoints;
		// A null box returns null without resizing or calling the native detector.
		if (facebox == null)
		{
			Log.e(TAG, "Cannot call detect(Bitmap, MFRect) with empty facebox. Did you mean to call detect(Bitmap)?");
			scaledPoints = null;
		}
		else
		{
			Bitmap resized = null;
			try
			{
				resized = getResizedBitmap(bmp, 500, 500, Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			
			if (resized == null)
			{
				Log.e(TAG, "Out of memory");
				scaledPoints = null;
			}
			else
			{
				double ratio = (double) bmp.getWidth() / resized.getWidth();
				// invRatio maps the caller's box from input coordinates into resized ones.
				// Example: 1000 wide shrunk to 500 gives 0.5, so a box x of 200 becomes 100, and
				// the returned points are later multiplied by ratio 2.0.
				double invRatio = (double) resized.getWidth() / bmp.getWidth();

				float rscd_fx = (float) (facebox.x * invRatio);
				float rscd_fy = (float) (facebox.y * invRatio);
				float rscd_fw = (float) (facebox.width * invRatio);
				float rscd_fh = (float) (facebox.height * invRatio);
				
				Timer timer = new Timer();
				// The native detector gets the resized bitmap and rescaled box; its points are in
				// resized coordinates and it may return null.
				scaledPoints = JNIWrapper.jniFaceDetect(resized, rscd_fx, rscd_fy, rscd_fw, rscd_fh);
				Log.d(TAG, "jniDetect took " + timer.seconds());
				
				if (scaledPoints != null)
				{
					// Scale the points up to original size
					for (int i = 0, N = scaledPoints.length; i < N; ++i)
					{
						scaledPoints[i] *= ratio;
					}
				}
			}
		}
		
		return scaledPoints;
	}
	
	/**
	 * Draws in place on bmp through a Canvas, which needs a mutable bitmap. Indices 0 to 3 are
	 * drawn as a rectangle's left, top, right and bottom, followed by x,y pairs: 4 left-eye, 4
	 * right-eye, 6 outer-mouth and 4 inner-mouth points, so at least 40 values are read. Null
	 * points draws nothing.
	 */
	public static void drawPointsOnBitmap(Bitmap bmp, int[] points,
		int fbColor, int leColor, int reColor, int omColor, int imColor)
	{
		// draw points on bitmap
		if (points != null)
		{
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();

			// The stroke width of 10 with a round cap makes each drawPoint a 10 pixel dot.
			paint.setStrokeWidth(10);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(fbColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(points[0], points[1], points[2], points[3], paint);
			
			// Left eye
			paint.setColor(leColor);
			paint.setStyle(Paint.Style.FILL);
			for (int i = 4; i < 12; i += 2)
			{
				canvas.drawPoint(points[i], points[i + 1], paint);
			}
			
			// Right eye
			paint.setColor(reColor);
			paint.setStyle(Paint.Style.FILL);
			for (int i = 12; i < 20; i += 2)
			{
				canvas.drawPoint(points[i], points[i + 1], paint);
			}
			
			// Outer mouth
			paint.setColor(omColor);
			paint.setStyle(Paint.Style.FILL);
			for (int i = 20; i < 32; i += 2)
			{
				canvas.drawPoint(points[i], points[i + 1], paint);
			}
			
			// Inner mouth
			paint.setColor(imColor);
			paint.setStyle(Paint.Style.FILL);
			for (int i = 32; i < 40; i += 2)
			{
				canvas.drawPoint(points[i], points[i + 1], paint);
			}
		}
	}
	
	/**
	 * Each image with a face box yields one CSV and one annotated PNG; images with no face box are
	 * skipped without output or progress logging.
	 */
	public static void accuracyTest(String[] imagePaths) throws IOException
	{
		int totalFiles = imagePaths.length;
		
		Timer totalTimer = new Timer();
		for (int i = 0; i < totalFiles; ++i)
		{
			Timer timer = new Timer();
			String imagePath = imagePaths[i];
			Bitmap bmp = BitmapUtils.decode(imagePath, Bitmap.Config.ARGB_8888, false, -1);
			
			// Face detect for pre-processing
			MFRect fbox = com.ralreria.utils.FaceDetectorUtils.findFaceBox(bmp);
			if (fbox != null)
			{
				// The box is stretched by 0.75 on each side, with the bitmap size passed in,
				// before conversion to an integer Rect for cropping.
				fbox.stretchBy(0.75f, 0.75f, 0.75f, 0.75f, bmp.getWidth(), bmp.getHeight());
				Rect areaRect = new Rect();
				fbox.convertTo(areaRect);
				Bitmap cropped = BitmapUtils.crop(areaRect, bmp);
				
				StringBuilder diffBuilder = new StringBuilder();
				// Use server to detect face
				timer.start();
				int serverPoints[] = MFClient.getShared().featureDetect(cropped, 500);
				Log.d(TAG, "Server detect took " + timer.seconds());
				if (serverPoints == null)
				{
					Log.d(TAG, "Server Failed " + imagePath);
				}
				else
				{
					diffBuilder.append("server,");
					for (int point : serverPoints)
					{
						diffBuilder.append(point);
						diffBuilder.append(",");
					}
					// Replaces the trailing comma with nothing so each row ends on its last value.
					diffBuilder.replace(diffBuilder.length() - 1, diffBuilder.length(), "");
					diffBuilder.append("\n");
				}
				
				// Use local library to detect face
				int[] localPoints = detect(cropped);
				if (localPoints == null)
				{
					Log.e(TAG, "Local Failed " + imagePath);
				}
				else
				{
					diffBuilder.append("local,");
					for (int point : localPoints)
					{
						diffBuilder.append(point);
						diffBuilder.append(",");
					}
					diffBuilder.replace(diffBuilder.length() - 1, diffBuilder.length(), "");
					diffBuilder.append("\n");
				}
				
				// A diff row needs both results and equal lengths so every index pairs up.
				if (serverPoints != null && localPoints != null && serverPoints.length == localPoints.length)
				{
					diffBuilder.append("diff,");
					int sumTDiff = 0;
					for (int j = 0, N = localPoints.length; j < N; ++j)
					{
						int diff = Math.abs(serverPoints[j] - localPoints[j]);
						diffBuilder.append(diff);
						diffBuilder.append(",");
						// Indices 0 to 3 are the face box, so only feature point differences feed
						// the average.
						if (j > 3)
						{
							sumTDiff += diff;
						}
					}
					diffBuilder.replace(diffBuilder.length() - 1, diffBuilder.length(), "");
					diffBuilder.append("\n");
					// Integer division of the feature difference sum. Example: 40 values leave 36
					// feature values; a sum of 360 writes 10.
					diffBuilder.append((sumTDiff / (localPoints.length - 4)));
				}
				
				File saveDir = new File(FilePaths.getDefaultSaveDirectory(), KEYWORD_ACCURACY);
				saveDir.mkdirs();
				
				// Save points and image
				OutputStreamWriter fileOut = new OutputStreamWriter(new FileOutputStream(new File(saveDir, FilePaths.getNextAvailableFilename(saveDir, "point_" + i) + ".csv")));
				fileOut.write(diffBuilder.toString());
				fileOut.close();
				File imageFile = new File(saveDir, FilePaths.getNextAvailableFilename(saveDir, "image_" + i) + ".png");
				// Annotations go on a copy so cropped stays unchanged; server points in opaque
				// red, local points in green at 0x80 alpha so overlaps stay visible.
				Bitmap copy = BitmapUtils.copy(cropped, Bitmap.Config.ARGB_8888);
				drawPointsOnBitmap(copy, serverPoints, Color.RED,
					Color.RED, Color.RED,
					Color.RED, Color.RED);
				drawPointsOnBitmap(copy, localPoints, 0x8000FF00, 0x8000FF00, 0x8000FF00, 0x8000FF00, 0x8000FF00);
				BitmapUtils.saveBitmap(copy, imageFile);
				
				// Progress
				Log.d(TAG, "Accuracy Test progress " + ((i + 1) * 100 / totalFiles) + " %");
			}
		}
		Log.d(TAG, "Accuracy Test completed in " + totalTimer.seconds() + " sec");
	}
	
	/**
	 * Times local detection loops times per cropped face and writes one CSV line per image: the
	 * path, each run's seconds, and the average.
	 */
	public static void speedTest(String[] imagePaths, int loops) throws IOException
	{
		int totalFiles = imagePaths.length;
		Timer totalTimer = new Timer();
		double[] avgSeconds = new double[totalFiles];

		int totalRuns = imagePaths.length * loops;
		int runCount = 0;
		StringBuilder timeSB = new StringBuilder();
		for (int i = 0; i < totalFiles; ++i)
		{
			String imagePath = imagePaths[i];
			Bitmap bmp = BitmapUtils.decode(imagePath, Bitmap.Config.ARGB_8888, false, -1);
		
			// Face detect for pre-processing
			MFRect fbox = com.ralreria.utils.FaceDetectorUtils.findFaceBox(bmp);
			if (fbox != null)
			{
				fbox.stretchBy(0.75f, 0.75f, 0.75f, 0.75f, bmp.getWidth(), bmp.getHeight());
				Rect areaRect = new Rect();
				fbox.convertTo(areaRect);
				Bitmap cropped = BitmapUtils.crop(areaRect, bmp);
				
				Timer timer = new Timer();
				avgSeconds[i] = 0;
				timeSB.append(imagePath);
				timeSB.append(",");
				for (int j = 0; j < loops; ++j)
				{
					timer.start();
					// The result is discarded; the timing covers resizing, face box search and
					// native detection inside detect(Bitmap).
					detect(cropped); // local detect
					double s = timer.seconds();
					avgSeconds[i] += s;
					timeSB.append(s);
					timeSB.append(",");
					runCount++;
					// Example: 3 images with 10 loops give 30 runs; after run 15 this logs 50%.
					Log.d(TAG, "Speed Test " + (runCount * 100 / totalRuns) + "% - " + s + " sec");
				}
			}
			// Divides the summed run times by loops to get the average written at the end of the
			// line.
			avgSeconds[i] = (avgSeconds[i] / loops);
			timeSB.append(avgSeconds[i]);
			timeSB.append("\n");
		}
		Log.d(TAG, "Speed Test completed in " + totalTimer.seconds() + " sec");
		
		// Save as file
		File saveDir = new File(FilePaths.getDefaultSaveDirectory(), KEYWORD_SPEED);
		saveDir.mkdirs();
		OutputStreamWriter fileOut = new OutputStreamWriter(new FileOutputStream(new File(saveDir, FilePaths.getNextAvailableFilename(saveDir, "time") + ".csv")));
		fileOut.write(timeSB.toString());
		fileOut.close();
	}
}
