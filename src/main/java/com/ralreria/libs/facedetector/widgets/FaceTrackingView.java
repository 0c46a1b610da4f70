/*
 * Shows a live front-camera preview through GPUImage in a GLSurfaceView, with an ImageView overlay
 * for face points above it, and passes each preview frame from the MFGPUImageRenderer listener to
 * MFLocalFaceTrack. setup() must run first; until then the camera will not start, frames are
 * ignored and the listener setters only log. The camera opens and closes when the view's shown
 * state changes, and on the activity's resume and pause signals. calibrate() and capture() only
 * set flags. The next onPreviewFrame acts on them, running calibration or else the tracking steps,
 * and sending capture bitmaps to a worker thread.
 */
package com.ralreria.libs.facedetector.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralreria.libs.facedetector.CameraUtils;
import com.ralreria.libs.facedetector.MFLocalFaceTrack;
import com.ralreria.libs.facedetector.WorkerThread;
import com.ralreria.libs.facedetector.drawables.PointsDrawable;
import com.ralreria.libs.facedetector.gpuimage.CameraHelper;
import com.ralreria.libs.facedetector.gpuimage.MFGPUImageRenderer;
import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.utils.Timer;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FaceTrackingView extends FrameLayout implements SignalManager.SignalListener, MFGPUImageRenderer.OnPreviewFrameListener, Camera.FaceDetectionListener
{
	static final String TAG = FaceTrackingView.class.getSimpleName();

	/**
	 * Called on mCaptureThread, not the UI thread, with the frame converted using the orientation
	 * that was current when the task ran.
	 */
	public interface OnCaptureListener
	{
		void onCaptured(FaceTrackingView caller, Bitmap capture);
	}

	public FaceTrackingView(Context context)
	{
		super(context);
		init(context, null);
	}

	public FaceTrackingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private GLSurfaceView mGLSurfaceView;
	private GPUImage mGPUImage;
	private MFGPUImageRenderer mRenderer;
	private ImageView mPointsOverlayView;
	private PointsDrawable mPointsDrawable;
	private CameraHelper mCameraHelper;
	/**
	 * Sets the rotation and flip passed to GPUImage, whether display width and height are swapped,
	 * and how captures are converted.
	 */
	private CameraUtils.CameraOrientation mCameraOrientation;
	/**
	 * Request flags set from outside and cleared in onPreviewFrame only once the request has been
	 * handled.
	 */
	private boolean mCalibrate;
	private boolean mCapture;
	MFLocalFaceTrack mFaceTracking;
	WorkerThread mCaptureThread;
	OnCaptureListener mCaptureListener;
	/**
	 * Last value of isShown(), so the camera starts or stops only on a real change.
	 */
	private boolean mIsShown;
	/**
	 * Starts true; calibration sets it false if the camera never reported faces, and nothing here
	 * sets it true again.
	 */
	private boolean mCameraFaceTrackingEnabled;
	private boolean mCameraFaceTrackingReceived;
	/**
	 * Non-null while a camera is open; startCamera refuses to open a second one.
	 */
	private Camera mCamera;

	/**
	 * The GL view is added before the overlay, so the FrameLayout draws the points above the
	 * preview. The capture thread is created here but only started on the first capture.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		mGLSurfaceView = new GLSurfaceView(context, attrs);
		addView(mGLSurfaceView);

		GPUImageFilter filter = new GPUImageFilter();
		mRenderer = new MFGPUImageRenderer(filter);
		mRenderer.setOnPreviewFrameListener(this);

		mGPUImage = new GPUImage(getContext());
		mGPUImage.setGLSurfaceView(mGLSurfaceView);

		mPointsOverlayView = new ImageView(getContext());
		mPointsOverlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPointsOverlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mPointsOverlayView);
		mPointsDrawable = new PointsDrawable();

		mCameraHelper = new CameraHelper(getContext());
		mCameraOrientation = CameraUtils.CameraOrientation.ROTATE270_FLIP;
		mCameraFaceTrackingEnabled = true;
		mCameraFaceTrackingReceived = false;

		mCalibrate = false;
		mCapture = false;
		mCaptureThread = new WorkerThread();
	}

	/**
	 * Registers both this view and the capture thread for the activity's lifecycle signals.
	 */
	public void setup(SignalActivity activity)
	{
		mFaceTracking = new MFLocalFaceTrack(activity);

		activity.getSignals().registerAll(this);
		activity.getSignals().registerAll(mCaptureThread);
	}

	public void setOnCalibrateListener(MFLocalFaceTrack.OnCalibrateListener l)
	{
		if (mFaceTracking != null)
		{
			mFaceTracking.setOnCalibrateListener(l);
		}
		else
		{
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setOnCaptureListener(OnCaptureListener l)
	{
		mCaptureListener = l;
	}

	public void setOnPointsUpdateListener(MFLocalFaceTrack.OnPointsUpdateListener l)
	{
		if (mFaceTracking != null)
		{
			mFaceTracking.setOnPointsUpdateListener(l);
		}
		else
		{
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setOnFrameResetListener(MFLocalFaceTrack.OnFrameResetListener l)
	{
		if (mFaceTracking != null)
		{
			mFaceTracking.setOnFrameResetListener(l);
		}
		else
		{
			Log.e(TAG, "Must call setup() function first");
		}
	}

	/**
	 * Unlike the other setters this has no null check, so setup() must have run.
	 */
	public void setDebugDelegate(MFLocalFaceTrack.DebugDelegate d)
	{
		mFaceTracking.setDebugDelegate(d);
	}

	/**
	 * The camera is restarted so the new orientation reaches both GPUImage and the tracker.
	 */
	public void setCameraOrientation(CameraUtils.CameraOrientation orientation)
	{
		stopCamera();
		mCameraOrientation = orientation;
		if (mIsShown)
		{
			startCamera();
		}
	}

	public void startCamera()
	{
		// Must run on the UI thread.
		ThreadUtils.assertOnUIThread();

		if (mFaceTracking == null)
		{
			Log.e(TAG, "setup() function hasn't been called yet");
			return;
		}
		if (mCamera != null)
		{
			Log.e(TAG, "Camera has been set already.");
			return;
		}

		Log.d(TAG, "Starting camera");

		mFaceTracking.setCameraOrientation(mCameraOrientation);

		try
		{
			// On failure mCamera stays null, nothing more is set up, and a later call can try
			// again.
			mCamera = mCameraHelper.openFrontCamera();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not open front facing camera", e);
			mCamera = null;
		}

		if (mCamera != null)
		{
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size bestSize = CameraUtils.getOptimalPreviewSize(parameters, mCameraOrientation);
			parameters.setPreviewSize(bestSize.width, bestSize.height);

			mFaceTracking.setCameraPreviewSize(bestSize.width, bestSize.height);

			// For example, a 640x480 preview with an orientation whose swapSize() is true gives a
			// display size of 480x640.
			if (mCameraOrientation.swapSize())
				mFaceTracking.setDisplaySize(bestSize.height, bestSize.width);
			else
				mFaceTracking.setDisplaySize(bestSize.width, bestSize.height);

			// Continuous focus is set only when the device lists it; otherwise the default focus
			// mode stays.
			if (parameters.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			mCamera.setParameters(parameters);

			// Each orientation gives a rotation in degrees and a horizontal flip; the vertical
			// flip is always false.
			switch (mCameraOrientation)
			{
				case ROTATE0_FLIP:
					mGPUImage.setUpCamera(mCamera, 0, true, false);
					break;
				case ROTATE0_NOFLIP:
					mGPUImage.setUpCamera(mCamera, 0, false, false);
					break;
				case ROTATE90_FLIP:
					mGPUImage.setUpCamera(mCamera, 90, true, false);
					break;
				case ROTATE90_NOFLIP:
					mGPUImage.setUpCamera(mCamera, 90, false, false);
					break;
				case ROTATE180_FLIP:
					mGPUImage.setUpCamera(mCamera, 180, true, false);
					break;
				case ROTATE180_NOFLIP:
					mGPUImage.setUpCamera(mCamera, 180, false, false);
					break;
				case ROTATE270_FLIP:
					mGPUImage.setUpCamera(mCamera, 270, true, false);
					break;
				case ROTATE270_NOFLIP:
					mGPUImage.setUpCamera(mCamera, 270, false, false);
					break;
				default:
					mGPUImage.setUpCamera(mCamera);
					break;
			}

			startCameraFaceDetection();
		}
	}

	public void stopCamera()
	{
		// Does nothing when no camera is open.
		if (mCamera != null)
		{
			stopCameraFaceDetection();

			// Stops continuous redraws now that no frames will come.
			mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			// The release always runs on the UI thread, but mCamera is cleared at once, before a
			// posted release has run.
			if (ThreadUtils.isUIThread())
			{
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
			}
			else
			{
				// release the camera on the UI thread
				final Camera camera = mCamera;
				post(new Runnable()
				{
					@Override
					public void run()
					{
						camera.stopPreview();
						camera.setPreviewCallback(null);
						camera.release();
					}
				});
			}
			mCamera = null;

			Log.d(TAG, "Stopped camera");
		}
	}

	/**
	 * Starts only when the device reports between 1 and 128 detectable faces. If it fails, the
	 * exception is printed and no callback arrives, so the next calibration switches to the
	 * tracker's own face finding.
	 */
	private void startCameraFaceDetection()
	{
		if (mCamera != null)
		{
			Camera.Parameters params = mCamera.getParameters();
			if (params.getMaxNumDetectedFaces() > 0 && params.getMaxNumDetectedFaces() <= 128)
			{
				try
				{
					mCamera.startFaceDetection();
					mCamera.setFaceDetectionListener(this);
					// Only callbacks after this start count when calibration checks for them.
					mCameraFaceTrackingReceived = false;
					Log.d(TAG, "Android camera face tracking is enabled");
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void stopCameraFaceDetection()
	{
		if (mCamera != null)
		{
			// Stopping can throw when detection was never started, so errors are printed and
			// ignored.
			try
			{
				mCamera.stopFaceDetection();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The work happens on the next preview frame, not here.
	 */
	public void calibrate()
	{
		mCalibrate = true;
	}

	public void capture()
	{
		mCapture = true;
	}

	/**
	 * Does nothing before setup().
	 */
	public void reset()
	{
		if (mFaceTracking != null)
		{
			mFaceTracking.forceFullReset();
			mFaceTracking.partialReset++;
		}
	}

	public int getCameraPreviewWidth()
	{
		return mFaceTracking.getCameraPreviewWidth();
	}

	public int getCameraPreviewHeight()
	{
		return mFaceTracking.getCameraPreviewHeight();
	}

	public int getDisplayWidth()
	{
		return mFaceTracking.getDisplayWidth();
	}

	public int getDisplayHeight()
	{
		return mFaceTracking.getDisplayHeight();
	}

	public int getGPUSurfaceWidth()
	{
		return 1;
	}

	public int getGPUSurfaceHeight()
	{
		return 0;
	}

	public GPUImage getGPUImage()
	{
		return mGPUImage;
	}

	/**
	 * Hands the runnable to the renderer's specialRunOnDrawEnd.
	 */
	public void postOnDrawEnd(Runnable runnable)
	{
		mRenderer.specialRunOnDrawEnd(runnable);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);

		// isShown() also depends on ancestor visibility, so hiding a parent stops the camera too.
		if (isShown() != mIsShown)
		{
			mIsShown = isShown();

			if (mIsShown)
			{
				startCamera();
			}
			else
			{
				stopCamera();
			}
		}
	}

	@Override
	public void onPreviewFrame(final MFGPUImageRenderer caller, final byte[] data, final int width, final int height)
	{
		if (mFaceTracking == null)
		{
			Log.e(TAG, "setup() function hasn't been called yet");
			return;
		}

		Timer t = new Timer();

		// The overlay drawable is attached once, after startCamera has given the tracker a display
		// size.
		if (mPointsOverlayView.getDrawable() == null && getDisplayWidth() > 0 && getDisplayHeight() > 0)
		{
			mPointsDrawable.setContentSize(getDisplayWidth(), getDisplayHeight());
			mPointsOverlayView.setImageDrawable(mPointsDrawable);//triggers callbacks if any so we need to assign the values first
		}
		t.printTime("onPreviewFrame init");
		t.start();
		if (mCalibrate)
		{
			// If no camera face callback has arrived by the time of calibration, camera detection
			// is turned off, and from then on findFace runs on every frame.
			if (mCameraFaceTrackingEnabled && !mCameraFaceTrackingReceived)
			{
				stopCameraFaceDetection();

				mCameraFaceTrackingEnabled = false;

				Log.d(TAG, "Android camera face detection seems to be not working. Switching to OpenCV");
			}

			mFaceTracking.calibrate(data, width, height);
			mCalibrate = false;

			t.printTime("onPreviewFrame calibrate");
			t.start();
		}
		else
		{
			// While camera detection is on, the face position comes from onFaceDetection instead.
			if (!mCameraFaceTrackingEnabled)
			{
				mFaceTracking.findFace(data, width, height);
			}

			t.printTime("onPreviewFrame find face");
			t.start();

			mFaceTracking.findError(data, width, height);

			t.printTime("onPreviewFrame find error");
			t.start();

			mFaceTracking.findNextPointsWithOpticalFlow(data, width, height);

			t.printTime("onPreviewFrame optical flow");
			t.start();
		}

		if (mCapture)
		{
			// The thread starts on the first capture. If its handler is not ready yet, mCapture
			// stays set and the next frame tries again.
			if (mCaptureThread.getState() == Thread.State.NEW)
			{
				mCaptureThread.start();
			}

			if (mCaptureThread.isHandlerReady())
			{
				// The runnable keeps this frame's data array, which is converted later on the
				// worker thread.
				mCaptureThread.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCaptureListener != null)
						{
							mCaptureListener.onCaptured(FaceTrackingView.this,
									CameraUtils.convertCameraPreviewToBitmap(null, data, width, height, mCameraOrientation, false));
						}
					}
				});
				mCapture = false;
			}
		}
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera)
	{
		// Only the first face is used. The received flag is set even for an empty array, so camera
		// detection counts as working.
		if (faces != null && faces.length > 0)
		{
			mFaceTracking.setCameraFaceCoordinates(faces[0]);
		}

		mCameraFaceTrackingReceived = true;
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params)
	{
		// The camera is restarted on resume only if the view is shown.
		if (signalName.equals("onResume"))
		{
			if (mCameraOrientation != null && mIsShown)
			{
				startCamera();
			}
		}

		else if (signalName.equals("onPause-pre"))
		{
			// The camera is released before the activity pauses.
			stopCamera();
		}

		else if (signalName.equals("onDestroy"))
		{
		}
	}
}
