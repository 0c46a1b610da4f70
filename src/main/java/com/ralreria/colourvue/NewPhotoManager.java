/*
 * Offers a dialog of photo sources (saved user photos, bundled models, gallery, camera, and a
 * Facebook entry outside Samsung builds), launches the chosen picker and turns its result into a
 * Bitmap handed to the Delegate. Results arrive through onActivityResult, called directly or via
 * the "onActivityResult" signal in onSignal. Model and saved-photo picks go to decodeFileForModel;
 * gallery picks pass through GalleryUtils, come back in OnFileObtained and go on to
 * decodeFileForBitmap. mGettingPhoto is set when a picker launches and cleared when any result
 * arrives. Static helpers store a user photo as a PNG plus a .dat of ModelData under one base
 * name, and loadModelData reads that data back, or reads plist data for bundled models.
 */
package com.ralreria.colourvue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.colourvue.activity.PhotoPickerActivity;
import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.utils.DialogOptions;
import com.ralreria.colourvue.utils.FlurryTracking;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.libs.PhoneCameraHelper;
import com.ralreria.libs.RequestCodes;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.FilePaths;
import com.ralreria.utils.GalleryUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Implements both listener interfaces so it can take activity results as signals and file paths
 * from GalleryUtils.
 */
public class NewPhotoManager implements SignalManager.SignalListener, GalleryUtils.OnFileObtainedListener {
	private static final String TAG = NewPhotoManager.class.getSimpleName();
	
	/**
	 * onBitmapSelected gets isModel true and a path only for model or saved-photo picks; camera
	 * and gallery bitmaps come with false and null. onBadPhotoSelected reports any request this
	 * manager owned that produced no bitmap.
	 */
	public static interface Delegate {
		public void onBitmapSelected(NewPhotoManager source, Bitmap bitmap, boolean isModel, String modelPath);
		public void onBadPhotoSelected(NewPhotoManager source);
	}
	
	/**
	 * Held weakly so the manager does not keep the activity alive; getActivity can therefore
	 * return null once the activity is collected.
	 */
	WeakReference<Activity> mActivityRef;
	private Delegate delegate;
	boolean mEnableAdjust;
	/**
	 * True after a picker is launched (for the camera, only if takePhoto reported success) and
	 * reset at the start of onActivityResult; read through isGettingPhoto.
	 */
	boolean mGettingPhoto;
	
	static final private String SAVE_DIRECTORY = "user_photos";
	static final private String KEYWORD_MODEL = "model";
	
    /**
     * Request codes come from RequestCodes for this instance with indices 0 and 1;
     * onActivityResult compares incoming codes with them to tell which picker a result belongs to.
     */
    private final int PICK_MODEL = RequestCodes.nextCode(this, 0);
    private final int PICK_MYPHOTO = RequestCodes.nextCode(this, 1);
	
	/**
	 * Both arguments are checked here, so a missing delegate fails at construction rather than at
	 * the first callback.
	 */
	public NewPhotoManager(Activity activity, Delegate del) {
		if (activity == null)
			throw new NullPointerException("activity cannot be null.");
		if (del == null)
			throw new NullPointerException("delegate cannot be null.");
		
		mActivityRef = new WeakReference<Activity>(activity);
		delegate = del;
		mEnableAdjust = true;
		mGettingPhoto = false;
	}
	
	private Activity getActivity() {
		return mActivityRef == null ? null : mActivityRef.get();
	}
	
	/**
	 * Returns the user_photos folder under the default save directory, creating it if absent;
	 * returns null when the path still is not a directory, which every caller here checks.
	 */
	public static File getSaveDirectory() {
		File saveDir = new File(FilePaths.getDefaultSaveDirectory(), SAVE_DIRECTORY);
		if (!saveDir.exists()) {
			saveDir.mkdir();
			saveDir.mkdir();
		}
		if (!saveDir.isDirectory())
			saveDir = null;
		return saveDir;
	}
	
	/**
	 * The entries vary: "my photo" appears only when saved images exist, and Facebook is dropped
	 * for the Samsung store. The final array is handed to the listener so clicks are matched by
	 * label rather than by position.
	 */
	public void askNewPhotoOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ArrayList<String> arrayBuilder = new ArrayList<String>();
		if (containsUserPhoto())
			arrayBuilder.add(DialogOptions.myPhoto());

