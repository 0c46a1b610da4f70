/*
 * Runs face detection as a background task, turning a bitmap into FacePoints and passing them to a
 * Delegate, or null when the task is cancelled. When a face box is found, a FeatureDetectTask runs
 * as a subtask, with points computed offline from the box as the fallback. With no box the result
 * is null unless alwaysGiveResult is set; in that case a centred box is built and offline points
 * come from it.
 */
package com.ralreria.libs.facedetector;

import android.graphics.Bitmap;
import android.util.Log;

import com.ralreria.libs.facedetector.impl.MFServerFaceDetect;
import com.ralreria.libs.thread.BasicTask;
import com.ralreria.math.MFRect;

public class MainFaceDetector extends BasicTask<Void, FacePoints> {
	private static final String TAG = "MainFaceDetector";
	Bitmap mBitmap;
	/**
	 * When true, a bitmap with no face box still gets offline points from a centred box.
	 */
	boolean alwaysGiveResult = false;
	Delegate delegate;

	public void setAlwaysGiveResult(boolean isTrueDetectionTypeThrough) {
		alwaysGiveResult = isTrueDetectionTypeThrough;
	}

	public MainFaceDetector(Bitmap original, Delegate delegate) {
		this(original, delegate, false);
	}

	public MainFaceDetector(Bitmap original, Delegate delegate, boolean isTrueDetectionTypeThrough) {
		this.delegate = delegate;
		this.alwaysGiveResult = isTrueDetectionTypeThrough;
		mBitmap = original;
	}

	public static interface Delegate
	{
		public void onFacePointsDetected(MainFaceDetector detector, FacePoints fp);
	}

	@Override
	protected FacePoints doInBackground() {
		FacePoints returnFP = null;
		Bitmap bmp = mBitmap;
		// The local copy keeps the bitmap for this run while the field no longer holds it.
		mBitmap = null; // To allow the java VM to GC
		MFRect fbox = com.ralreria.utils.FaceDetectorUtils.findFaceBox(bmp);
		// Cancellation is checked only after the face box search, so a cancelled task skips
		// feature detection.
		if (isCancelled() == false)
		{
			if (fbox != null)
			{
				// Detect feature points inside the face box, falling back to offline points
				FeatureDetectTask fdTask = new FeatureDetectTask(bmp, fbox);
				fdTask.executeAsSubTask(MainFaceDetector.this);
				// A null subtask result falls back to offline points derived from the same box.
				returnFP = fdTask.getSubed();
				if (returnFP == null)
				{
					returnFP = MFServerFaceDetect.detectFacePointsOffline(fbox);
				}
			}
			else if (alwaysGiveResult)
			{
				// No face found: assume a centred 3:4 face box
				fbox = new MFRect(0, 0, bmp.getWidth() * 7.0f / 10.0f, 1);
				fbox.height = fbox.width * 4.0f / 3.0f;
				// Example: 1000x800 gives width 700 and height 933.3, which is at least 797, so
				// height becomes 560, width 420, then x 290 and y 120.
				if (fbox.height >= bmp.getHeight() - 3)
				{
					fbox.height = bmp.getHeight() * 7.0f / 10.0f;
					fbox.width = fbox.height * 3.0f / 4.0f;
				}
				fbox.x = (bmp.getWidth() - fbox.width) / 2;
				fbox.y = (bmp.getHeight() - fbox.height) / 2;
				returnFP = new FacePoints();
				returnFP = MFServerFaceDetect.detectFacePointsOffline(fbox);
			}
		}
		return returnFP;
	}

	@Override
	protected void onPostExecute(FacePoints result) {
		/**
		 * Report back the face points detected
		 * from the background thread
		 */
		if (delegate != null)
		{
			// result can be null when no face box was found and alwaysGiveResult is false.
			delegate.onFacePointsDetected(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "Task has been canceled.");
		if (delegate != null)
		{
			delegate.onFacePointsDetected(this, null);
		}
	}
}
