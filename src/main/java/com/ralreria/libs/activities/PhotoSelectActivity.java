/*
 * Lets the user pick a picture from the gallery or the camera, then passes it as the Intent data
 * URI to the activity class stored in nextActivityClass. onCreate chooses a layout, asking Config
 * for a GET_LAYOUT override, and sizes the stock buttons by screen density. The album and camera
 * buttons start GalleryUtils and PhoneCameraHelper. Their results come back through
 * onActivityResult, which routes them by request code to onImageFile or onCamera. Those methods,
 * and onModel, start the next activity unless Config reports the matching *_CHOSEN key as true.
 */
package com.ralreria.libs.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ralreria.colourvue.R;
import com.ralreria.libs.PhoneCameraHelper;
import com.ralreria.utils.ActivityPasser;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.Flurry;
import com.ralreria.utils.GalleryUtils;

public class PhotoSelectActivity extends Flurry.Activity{
	private static final String TAG = "PhotoSelectActivity";
	
	/**
	 * Static, so every instance shares them. nextActivityClass is the Intent target in
	 * onImageFile, onModel and onCamera, so it must be set before a result arrives; only onCamera
	 * checks it for null and skips starting.
	 */
	public static  Class<?> modelActivityClass = null;
	public static  Class<?> nextActivityClass  = null;

	public static void setModelActivityClass( Class<?> c ){
		Log.d(TAG,"setModelActivityClass " + c);
		modelActivityClass = c;
	}
	
	public static void setNextActivityClass( Class<?> c ){
		nextActivityClass = c;
	}
	
	public static final int GET_LAYOUT	      = 9;
	
	/** activity return results */
	public enum  Results		{    Bitmap }
	
	/** activity request results */
	public enum Requests {		Camera , Model		, Album }
	
	public static final int MODEL_SELECT= 1;
	public static final int CAMERA_SELECT=2;
	public static final int FACEBOOK_SELECT = 3;
	public static final int ALBUM_SELECT = 4;
		
	/**
	 * Config keys: a true answer for PICTURE_CHOSEN stops onImageFile and onCamera from starting
	 * the next activity, and PRIVATE_MODEL_CHOSEN does the same for onModel.
	 */
	public static final int PICTURE_CHOSEN = 5; 
	public static final int PUBLIC_MODEL_CHOSEN = 6;
	public static final int PRIVATE_MODEL_CHOSEN = 7;
	
	GalleryUtils  gallery;
		
	
	/**
	 * Null until the camera button is tapped or a camera result arrives; onActivityResult builds
	 * one if it is still null.
	 */
	PhoneCameraHelper phoneCamHelper = null;
	
	class FileObtainedListener implements GalleryUtils.OnFileObtainedListener{

		@Override
		public void OnFileObtained(String filepath) {
			PhotoSelectActivity.this.onImageFile(filepath);
		} 
	}
	
	/** override this to always return false unless your custom layout works */
	public boolean shouldUseDefaultLayout(){ return true;}
	
	private static String APP_NAME;
	
	/**
	 *  default layout
	 */
	public int getLayoutId(){
		int defaultLayout = R.layout.photoselect;
		
		int layout = defaultLayout;
		// A nonzero answer is taken as a layout resource id, while zero keeps
		// R.layout.photoselect. The customLayout flag set here is what basicInit checks, so this
		// must run before it.
		int t = Config.runInt(this, GET_LAYOUT);
		
		if( t != 0 ){
			// we have a custom layout resource
			customLayout = true;
			
			layout = t;
		}
		else
			customLayout = false;
		
		return layout;
	}
		
	public boolean customLayout = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Static so onFeedback can put the app label in the mail subject; it stays null until some
		// instance has run onCreate.
		APP_NAME = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();

		boolean tabletSize = false;

		if(Build.VERSION.SDK_INT >= 11) {
			// Masks out the screen size class, so only extra-large screens keep the title bar.
			// Below API 11 the check is skipped and the title is always removed.
			tabletSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}

