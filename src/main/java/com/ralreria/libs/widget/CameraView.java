/*
 * Hosts a camera preview (Preview) inside a RelativeLayout together with a close button, a camera
 * switch button and a hidden flash toggle found by id in the layout, and reports preview frames,
 * setup failures and close presses to a Delegate. start posts setUpPreview after a one-second
 * delay; setUpPreview builds the Preview for the chosen camera id and adds it plus a bottom
 * spacer, while detach cancels a pending start, stops the preview and removes both. Visibility
 * changes and onPause/onResume signals drive detach and start, and nextCamera cycles the camera id
 * through the same pair. onMeasure sizes the layout to the preview's computed aspect ratio, or to
 * 1x1 when the one-pixel trick is on.
 */
package com.ralreria.libs.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.ralreria.colourvue.R;
import com.ralreria.libs.drawable.ButtonDrawable;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;

import java.util.List;

public class CameraView extends RelativeLayout implements Preview.Capture, Preview.FrameCapture,
        SignalManager.SignalListener {
    
    static final String TAG = CameraView.class.getSimpleName();
    
    /**
     * onPreviewFrame is forwarded only when setDelegate asked for frames, and previewFailed only
     * when building the preview throws a RuntimeException.
     */
    public interface Delegate {
        public void willCapture(CameraView which);
        public void imageCaptured(CameraView which, Bitmap bmp);
        public void cancelCapture(CameraView which);
        public void previewFailed(CameraView which);
        public void onCloseButtonSelected(CameraView which);
        
        /**
         * Called for every camera frame (if you requested it).
         * 
         * @param which
         * 			current instance.
         * @param data
         * 			the buffer containing the captured image for this frame.
         * @param width
         * 			camera width (in pixels)
         * @param height
         * 			camera height (in pixels)
         */
        public void onPreviewFrame(CameraView which, byte[] data, int width, int height);
    }
    
    Runnable startRunnable;
    public Preview cam = null;
    /**
     * Camera id handed to Preview; nextCamera keeps it between 0 and the camera count minus one.
     */
    int cam_to_use  = -1;
    /**
     * lastWidth <= 0 means no size is known yet, which makes onMeasure fall back to default
     * measuring; lastHeight only matters once lastWidth is set.
     */
    int lastWidth = -1, lastHeight;
    boolean inited = false;
    int screenWidth;
    int screenHeight;
    boolean mShowClose = true;
    boolean mShowSwitch = true;
    boolean b1Pixel = false;
    // NOTE: API > Froyo
    boolean mAllowSwitch=false;
    boolean pictureTaken = false;
    Delegate delegate = null;
    boolean mRequestPreviewFrame = false;
    /**
     * Last isShown() seen by onVisibilityChanged, so only real show and hide transitions start or
     * stop the camera.
     */
    boolean mIsShown = false;
    ImageView bufferBottom;
    public Activity context = null;
    Handler handler;
    
    /**
     * Set up the delegate that will receive the capture or errors from the camera
     * @param del	the delegate, can be {@code null}
     * @param requestPreviewFrame	should capture <code>onFrameCapture</code> in delegate
     */
    public void setDelegate( Delegate del, boolean requestPreviewFrame ){
    	// The frame flag is read when the preview is built, so changing it later only affects the
    	// next setUpPreview.
    	delegate = del;
    	mRequestPreviewFrame = requestPreviewFrame;
    }
    
    /***
     * Will make the onMeasure method size the camera to 1 pixel.
     */
    public void setEnableOnePixelTrick(){
        b1Pixel = true;        
    }
    
    /***
     * Tell if camera switching is supported
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean setAllowCameraSwitch( boolean allow )
    {
    	// Switching needs API level 9 or higher and at least two cameras; the result is true only
    	// when allow is true and the device qualifies.
    	if( allow )
    		mAllowSwitch = DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() >= 2;
    	// disallow if not supported by device
    	else
    		mAllowSwitch = false;

    	if( mAllowSwitch )
    		mAllowSwitch = allow;
    	else
    		mAllowSwitch = false;

    	// Without a switch button in the layout only the flag is updated.
    	ImageButton tog = (ImageButton) findViewById(R.id.switch_cam);
    	if( tog == null )
    		return mAllowSwitch;
    
    	if( !mShowSwitch ) 
    	{
    		tog.setVisibility(View.GONE);
    		return mAllowSwitch;
    	}
    	
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	// With the close button shown the switch sits top right; otherwise bottom right, lifted by
    	// 35% of the screen height, e.g. 448 px on a 1280 px tall screen.
    	if( mShowClose )
    	{
    		layoutParams.setMargins( 20, 0, 20, 0);
    		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	}
    	else
    	{
    		layoutParams.setMargins( 20, 0, 20, (int) (screenHeight*.35));          
    		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	}
    	
    	tog.setBackgroundDrawable(new ButtonDrawable());
    	tog.setLayoutParams( layoutParams );

    	if (mAllowSwitch)
    	{
    		tog.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				nextCamera();
    			}
    		});		        
    		
    		tog.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		tog.setVisibility(View.GONE);
    	}

    	return mAllowSwitch;
    }
    
    
    /***
     * Show the close button on this object that triggers the close event
     */
    public void showCloseButton(){
        mShowClose = true;

        // Clicks are ignored while no delegate is set. Visibility is not changed here, so a button
        // hidden by hideCloseButton stays hidden.
        ImageButton tog = (ImageButton) findViewById(R.id.close_cam);
        if( tog != null )
        {
            tog.setBackgroundDrawable(new ButtonDrawable());
        
            tog.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if( delegate != null )
                        delegate.onCloseButtonSelected(CameraView.this);
                }
            });
            
            tog.invalidate();
        }
    }
    
    /***
     * Show the camera switch button
     */
    public void showSwitchButton(){
        mShowSwitch = true;

        ImageButton tog = (ImageButton) findViewById(R.id.switch_cam);
        // The button appears only if switching is also allowed.
        if( tog != null && mAllowSwitch )
            tog.setVisibility(View.VISIBLE);
    }

    /***
     * Hide the close button on this object that triggers the close event
     */
    public void hideCloseButton()
    {
        mShowClose = false;

        ImageButton button = (ImageButton) findViewById(R.id.close_cam);
        if( button != null )
            button.setVisibility(View.GONE);        
    }
    
    /***
     * Hide the camera switch button
     */
    public void hideSwitchButton()
    {
        mShowSwitch = false;

        ImageButton button = (ImageButton) findViewById(R.id.switch_cam);

        if( button != null )
            button.setVisibility(View.GONE);
    }
    
    public @TargetApi(Build.VERSION_CODES.GINGERBREAD) CameraView(Context ctx){
        super(ctx);
        
        // The cast requires ctx to be an Activity, which setUpPreview later passes to Preview.
        context = (Activity) ctx;
        handler = new Handler();
        
        if (context instanceof Activity) {
            Log.v(TAG, "same class");
        } else {
            Log.e(TAG, "Context is not an activity class");
        }
        
        this.setBackgroundColor(Color.parseColor("#ffffff"));
        
        // Read once here; setAllowCameraSwitch uses the height for the switch button's bottom
        // margin.
        WindowManager mWinMgr = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWinMgr.getDefaultDisplay();
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        
        // Same rule as setAllowCameraSwitch, computed before defaultCamera so a device with two or
        // more cameras starts on the front one.
        mAllowSwitch = DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD 
                       && Camera.getNumberOfCameras() >= 2;
        cam_to_use = defaultCamera();
    }
    
    @Override
    public void onVisibilityChanged(View which, int visibility)
    {
        // Compared against the remembered state because this also runs when an ancestor's
        // visibility changes.
        if( isShown() != mIsShown )
        {
            mIsShown = isShown();
            
            if( mIsShown == false )
                detach();
            else
            {
	            if( cam == null )
                {
                	// detach cancels any start still pending, so only one delayed setup stays
                	// queued.
                	detach();
                	start();
                }
	        }
	 	}
    }    
    
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow");
        if (!inited){
            inited = true;
        }
    }
    
    /***
     * Initializes the preview if it is not initialized and probably not already attached
     */
    public void start(){
    	// Fails before anything is scheduled when the device has no camera.
    	if (!DeviceInfo.supportsCamera())
    		throw new RuntimeException("There is no camera supported on this device");
    	
    	if( startRunnable == null )
        {
            startRunnable = new Runnable(){
    			@Override
    			public void run(){
    				try {
    					// Setup errors reach previewFailed; with no delegate they are swallowed.
    					setUpPreview();
    				}catch(RuntimeException e){
        				if( delegate != null ){
        					e.printStackTrace();
        					delegate.previewFailed(CameraView.this);
        				}
    				}
    			}
            };
        }

    	if( cam == null )
    	{
	    	// Removing the pending runnable before posting means repeated start calls within the
	    	// one-second delay still lead to a single setUpPreview.
	    	detach();
	    	handler.postDelayed(startRunnable, 1000);
    	}
    }
    
    public int getCameraNumber()
    {
    	return cam_to_use;
    }
    
    /***
     * Internal method that creates the preview and its buttons
     */
    @SuppressLint("NewApi")
    private void setUpPreview(){
    	// Does nothing when a preview already exists, so a duplicate post cannot add a second
    	// Preview.
    	if( cam == null )
    	{
    		if (cam_to_use < 0)
    			cam_to_use = defaultCamera();

	        cam = new Preview( context, cam_to_use );
	        cam.delegate = this;
	        
	        if( mRequestPreviewFrame )
	        	cam.mFrameCapture = this;

	        RelativeLayout.LayoutParams params;
	        
	        // A computed preview size gives the child a fixed size and seeds lastWidth and
	        // lastHeight for onMeasure; otherwise the preview fills this layout.
	        if( cam.sizeComputed )
	            params = new RelativeLayout.LayoutParams(cam.computedWidth, cam.computedHeight);
	        else
	            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	
	        cam.setLayoutParams(params);
	        
	        if( cam.sizeComputed )
	        {
		        lastWidth = cam.computedWidth;
		        lastHeight = cam.computedHeight;
	        }

	        this.addView(cam);

	        // The layout must contain the flash_but toggle, since a null result here throws on
	        // setOnClickListener.
	        final ToggleButton flashTog = (ToggleButton) findViewById(R.id.flash_but);
	        flashTog.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
		            Camera.Parameters p = cam.mCamera.getParameters();
		            if (p.getFlashMode() == null)
		                return;
		            List<String> flashes = p.getSupportedFlashModes();
		            if (flashes == null)
		                return;
		            String[] prefferedFlashes;
		            // Checked prefers ON, then AUTO; unchecked asks for OFF; the first mode the
		            // camera supports is applied, and if none is, the parameters are written back
		            // unchanged.
		            if (flashTog.isChecked())
		            	prefferedFlashes = new String[] { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO };
		            else
		            	prefferedFlashes = new String[] { Camera.Parameters.FLASH_MODE_OFF };
		            if (flashes != null) {
		                for (String val : prefferedFlashes) {
		                	if (flashes.contains(val)) {
		                		Log.d("CV", "flash mode = "+val);
		                		p.setFlashMode(val);
		                		break;
		                	}
		                }
		            }
		            cam.mCamera.setParameters(p);				
				}
	        });
	        // NOTE: flash button is kept hidden
	        flashTog.setVisibility(View.GONE);

	        // Re-run so the switch button's position and listener match the current close-button
	        // setting.
	        setAllowCameraSwitch(mAllowSwitch);
	        
	        // empty view aligned to the bottom of the layout
	        bufferBottom = new ImageView( getContext() );
	        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        bufferBottom.setLayoutParams(lparams);
	        this.addView(bufferBottom);

	        if( mShowClose )
	        	showCloseButton();
	        else
	        	hideCloseButton();
    	}
    }    

    /***
     * Switches the camera to the next camera available in the device
     * @return	the camera number, 0 if switching is not allowed or -1 on failure
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int nextCamera()
    {
    	// With two cameras and id 1, the increment gives 2, which wraps to 0. The new preview
    	// appears only after start's one-second delay; start's RuntimeException on a device
    	// without a camera lands in the catch and returns -1 with a toast.
    	if (mAllowSwitch)
    	{
    		try 
    		{
	    		detach();
	    		
	    		cam_to_use++;
	    		if (cam_to_use >= Camera.getNumberOfCameras())
	    			cam_to_use = 0;
	    		
	    		start();
    		} catch(Exception e) {
    			Log.d("CV", Log.getStackTraceString(e));
    			DialogUtils.makeToast(context.getString(R.string.take_picture_fail));
    			return -1;
    		}
    	} else
    		cam_to_use = 0;
    	
    	return cam_to_use;
    }
    
    public boolean canSwitch(){
    	return mAllowSwitch;
    }
    
    /***
     * Detaches the preview from this View (only if previously attached)
     */
    public void detach(){
        // Cancelling the pending start keeps a queued setUpPreview from re-adding a preview after
        // detach.
        if( startRunnable != null )
        	handler.removeCallbacks(startRunnable);
        
    	if( cam != null ){
    		cam.stopPreview();
    		// Only the preview and the bottom spacer go, which setUpPreview adds again; the
    		// buttons stay.
    		this.removeView(cam);
    		this.removeView(bufferBottom);
    		cam = null;
    		return;
    	}
    }
    
    /**
     * Takes a picture from the camera
     */
    @Override
    public void capture(){
    	Log.d(TAG, "CameraView capture() is not implemented...");
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int defaultCamera()
    {
    	// The facing constants serve directly as camera ids: front is 1, back is 0.
    	if (this.mAllowSwitch)
    		return Camera.CameraInfo.CAMERA_FACING_FRONT;
    	else
    		return Camera.CameraInfo.CAMERA_FACING_BACK;
    }
    
    @Override
    public void onSizeChanged(){ 
    }
    
    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {
    	// Default measuring applies until a size is known: no earlier measurement and no started
    	// preview with a computed size.
    	if ( (lastWidth <= 0) && (cam == null ||  cam.started == false || cam.sizeComputed == false ) )
    		super.onMeasure(widthSpec, heightSpec);
    	else
    	{
            double aspect = 1.0;
    	    int width, height;
    	    // Without a preview the last size is reused but aspect stays 1.0, so the height
    	    // computed below equals the width.
    	    if( cam != null )
    	    {
    	        width = cam.computedWidth;
    	        height = cam.computedHeight;
    	        aspect = (double)cam.computedWidth / (double)cam.computedHeight;
    	    }
    	    else
    		{
    			width = lastWidth;
    			height = lastHeight;
    		}
            
            // Measures exactly 1x1 and records it, whatever the parent's specs say.
            if( this.b1Pixel )
            {
                width = 1;
                height = 1;
                this.lastWidth = width;
    			this.lastHeight = height;
    			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    			return;
            }
            
      		if( width <= 0 || height <= 0 )
      			super.onMeasure(widthSpec, heightSpec);
  			else
  			{
                int widthMode = MeasureSpec.getMode(widthSpec);
                int widthSize =  MeasureSpec.getSize(widthSpec);
                int heightMode = MeasureSpec.getMode(heightSpec);
                int heightSize =  MeasureSpec.getSize(heightSpec);
                
                // Only the width is clamped to the parent's size and the height follows the
                // aspect, e.g. a 1280x720 preview in a 1080 px wide spec gives 1080 by
                // round(607.5) = 608; heightSize is not applied.
                if( width > widthSize )
                    width = widthSize;

                height = (int)Math.round((double)width / aspect);
                
                this.lastWidth = width;
    			this.lastHeight = height;
    			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  			}
    	}    	
    }

	@Override
	public void onStarted() {
	}

	@Override
	public void onFrameCapture(byte[] data, int width, int height)
	{
		// Frames arrive only when setDelegate requested them, since only then is this set as the
		// preview's frame capture.
		if( this.delegate != null )
			this.delegate.onPreviewFrame(this, data, width, height);
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName,
			Object[] params) {
		// Pause always releases the camera; resume restarts it only while this view is shown,
		// matching onVisibilityChanged.
		if( signalName.equals("onPause") )
			detach();
		
		if( signalName.equals("onResume") && isShown() )
			start();		
	}
}
