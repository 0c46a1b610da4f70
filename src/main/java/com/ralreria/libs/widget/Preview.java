/*
 * Shows a live camera preview in a SurfaceView and sizes the view to match the chosen preview
 * resolution. The constructor opens a camera and computes the view size. The surface callbacks
 * then attach the camera to the holder, set preview size, flash and focus, and start the preview.
 * surfaceDestroyed stops and releases the camera, so the next surfaceCreated must reopen it. If a
 * FrameCapture listener is set before the preview starts, frames arrive in onPreviewFrame through
 * one reused buffer. A timer task can post a Capture request onto the UI thread.
 */
package com.ralreria.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;

import java.util.List;
import java.util.TimerTask;

class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CameraPreview";
	SurfaceHolder mHolder;
	public Camera mCamera;
	public Bitmap cameraBits;
	public Bitmap thepic;
	/**
	 * Cleared by stopPreview and set after the first preview start in surfaceChanged; a second
	 * surfaceChanged while it is true throws.
	 */
	public boolean started = false;
	public boolean needstop = false;
	
	int computedWidth;
	int computedHeight;
	
	/**
	 * Hands out the stored bitmap once: the field is cleared, so a second call returns null until
	 * a new picture is stored.
	 */
	public Bitmap getPic()
	{
		Bitmap r = thepic;
		thepic = null;
		return r;
	}
	
	public void capture()
	{
		// Only the fourth callback (JPEG data) is supplied; shutter, raw and postview callbacks
		// are left null.
		mCamera.takePicture(null,null, null, new CameraView());
	}
	int previewW = 0;
	int previewH = 0;
	
	public boolean sizeKnown=false;
	Camera.Size optimalSize=null;
	boolean sizeComputed = false;
	
	/**
	 * camNum below zero lets openCamera pick a camera by count; the camera is opened here, before
	 * any surface exists.
	 */
	Preview(Context context, int camNum) {
		super(context);
		
		cam_to_use = camNum;
		

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		openCamera();
	}

	/**
	 * Does nothing to the camera if one is already open, but still computes the size if that has
	 * not succeeded yet.
	 */
	public void openCamera()
	{
		if(mCamera == null)
		{
			if(DeviceInfo.getAPILevel() >= 9)
			{
				int cams = DeviceInfo.getCameraCount();
				if(cams == 0)
				{
					throw new RuntimeException("there are no cameras");
				}
				// With no explicit choice, index 1 is used when two or more cameras exist,
				// otherwise index 0.
				if(cam_to_use<0)
				{
					if(cams >= 2)
						cam_to_use = 1;
					else
						cam_to_use = 0;
				}
				mCamera = Camera.open(cam_to_use);
			}
			else
			{
				// On API levels below 9 the indexed open is not used, so the default camera is
				// opened and recorded as index 0.
				cam_to_use = 0;			
				mCamera = Camera.open();
			}
			setupOrientation();
		}
		if(!sizeComputed)
			computeSize();
	}
	
	/**
	 * Only when DeviceInfo.screenSize() is at most 21 do rotations 90 and 270 report a swap; every
	 * other case keeps width and height as computed.
	 */
	boolean swapWidthHeight()
	{
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(DeviceInfo.screenSize()<=21)
		{
			if (display.getRotation() == Surface.ROTATION_0) {
				return false;
			}
	
			if (display.getRotation() == Surface.ROTATION_90) {
				return true;
			}
	
			if (display.getRotation() == Surface.ROTATION_180) {
				return false;
			}
	
			if (display.getRotation() == Surface.ROTATION_270) {
				return true;
			}
		}
		return false;
		
	}
	
	public int cam_to_use=-1;
	/**
	 * For screenSize at most 21, rotation 0 turns the preview 90 degrees and rotation 270 turns it
	 * 180; otherwise only rotation 180 turns it 90. All other cases leave the camera's orientation
	 * unchanged.
	 */
	public void setupOrientation()
	{
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		android.util.Log.d(TAG,
				"screen orientation = " + display.getOrientation());
		if(DeviceInfo.screenSize()<=21)
		{
			if (display.getRotation() == Surface.ROTATION_0) {
				this.mCamera.setDisplayOrientation(90);
			}
	
			if (display.getRotation() == Surface.ROTATION_90) {
			}
	
			if (display.getRotation() == Surface.ROTATION_180) {
			}
	
			if (display.getRotation() == Surface.ROTATION_270) {
				this.mCamera.setDisplayOrientation(180);
			}
		}
		else
		{
			if (display.getRotation() == Surface.ROTATION_180) {
				this.mCamera.setDisplayOrientation(90);
			}			
		}
		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		
		try {
			openCamera();
			
			
			mCamera.setPreviewDisplay(holder);

		} catch (Exception exception) {
			// On any failure the camera is released and nulled, so surfaceChanged later returns
			// early instead of using a half-set-up camera.
			if(mCamera!=null)
			{
				
				mCamera.release();
			}
			mCamera = null;
			Log.d(TAG, Log.getStackTraceString(exception));
			DialogUtils.makeToast( "???");
		}
	}

	public void cameraEnd()
	{
		stopPreview();
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview
		// and release the camera.
		cameraEnd();
		
	}
	
	/**
	 * Called with w and h of 0, so targetRatio stays -1. Only the last loop assigns optimalSize:
	 * it keeps the first size with the largest height/width ratio. For 1280x720 (0.5625) and
	 * 640x480 (0.75) it returns 640x480. An empty list returns null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		
	    double targetRatio=-1;
	    
	    Log.i("Camera Preview","starting getOptimalPreviewSize");
	    for(Camera.Size x : sizes)
	    	Log.i("Camera Preview","sizes dump:"+x.width+", "+x.height);
	    
	    if (w>0 && h>0)
	        targetRatio = (double) w / h;
	    
	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    int targetHeight = h;

	    for (Camera.Size size : sizes) {
	        double ratio = (double) size.width / size.height;
	        if (Math.abs(size.height - targetHeight) < minDiff) {
	            minDiff = Math.abs(size.height - targetHeight);
	        }
	    }

	    if (optimalSize == null) {
	        minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
	            if (Math.abs(((double)size.height/(double)size.width) - targetRatio) < minDiff) {
	                minDiff = Math.abs(((double)size.height/(double)size.width) - targetRatio) ;
	            }
	        }
	    }
	    // Pick the size with the largest height/width ratio
	    if (optimalSize == null) {
	        minDiff = Double.MIN_VALUE;
	        for (Camera.Size size : sizes) {
		        double ratio = (double) size.height / size.width;
	            if (ratio > minDiff) {
	                optimalSize = size;
	                minDiff=ratio;
	            }
	        }
	    }
	    
	    
	    
	    return optimalSize;
	}
	
public boolean computeSize()
{
	if (mCamera == null) return false;
	
	optimalSize = getOptimalPreviewSize(mCamera
					.getParameters().getSupportedPreviewSizes(),
					0
					, 
					0
					);
			
	if (optimalSize == null) {
		DialogUtils.makeToast("Could not get optimal size for camera");
		return false;
	} else {
		
		
		android.util.Log.i(TAG, "optimal size: "
				+ optimalSize.width + ", " + optimalSize.height);
	
		// The view width is fitted to the screen width, and the height keeps the preview's aspect
		// ratio. For a 640x480 preview on a 720-pixel-wide screen, scaleFactor is 480/720, w is
		// 720 and h is 960.
		float scaleFactor = ((float)optimalSize.height) / ((float)DeviceInfo.getScreenWidth());
		
		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		
		int w = Math.round(optimalSize.height/scaleFactor);
		int h = Math.round(optimalSize.width/scaleFactor);
		
		if(swapWidthHeight())
		{ 
			int c = w;
			w = h;
			h = c;
		}
		computedWidth = w;
		computedHeight = h;
		
		sizeComputed = true;
		// If the view has no layout params yet, the size is only stored and not applied; otherwise
		// a changed size is written into the params and the parent is asked to lay out again.
		if(params != null && (w != params.width || h != params.height))
		{
			sizeComputed = true;
			params.width = w;
			params.height = h;
			
			this.getParent().requestLayout();
			((View)this.getParent()).forceLayout();
		}
		
		android.util.Log.d(TAG, "Computed size = " + computedWidth+", "+computedHeight);
	}
	return true;
}

@Override
public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	// Now that the size is known, set up the camera parameters and begin
	// the preview.
	
	if (mCamera == null)
		return;
	
	// Reuses the size from the constructor when available, so the surface's own w and h are not
	// used for sizing.
	if(sizeComputed || computeSize())
	{
		if(started)
			throw new RuntimeException("camera already started");
		
		Camera.Parameters parameters = mCamera.getParameters();

		parameters.setPreviewSize(optimalSize.width, optimalSize.height);

		parameters.setJpegQuality(100);
		
		List<String> flashModes = parameters.getSupportedFlashModes();
		// The first supported mode in this order wins: ON before AUTO. If the list is null, the
		// flash setting is left untouched.
		String prefferedFlashes[] = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO};
		if(flashModes!=null)
			for(String filterToTry : prefferedFlashes)
			{
				if (flashModes.contains(filterToTry))
				{
					android.util.Log.d(TAG, "flash mode = " + filterToTry);
					parameters.setFlashMode(filterToTry);
					break;
					
				}
				
			}
		// Tried in order; the first supported focus mode is applied, and none is set if the camera
		// supports none of them.
		String prefferedFocuses[] = {Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
				,  Camera.Parameters.FOCUS_MODE_EDOF
				, Camera.Parameters.FOCUS_MODE_INFINITY
		};
		List<String> focusModes = parameters.getSupportedFocusModes();
		if(focusModes != null)
			for(String filterToTry : prefferedFocuses)
			{
				if (focusModes.contains(filterToTry))
				{
					Log.d("CV", "focus mode = " + filterToTry);
					parameters.setFocusMode(filterToTry);
					break;
					
				}
				
			}
		
		mCamera.setParameters(parameters);
		
		if(!started)
		{
			startPreview();
			started = true;
		}
	}
}

	
	int numberOfBuffers = 1;
public byte[] newCallbackBuffer()
{
		if(mCamera == null)
			return null;
		Parameters parameters = mCamera.getParameters();
		Size previewSize = parameters.getPreviewSize();
		int mImageFormat = parameters.getPreviewFormat();
		// Two bytes per pixel of the current preview size, for example 640x480 gives 614400 bytes;
		// the logged bits-per-pixel value is not used in the size.
		int bzz = previewSize.width * previewSize.height
	            * 2;

		Log.i(TAG, "new buffer created bits = " + ImageFormat.getBitsPerPixel(mImageFormat) + " for format " + mImageFormat);
		return new byte[bzz];
}

public void startPreview()
{
	if (mCamera != null) {
		
        // The buffered callback is only installed when a frame listener already exists; setting
        // mFrameCapture after the preview has started has no effect until the next start.
        if(mFrameCapture != null)
		{
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.setPreviewCallbackWithBuffer(this);
			mCamera.addCallbackBuffer(newCallbackBuffer());
		}
		mCamera.startPreview();
		
		needstop = true;
	}
}

public void stopPreview()
{
	if (mCamera != null) {
		started=false;
		
		// Callbacks are detached before stopping, and the camera is released and nulled, so
		// restarting needs openCamera again, as surfaceCreated does.
		mCamera.setPreviewCallbackWithBuffer(null);
		
		mCamera.stopPreview();
		
		mCamera.setPreviewCallback(null);
		mCamera.release();
		
		mCamera = null;
		
		
		
	}
}


public FrameCapture mFrameCapture = null;

public Capture delegate = null;
/**
 * Runs on a timer thread and posts the capture onto the UI thread; the view's context must be an
 * Activity or the cast fails.
 */
public class takepicktask extends TimerTask
{
	public Preview delegate;
	
	public void run()
	{
		takepickrunnable run = new takepickrunnable();
		
		
		run.delegate = delegate;
		((Activity)delegate.getContext()).runOnUiThread(run);
	}
}

public interface Capture
{
	void onSizeChanged();
	void onStarted();
	void capture();
}

public class takepickrunnable implements Runnable {
	
	Preview delegate;
    public void run() {
        
    	// The outer Preview's Capture listener is optional; with none set, the posted task does
    	// nothing.
    	if(delegate.delegate != null)
    		delegate.delegate.capture();
    }
};
// also used for preview
public interface FrameCapture
{
	public void onFrameCapture(byte[] imageData,int width, int height);
}
/**
 * The listener receives the buffer before it is queued again, so it must finish with the data
 * before returning; the buffer is then reused for the next frame.
 */
public void onPreviewFrame(byte[] data, Camera camera) {
	if(mFrameCapture != null)
	{
		Size pictsz = camera.getParameters().getPreviewSize();
		mFrameCapture.onFrameCapture(data, pictsz.width, pictsz.height);
	}
	mCamera.addCallbackBuffer(data);
}

	class CameraView implements PictureCallback   {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
	}
	

 }    





}