		// no title bar except on extra large screens
		if (!tabletSize) {
			// Android requires window features to be requested before any content is set, which is
			// why this runs before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// if we are to use the default layout, then use it
		if( shouldUseDefaultLayout() ){
			setContentView(getLayoutId());
			
	    	// initialize the layout
			basicInit();
		}
		else{
			// getLayoutId is not called on this path, so customLayout keeps its current value and
			// the button lookups in basicInit rely on their null checks.
			basicInit();
		}
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	
	/**
	 * Initialize some widgets if present
	 * overide this or follow by your init to set up things like translation
	 */
	void basicInit(){
		// dont bother if we have custom layout 
		if( customLayout )
			return;
		
		// make button text appropriate size for higher dpi displays
		DisplayMetrics metrics = new DisplayMetrics();		
		((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int fontSz;
		// Maps density to a text size: DENSITY_HIGH gives 30 and DENSITY_LOW gives 24. Every other
		// density, including extra-high, falls back to 27.
		switch( metrics.densityDpi ){
		case DisplayMetrics.DENSITY_HIGH: fontSz = 30; 
										  break;
		case DisplayMetrics.DENSITY_MEDIUM: fontSz = 27;
										  break;
		case DisplayMetrics.DENSITY_LOW: fontSz = 24;
										  break;
		default: fontSz = 27;
		}
		
		Button mB = (Button)findViewById( R.id.modelBut );
		Button fbB= (Button)findViewById( R.id.fbBut );
		Button aB = (Button)findViewById( R.id.albumBut );
		Button cB = (Button)findViewById( R.id.cameraBut );
		
		if( fbB != null )		
			fbB.setTextSize( fontSz );
		if( aB != null )
			aB.setTextSize( fontSz );
		if( cB != null )
			cB.setTextSize( fontSz );
		if( mB != null )
			mB.setTextSize( fontSz );
	}
	
	public PhotoSelectActivity(){
		super();
	}
		
	/**
	 * Reads a loose flag: a Boolean as is, an Integer as nonzero, so 0 gives false and 5 gives
	 * true. Null or any other type, such as the String "true", gives false.
	 */
	public boolean getBoolean(Object val){
		boolean res = false;
		
		if( val != null ){		
			if( val instanceof Boolean ) res = (Boolean)val;
			else if( val instanceof Integer ) res = ((Integer)val) != 0;
		}
			
		return res;
	}
	
	
	/** click handlers, overide these and finish with  ((PhotoSelectActivity)v.getContext()).nextActivity();*/
	public void onModelButton(View v){}
	public void onFacebookButton(View v){}
	public void onAlbumButton(View v){
		GalleryUtils.startGalleryIntent( this, this);
	}
	
	public void onCameraButton(View v){

		phoneCamHelper = new PhoneCameraHelper(this);
		phoneCamHelper.takePhoto(this);
	}
	
	public void nextActivity(){
	}
	
	
	/** callbacks, overide these and finish with nextActivity();
	 *  maybe we should check for null returns
	 * */
	public void onImageFile(String filepath){
		// If Config reports PICTURE_CHOSEN, the path stays in ActivityPasser and no activity
		// starts. Otherwise it is cleared again, and the file reaches the next activity only as
		// Intent data.
		ActivityPasser.clear();
		ActivityPasser.set( "image_file", filepath );

		// dont do anything if later we know picture is chosen...prevents double starting activity
		 if( !Config.runBoolean(this, PhotoSelectActivity.PICTURE_CHOSEN) ){
			 
			 ActivityPasser.clear();
			 
			Uri selectedImage = Uri.parse( filepath );
			 
			// send out on completed
			Intent intent=new Intent(this, PhotoSelectActivity.nextActivityClass);	
			intent.setData(selectedImage);
			startActivity(intent);
		 }
	}
		
	public void onModel( Uri modelFilepath ){

		if( !Config.getBoolean( Config.run(this, PRIVATE_MODEL_CHOSEN ) )	){
			 
			ActivityPasser.clear();
			 
			// send out on completed
			Intent intent=new Intent(this, PhotoSelectActivity.nextActivityClass );
			intent.setData(modelFilepath); 
			startActivity(intent);
		 }
		
	}
	
	public void onCamera( PhoneCameraHelper helper, int requestCode, int resultCode, Intent  data){
		
		if( !Config.runBoolean(this, PhotoSelectActivity.PICTURE_CHOSEN ) ){
			if( nextActivityClass == null )
				ActivityPasser.clear();
			else{
				
				ActivityPasser.clear();
				
				Intent intent=new Intent(this, PhotoSelectActivity.nextActivityClass );
				
				// The helper turns the camera result into a file path, which is parsed into the
				// Intent's data URI.
				intent.setData( 
						Uri.parse( phoneCamHelper.getBitmapPath( this, requestCode, resultCode, data ) ) ); 
				startActivity(intent);
			}
		}		
		
	}
    
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "resultCode = " + resultCode );
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == GalleryUtils.getRequestCode(this, this)) {
			new GalleryUtils(this, this).start(requestCode, resultCode, data, new FileObtainedListener());
		}
		else if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
			// The field is lost if the activity was recreated while the camera app was in front,
			// so a new helper is built before the result is handled.
			if (phoneCamHelper == null)
				phoneCamHelper = new PhoneCameraHelper(this);
			onCamera(phoneCamHelper, requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		
		// Kills the whole process after finishing, so static state such as nextActivityClass and
		// APP_NAME is gone on the next launch.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);
	}
	
	public void onFeedback(View v)
	{
		Intent Email = new Intent(Intent.ACTION_SEND);
		Email.setType("plain/text");
		String subject = getString(R.string.feedback_for) + " " + APP_NAME + " " + this.getVersionName() + " Android app";
		Email.putExtra(Intent.EXTRA_SUBJECT, subject);
		String[] to_list = new String[]{"feedback@app.example"};
		Email.putExtra(Intent.EXTRA_EMAIL, to_list);
		// Numbered prompts for the user, followed by device model, package name, version name,
		// version code and Android release, so each reply carries device details.
		String text = "1) " + getString(R.string.feedback_or_suggestions) + "\n\n\n"
				+ "2) " + getString(R.string.contact_you) + "\n\n\n"
				+ "3) " + getString(R.string.has_crashed) + "\n\n\n"
				+ getString(R.string.thank_feedback) + "\n"
				+ "This is a " + android.os.Build.MODEL + "\n"
				+ AppKeys.getPackageName() + " " + this.getVersionName() + " " + AppKeys.getVersionCode() 
				+ "\n" + getString(R.string.on_android) + " " + android.os.Build.VERSION.RELEASE;
		Email.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(Email, getString(R.string.send_mail)));
	}

	private String getVersionName()
	{
		String version = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {}
		return version;
	}
}