		Log.d(TAG, "CONTAINS? " + containsUserPhoto());
		
		arrayBuilder.add(DialogOptions.model());
		arrayBuilder.add(DialogOptions.gallery());
		arrayBuilder.add(DialogOptions.camera());
		
		if ( AppKeys.getShared().appStore != AppKeys.AppStore.Samsung) {
			arrayBuilder.add(DialogOptions.facebook());
		}
		
		arrayBuilder.add(DialogOptions.cancel());
		
		String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);
		builder.setTitle(R.string.dialog_new_photo_title).setItems(items, new OptionClickListener(items));
		builder.show();
	}
	
	/**
	 * A null from listFiles, which happens on an I/O error, is treated the same as an empty
	 * folder.
	 */
	private boolean containsUserPhoto() {
		File saveDir = getSaveDirectory();
		if (saveDir == null) {
			Log.d(TAG, "Could not find a valid save directory");
			return false;
		}

		File[] allFiles = saveDir.listFiles(new FilePaths.ImageFilter());
		return (allFiles == null || allFiles.length == 0) ? false : true;
	}
	
	public boolean isGettingPhoto() {
		return mGettingPhoto;
	}

	/**
	 * Matches the scheme anywhere in the string, not just at the start. A null path throws, so
	 * decodeFileForBitmap checks for null before calling this.
	 */
	public static boolean isInternetRequired(String filePath) {
		return filePath.contains("http://") || filePath.contains("https://") || filePath.contains("ftp://");
	}

	/**
	 * Handles the path GalleryUtils reports. A null path or a network path with no connection
	 * shows a dialog and notifies the delegate of a bad photo before any decoding.
	 */
	private void decodeFileForBitmap(String filePath) {
		if (filePath == null) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			handleBadPhotoSelected();
			return;
		}

		if (isInternetRequired(filePath) && !DeviceInfo.isInternetConnected()) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_needinternet_photo_title, R.string.dialogok_needinternet_photo_message);
			handleBadPhotoSelected();
			return;
		}
		
		Bitmap galleryBmp = null;
		
		try {
			// The decode is bounded by MemoryManager's pixel budget, and the result is then scaled
			// down to at most 500 on its longer side.
			galleryBmp = PhoneCameraHelper.decodeFileForIP(filePath, MemoryManager.getPixelCountForPhoto());
			
			galleryBmp = resizeBitmap(galleryBmp, 500, 500, 0);
		} catch (FileNotFoundException e) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			reportHandledSilentException(e);
		} catch (IOException e) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			reportHandledSilentException(e);
		} catch (OutOfMemoryError e) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_nomem_photo_title, R.string.dialogok_nomem_photo_message);
			reportHandledSilentException(e);
			MemoryManager.reduceForLowMemory();
			MemoryManager.onOutOfMemoryDetected(true);
		}

		if (galleryBmp == null) {
			handleBadPhotoSelected();
		}
		else {
			delegate.onBitmapSelected(this, galleryBmp, false, null);
		}
	}

	/**
	 * Decodes in two passes: the bounds-only pass fills outWidth and outHeight without allocating
	 * pixels, and the second pass decodes with the computed sample size. The SDK checks keep
	 * fields that older platforms lack from being set there.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String srcPath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		options.inPurgeable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			options.inPreferQualityOverSpeed = false;
		}
		
		if (Build.VERSION.SDK_INT >= 11) {
			options.inMutable = false;
		}
		
		// First decode with inJustDecodeBounds=true to check dimensions
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateSampleFactor(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(srcPath, options);
	}
	
	/**
	 * Worked example for a 3000x4000 image and a 500x500 request: the halves are 1500 and 2000;
	 * with factor 1, 2000>500 and 1500>500, so the factor becomes 2; 1000>500 and 750>500 give 4;
	 * then 500>500 fails, so 4 is returned and the decode is 750x1000. An image already within
	 * both limits gets 1.
	 */
	private static int calculateSampleFactor(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			int heightRatio = height / 2;
			int widthRatio = width / 2;
			// Largest power of two that keeps both dimensions larger than the requested ones
			while ( (heightRatio / inSampleSize) > reqHeight && (widthRatio / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	
	/**
	 * For 90 or 270 degrees the box is swapped first, because the output is rotated after scaling.
	 * A source that is wider than tall and wider than the box is scaled to the box width;
	 * otherwise it is scaled to the box height, and the other side keeps the ratio. For a 500x500
	 * box, 2000x1000 becomes 500x250 and 1000x2000 becomes 250x500. When no scaling or rotation is
	 * needed, the input object itself is returned.
	 */
	public static Bitmap resizeBitmap(Bitmap input, int destWidth, int destHeight, int rotation) throws OutOfMemoryError {
		int destW = destWidth;
		int destH = destHeight;
		final int srcWidth = input.getWidth();
		final int srcHeight = input.getHeight();
		boolean needsResize = false;
		float p;
		
		if (rotation == 90 || rotation == 270) {
			destW = destHeight;
			destH = destWidth;
		}
		
		if (srcWidth > destW || srcHeight > destH) {
			needsResize = true;
			if (srcWidth > srcHeight && srcWidth > destW) {
				p = (float) destW / (float) srcWidth;
				destH = (int) (srcHeight * p);
			} else {
				p = (float) destH / (float) srcHeight;
				destW = (int) (srcWidth * p);
			}
		} else {
			destW = srcWidth;
			destH = srcHeight;
		}
		
		if (needsResize || rotation != 0) {
			Bitmap output;
			if (rotation == 0) {
				output = Bitmap.createScaledBitmap(input, destW, destH, true);
			} else {
				Matrix m = new Matrix();
				// Scaling is applied before rotation in the matrix, so createBitmap yields a
				// bitmap with the rotated dimensions of the scaled size.
				m.postScale((float) destW / (float) srcWidth, (float) destH / (float) srcHeight);
				m.postRotate(rotation);
				output = Bitmap.createBitmap(input, 0, 0, srcWidth, srcHeight, m, true);
			}
			input = output;
		}
		
		return input;
	}

	/**
	 * Returns the bitmap instead of passing it to the delegate, and its first decode also passes
	 * the application context. On a first OutOfMemoryError it lowers memory use and retries once,
	 * passing sampleScale * -2, or the pixel budget again when getSampleScale is negative. A
	 * non-asset failure notifies the delegate and returns null.
	 */
	public Bitmap decodeFileForModel(String filePath) {
		final boolean isModifaceModel = filePath.startsWith("asset://");
		Bitmap modelBmp = null;
		final int pixelCount = MemoryManager.getPixelCountForPhoto();
		
		try {
			modelBmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, false, pixelCount, mActivityRef.get().getApplicationContext());
		} catch (IOException e) {
		// Image decoding failed
		} catch (OutOfMemoryError e) {
			modelBmp = null;
			MemoryManager.reduceForLowMemory();
			MemoryManager.onOutOfMemoryDetected(true);
			
			final int sampleScale = BitmapUtils.getSampleScale(filePath, pixelCount);
			int sample2 = (sampleScale < 0) ? MemoryManager.getPixelCountForPhoto() : (sampleScale * -2);
			
			try {
				modelBmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, false, sample2);
			} catch (IOException e2) {
			} catch (OutOfMemoryError e2) {
				modelBmp = null;
				MemoryManager.onOutOfMemoryDetected(true);
				// A second OutOfMemoryError is raised again only for bundled asset models, with
				// the path and memory info in the message; other paths fall through to the
				// bad-photo handling.
				if (isModifaceModel) {
					throw new OutOfMemoryError("MDFC - Device out of memory. Failed to decode model image." + filePath + " " + MemoryManager.getMemoryInfo());
				}
			}
		}
		
		// Failing to load a bundled asset model throws instead of going to the delegate;
		// user-chosen files end in onBadPhotoSelected.
		if (modelBmp == null) {
			if (isModifaceModel) {
				throw new RuntimeException("Could not load model image: " + filePath);
			}
			
			handleBadPhotoSelected();
			return null;
		}
		
		return modelBmp;
	}
	
	/**
	 * Same decode-and-retry steps as the public overload, but the result goes to the delegate.
	 * This overload serves the model and saved-photo picker results and startDefaultModel.
	 */
	private void decodeFileForModel(String filePath, Context context) {
		final boolean isModifaceModel = filePath.startsWith("asset://");
		Bitmap modelBmp = null;
		final int pixelCount = MemoryManager.getPixelCountForPhoto();
		
		try {
			modelBmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, false, pixelCount);
		} catch (IOException e) {
		// Image decoding failed
		} catch (OutOfMemoryError e) {
			modelBmp = null;
			MemoryManager.reduceForLowMemory();
			MemoryManager.onOutOfMemoryDetected(true);
			
			final int sampleScale = BitmapUtils.getSampleScale(filePath, pixelCount);
			int sample2 = (sampleScale < 0) ? MemoryManager.getPixelCountForPhoto() : (sampleScale * -2);
			
			try {
				modelBmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, false, sample2);
			} catch (IOException e2) {
			} catch (OutOfMemoryError e2) {
				modelBmp = null;
				MemoryManager.onOutOfMemoryDetected(true);
				if (isModifaceModel) {
					throw new OutOfMemoryError("MDFC - Device out of memory. Failed to decode model image." + filePath + " " + MemoryManager.getMemoryInfo());
				}
			}
		}
		
		if (modelBmp == null) {
			if (isModifaceModel) {
				throw new RuntimeException("Could not load model image: " + filePath);
			}
			
			handleBadPhotoSelected();
		} else {
			// isModel is true for saved user photos as well as bundled models, and the path passed
			// is the form loadModelData takes to find the matching data.
			delegate.onBitmapSelected(this, modelBmp, true, filePath);
		}
	}
	
	public void enableAdjust(boolean enable) {
		mEnableAdjust = enable;
	}
	
	/**
	 * mGettingPhoto is cleared before the code is checked, so any result ends the pending state.
	 * An owned request that is cancelled or yields no bitmap falls through to
	 * handleBadPhotoSelected at the end; codes this manager does not own are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mGettingPhoto = false;
		boolean ownThisRequest = false;
		

		if (requestCode == PICK_MODEL || requestCode == PICK_MYPHOTO) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for model or MyPhoto.");
			if (resultCode == Activity.RESULT_OK) {
	        	// Expects the picker to return the chosen path in the "selected_file" extra.
	        	decodeFileForModel(data.getStringExtra("selected_file"), getActivity());
	        	return;
	        }
		}
		
		if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for camera.");
        	if (resultCode == Activity.RESULT_OK) {

        		// The helper can be missing when the result reaches an instance that never called
        		// startCamera, so a new one is made to read the result; it is dropped again
        		// afterwards.
        		if (mPhoneCamera == null)
        			mPhoneCamera = new PhoneCameraHelper(this);
        		Bitmap cameraBmp = mPhoneCamera.getBitmap(getActivity(), requestCode, resultCode, data);
        		if (cameraBmp != null)
        			cameraBmp = resizeBitmap(cameraBmp, 500, 500, 0);
        	    mPhoneCamera = null;
     	        if (cameraBmp != null) {
     	        	delegate.onBitmapSelected(this, cameraBmp, false, null);
     	        	return;
     	        }
     	        // After this dialog, control falls through and the owned request is also reported
     	        // as a bad photo.
     	        DialogUtils.showOk(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
            }
		}
		
		if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for gallery.");
	        if (resultCode == Activity.RESULT_OK) {
	        	// GalleryUtils resolves the result and reports the path back through
	        	// OnFileObtained, which leads to decodeFileForBitmap.
	        	new GalleryUtils(getActivity(), this).start(requestCode, resultCode, data, this, false);
	        	return;
	        }
		}
		
		if (ownThisRequest)
			handleBadPhotoSelected();
	}
	
	/**
	 * Requires startCamera to have run on this instance, since mPhoneCamera is used without a null
	 * check. Unlike the camera branch in onActivityResult, the bitmap is not resized and
	 * mGettingPhoto is left unchanged.
	 */
	public void camera(Activity activity, int requestCode, int resultCode, Intent intent) {
		Bitmap cameraBmp = mPhoneCamera.getBitmap(getActivity(), requestCode, resultCode, intent);
        if (cameraBmp != null)
        	delegate.onBitmapSelected(this, cameraBmp, false, null);
        else DialogUtils.showOk(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
	}
	
	/**
	 * Uses the weakly held activity rather than the activity argument and does not check the
	 * request code.
	 */
	public void gallery(Activity activity, int requestCode, int resultCode, Intent intent) {
		new GalleryUtils(getActivity(), this).start(requestCode, resultCode, intent, this, false);
	}
	
	private void handleBadPhotoSelected() {
		delegate.onBadPhotoSelected(this);
	}

	public static void loadModelData(String bmpFilePath, ModelData modelData) {
		final String dataFilePath = FilePaths.removeExtension(bmpFilePath);
		
		Log.d(TAG, "load data for ModiFace model");
		// A model (an asset) takes the plist entry that the last run of digits in its name selects;
		// a name with no digits throws. A saved user photo reads the .dat saved beside it.
		String[] nums = dataFilePath.replaceAll("[^0-9]+", " ").split(" ");
		if (bmpFilePath.startsWith("asset://"))
			modelData.loadFromPlist("asset://Models/Models.plist", Integer.parseInt(nums[nums.length - 1]));
		else try (DataInputStream in = new DataInputStream(new FileInputStream(dataFilePath + ".dat"))) {
			modelData.loadFromStream(in);
		} catch (IOException e) {
			throw new RuntimeException("could not read: " + dataFilePath + ".dat", e);
		}
		
		// Both sources get the same settings after loading, whichever branch filled the data.
		modelData.setDataName(null);
		modelData.setSaveData(false);
		modelData.scalePointsToBitmap();
	}
	
	public static void reportHandledSilentException(Throwable e) {
	}

	/**
	 * Uses the default save folder and the "model" keyword; returns the base name written, or
	 * null.
	 */
	public static String saveUserPhoto(Bitmap bmp, ModelData modelData) {
		return saveUserPhoto(bmp, modelData, getSaveDirectory(), KEYWORD_MODEL);
	}
	
	/**
	 * The PNG and the .dat share the base name from getNextAvailableFilename. If either write
	 * fails the PNG is deleted, so no image is left without its data. Returns null for a null or
	 * empty argument or a save folder that is not a directory.
	 */
	public static String saveUserPhoto(Bitmap bmp, ModelData modelData, File saveDir, String keyword) {
		String filenameNoExt;
		if (bmp != null && modelData != null && saveDir != null && saveDir.isDirectory() && !TextUtils.isEmpty(keyword)) {
			filenameNoExt = FilePaths.getNextAvailableFilename(saveDir, keyword);
			
			File bmpFile = new File(saveDir, filenameNoExt + ".png");
			if (!saveBitmap(bmp, bmpFile)) {
				bmpFile.delete();
				return null; // Failed
			}
			
			if (!saveModelDataOnly(filenameNoExt, modelData, saveDir)) {
				bmpFile.delete();
				return null; // Failed
			}
		} else {
			return null; // Failed
		}
		
		return filenameNoExt;
	}
	
	public static boolean saveModelDataOnly(String filenameNoExt, ModelData modelData) {
		return saveModelDataOnly(filenameNoExt, modelData, getSaveDirectory());
	}
	
	/**
	 * Writes the .dat only beside an existing PNG of the same name; if the PNG is missing, any
	 * .dat of that name is deleted and false is returned. A write that fails deletes the partial
	 * .dat.
	 */
	public static boolean saveModelDataOnly(String filenameNoExt, ModelData modelData, File saveDir) {
		if (!TextUtils.isEmpty(filenameNoExt) && modelData != null && saveDir != null && saveDir.isDirectory()) {
			File bmpFile = new File(saveDir, filenameNoExt + ".png");
			File dataFile = new File(saveDir, filenameNoExt + ".dat");
			
			if (bmpFile.exists()) {
				boolean success = true; // Assume save data write to stream will work
				boolean writeToStream = success;
				OutputStream outStream = null;
				DataOutputStream dataOutStream = null;
				
				// Save ModelData to a file
				try {
					outStream = new FileOutputStream(dataFile);
					
					try {
						dataOutStream = new DataOutputStream(outStream);
					} catch (Throwable e) {
					} finally {
						writeToStream = (dataOutStream != null);
					}
					
					if (writeToStream) {
						try {
							modelData.saveToStream(dataOutStream);
							// DataOutputStream does no buffering of its own, so closing the file
							// stream is enough to finish the write.
							outStream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							success = false;
						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						} catch (Throwable e) {
							e.printStackTrace();
							success = false;
						} finally {
							IOUtils.closeQuietly(outStream);
						}
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					success = false;
				} finally {
					// This outer close covers the case where the inner block never ran; closing
					// twice is harmless because closeQuietly swallows any error.
					IOUtils.closeQuietly(outStream);
				}
				
				if (!success) {
					dataFile.delete();
					return false;
				}
			}
			else {
				// The bitmap file does not exist. Clean up (probably unlikely scenario)
				dataFile.delete();
				return false;
			}
		}
		else return false;
		
		return true;
	}

	/**
	 * Writes lossless PNG, for which the quality value has no effect. Returns false when compress
	 * reports failure or the stream throws; the file is not deleted here, and saveUserPhoto
	 * removes it.
	 */
	public static boolean saveBitmap(Bitmap bmp, File bmpFile) {
		if (bmp == null || bmpFile == null)
			return false; // Failed
		
		boolean success = true;
		OutputStream outStream = null;
		
		try {
			outStream = new FileOutputStream(bmpFile);
			
			try {
				if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream))
					success = false;
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (Throwable e) {
				e.printStackTrace();
				success = false;
			} finally {
				IOUtils.closeQuietly(outStream);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			success = false;
		} finally {
			IOUtils.closeQuietly(outStream);
		}
		
		return success;
	}
	
	/**
	 * Cancel matches none of the branches, so it only reaches the tracking call; every click,
	 * including cancel, is tracked with its label.
	 */
	class OptionClickListener implements DialogInterface.OnClickListener {
		final String[] items;
		
		OptionClickListener(String[] items) {
			this.items = items;
		}
		
		@Override
	    public void onClick(DialogInterface dialog, int which) {
	    	String whichStr = items[which];
	    			    	
	        if (whichStr.equals(DialogOptions.myPhoto())) {
	        	startMyPhoto();
	        } else if (whichStr.equals(DialogOptions.model())) {
	        	startModel();
	        } else if (whichStr.equals(DialogOptions.gallery())) {
	        	startGallery();
	        } else if (whichStr.equals(DialogOptions.camera())) {
	            startCamera();
	        } else if (whichStr.equals(DialogOptions.facebook())) {
	        	startFacebook();
	        }
	        
	        FlurryTracking.newPhotoOptionSelected(whichStr);
	    }		
	}

	PhoneCameraHelper mPhoneCamera;
	/**
	 * The helper is kept in mPhoneCamera so onActivityResult or camera can read the photo later.
	 */
	void startCamera() {
		mPhoneCamera = new PhoneCameraHelper(this);
		mGettingPhoto = mPhoneCamera.takePhoto(getActivity());
	}

	/**
	 * Decodes bundled model 0 at once and delivers it through the delegate; since it is an asset
	 * path, a failure throws instead of reporting a bad photo.
	 */
	public void startDefaultModel() {
		decodeFileForModel("asset://Models/model0.jpg", getActivity());
	}
	
	void startFacebook() {
		if (DeviceInfo.isInternetConnected()) {
			mGettingPhoto = true;
		} else {
			DialogUtils.showOk(getActivity(), R.string.dialogok_needinternet_title, R.string.dialogok_needinternet_message);
		}
	}
	
	/**
	 * The flag is set whether or not a gallery app actually opened.
	 */
	void startGallery() {
		GalleryUtils.startGalleryIntent(getActivity(), this);
		mGettingPhoto = true;
	}
	
	/**
	 * Opens the picker over the bundled "Models" folder; its result comes back under PICK_MODEL.
	 */
	void startModel() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("is_model_photos", true);
        intent.putExtra("input_directory", "Models");
        activity.startActivityForResult(intent, PICK_MODEL);
        mGettingPhoto = true;
	}
	
	/**
	 * Does nothing, leaving mGettingPhoto unchanged, when no save folder is available; otherwise
	 * the picker gets the folder's full path and replies under PICK_MYPHOTO.
	 */
	void startMyPhoto() {
		File saveDir = getSaveDirectory();
		if (saveDir == null) {
			Log.d(TAG, "Could not find a valid save directory");
			return;
		}
		
		Activity activity = getActivity();
		Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("is_model_photos", false);
        intent.putExtra("input_directory", saveDir.getPath());
        activity.startActivityForResult(intent, PICK_MYPHOTO);
        mGettingPhoto = true;
	}

	/**
	 * Expects params to hold the request code, the result code and the Intent, in that order;
	 * other signals are ignored.
	 */
	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
		if (signalName.equals("onActivityResult")) {
			onActivityResult(SignalManager.toInt(params[0]), SignalManager.toInt(params[1]), (Intent)params[2]);
			return;
		}
	}

	/**
	 * The gallery callback; a null name is handled inside decodeFileForBitmap.
	 */
	@Override
	public void OnFileObtained(String fileName) {
		decodeFileForBitmap(fileName);
	}
}
