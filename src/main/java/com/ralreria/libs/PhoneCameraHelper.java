package com.ralreria.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.ActivityPasser;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Class that handles talking with the camera
 */
public class PhoneCameraHelper {
  
  /**
   * Tag for log output from both instance and static methods.
   */
  private final static String TAG = "PhoneCameraHelper";

  // the request code used when starting the camera activity for a result
  public int TAKE_PICTURE = RequestCodes.nextCode(this);
  
  // degrees the photo has to be rotated by to be upright
  public int rotateDegrees;

  // give a location to store the image
  private Uri imageUri = null;
  
  // save the time before onActivityResult in case you need it
  private long captureTime;
  
  // the bitmap for the image
  Bitmap bitmap = null;

  /** create an instance of PhoneCameraHelper */
  public PhoneCameraHelper(Object requestCodeHolder){
    // Replaces the code from the field initializer with one keyed by this class and the holder, so
    // helpers built with the same holder share one request code.
    TAKE_PICTURE = getRequestCode(requestCodeHolder);
  }
  
  /**
   * The key is this class's name followed by the holder's text (for a CharSequence or number) or
   * its class name, so any two holders of the same class get the same code.
   */
  public static int getRequestCode(Object holder){
    return RequestCodes.nextCode(PhoneCameraHelper.class, holder);
  }
  
  /**
   * Hands the decoded bitmap to the caller and clears the field, so a second call returns null
   * until the next onActivityResult.
   */
  public Bitmap getBitmap(){
    Bitmap toReturn = bitmap;
    bitmap = null;
    return toReturn;
  }
  
  /**
   * Holds 0 until onActivityResult has run.
   */
  public int getInverseRotation(){
    return rotateDegrees;
  }
  
  public void setCaptureTime(){
    captureTime = System.currentTimeMillis();
  }
  
  /**
   * Keeps the path set by takePhoto and only falls back to the result's data when no path was set.
   */
  public void updateImageUri(Intent data){
    if (imageUri == null && data != null) {
      imageUri = data.getData();
    }
  }
  
  //
  // Takes an instance of the calling activity and starts the camera for a result.
  // The photo is written to cam.jpg and the capture time is recorded.
  //
  public boolean takePhoto(Activity act){
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Every capture writes to the same file, replacing the previous photo.
    File photo = FilePaths.getFile("cam.jpg");
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
    // Stored before starting the camera, so the result can be found even when the returned intent
    // carries no data.
    imageUri = Uri.fromFile(photo);
    boolean didntFail = true;
    try{
      act.startActivityForResult(intent, TAKE_PICTURE);
    }catch(Exception e){
      // no activity could handle the capture intent
      DialogUtils.makeToast("Camera not supported");
      didntFail = false;
    }
    // Recorded even when the camera could not start; orientationHack uses it as the lower bound on
    // DATE_ADDED.
    setCaptureTime();
    return didntFail;
  }

  /**
   * given your rotation, does the nearest thing to returning the inverse
   * 
   * @param orientation EXIF orientation or orientation in degrees
   * @return degrees to rotate
   */
  public static int rotationDegrees(int orientation) {
    // Accepts both EXIF codes (6, 3, 8) and plain degrees (90, 180, 270), which never collide. -1,
    // 0, 1 and any other value, mirrored EXIF codes included, give 0.
    int degrees = 0;
    switch (orientation) {
    default:
    case ExifInterface.ORIENTATION_NORMAL:
    case ExifInterface.ORIENTATION_UNDEFINED:
      degrees = 0;
      break;
    case -1:
      // don't rotate, couldn't find
      degrees = 0;
      break;
    case 90:
      degrees = 90;
      break;
    case 180:
      degrees = 180;
      break;
    case 270:
      degrees = 270;
      break;
    case 6:
      degrees = 90;
      break;
    case 3:
      degrees = 180;
      break;
    case 8:
      degrees = 270;
      break;
    }
    return degrees;
  }

  /**
   * Returns the ORIENTATION column, in degrees, of the newest MediaStore image added since one
   * second before capture whose size equals the file's length. Returns -1 if no row matches or no
   * capture time was set.
   */
  public int orientationHack(String picturePath, Activity act) {
    long expectedSize = new File(picturePath).length();
    final String[] imageColumns = { MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE };
    final String imageOrderBy = MediaStore.Images.Media.DATE_ADDED + " desc";
    
    // DATE_ADDED is in seconds and captureTime in milliseconds; for example 12345678 ms becomes
    // 12345, minus 1 for rounding, giving 12344.
    Cursor ca = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, MediaStore.Images.Media.DATE_ADDED + ">=?",
      new String[] { String.valueOf((captureTime / 1000) - 1) }, imageOrderBy);
    try {
      if (ca != null && captureTime != 0 && ca.getCount() != 0) {
        while (ca.moveToNext()) {
          if (ca.getLong(1) == expectedSize) {
            return ca.getInt(0);
          }
        }
      }
    } finally {
      if (ca != null) {
        ca.close();
      }
    }
    return -1;
  }
  
  /**
   * Reads rotateDegrees, so it must run after that field is set. ARGB_8888 is forced only when no
   * rotation follows, since rotate() always produces ARGB_8888.
   */
  private Bitmap decodeFileSmart(File f) throws FileNotFoundException, IOException {
    Bitmap b2;
    if (getInverseRotation() != 0) {
      b2 = BitmapUtils.decodeFile(f, null, true, BitmapUtils.getDefaultPixelCount());
    } else {
      b2 = BitmapUtils.decodeFile(f, Bitmap.Config.ARGB_8888, true, BitmapUtils.getDefaultPixelCount());
    }
    return b2;
  }

  /**
   * Any non-zero rotation recycles the bitmap passed in, so callers must use only the return
   * value. For 0 degrees the same instance comes back.
   */
  public static Bitmap rotate(Bitmap theFace, int degrees) {
    
    // Normalises into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
    while(degrees < 0){
      degrees += 360;
    }
    while(degrees >= 360){
      degrees -= 360;
    }
    
    if(degrees == 0){
      return theFace;
    }
    
    // Angles such as 45 are rejected here.
    if (degrees % 90 != 0) {
      throw new InvalidParameterException("degrees = " + degrees + " rotate() only supports multiples of 90");
    }

    if (degrees != 90 && degrees != 180 && degrees != 270) {
      throw new RuntimeException("invalid angle " + degrees + " expected multiple of 90");
    }
    if (theFace != null) {

      int nw;
      int nh;
      // For 90 and 270 the sides swap: a 400x300 source gives a 300x400 target.
      if (degrees % 180 == 0) {
        nw = theFace.getWidth();
        nh = theFace.getHeight();
      } else {
        nw = theFace.getHeight();
        nh = theFace.getWidth();

      }
      Bitmap origFace = theFace;
      theFace = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(theFace);
      // Rotating about the origin moves the image out of the canvas, so it is shifted back first.
      // At 90 degrees with nw 300, source point (x, y) lands at (300 - y, x).
      if (degrees == 90) {
        canvas.translate(nw, 0);
      } else if (degrees == 180) {
        canvas.translate(nw, nh);
      } else if (degrees == 270) {
        canvas.translate(0, nh);
      }
      canvas.rotate(degrees, 0, 0);
      canvas.drawBitmap(origFace, 0, 0, null);
      // The source is recycled only after it has been drawn into the new bitmap.
      origFace.recycle();

    } else {
      DialogUtils.makeToast("Could not rotate picture");
      theFace = null;
    }
    
    return theFace;
  }
  
  /**
   * Same rotation as above, but on OutOfMemoryError it retries on a half-size copy. Non-multiples
   * of 90 throw a RuntimeException here.
   */
  public static Bitmap rotate(Bitmap theFace, Context context, int degrees) {
    
    while(degrees < 0){
      degrees += 360;
    }
    while(degrees >= 360){
      degrees -= 360;
    }
    
    if(degrees == 0){
      return theFace;
    }
    
    if (degrees != 90 && degrees != 180 && degrees != 270) {
      throw new RuntimeException("invalid angle " + degrees + " expected multiple of 90");
    }
    
    if (theFace != null) {

      try{
        int nw;
        int nh;
        if (degrees % 180 == 0) {
          nw = theFace.getWidth();
          nh = theFace.getHeight();
        } else {
          nw = theFace.getHeight();
          nh = theFace.getWidth();
  
        }
        Bitmap origFace = theFace;
        theFace = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(theFace);
        if (degrees == 90) {
          canvas.translate(nw, 0);
        } else if (degrees == 180) {
          canvas.translate(nw, nh);
        } else if (degrees == 270) {
          canvas.translate(0, nh);
        }
        canvas.rotate(degrees, 0, 0);
        canvas.drawBitmap(origFace, 0, 0, null);
        origFace.recycle();
      }
      catch (OutOfMemoryError e)
      {
        try {
          if (theFace.isRecycled())
            Log.e(TAG, "theFace.isRecycled()!!");
          System.gc();
          // scaleDown recycles theFace and returns a copy decoded at sample size 2, for example
          // 4000x3000 down to 2000x1500. Each further OutOfMemoryError halves it again through the
          // recursion.
          theFace = rotate(scaleDown(theFace,context, 2),context,degrees);
        } catch (IOException e1) {
          Log.e(TAG, e1.getMessage());
          theFace = null;
        }
      }

    } else {
      DialogUtils.makeToast("Could not rotate picture");
      theFace = null;
    }
    
    return theFace;
  }  
  
  /**
   * 
   * @param realImage the image to scale down, only used when scaling is 2
   * @param context just pass the current context, passing 'this'
   * @param scaling the sample size used when decoding the saved image
   * @return the scaled down image
   * @throws IOException
   */
  public static Bitmap scaleDown(Bitmap realImage, Context context, int scaling) throws IOException
  {
  
    Log.d(TAG,"scaleDown = "+scaling);
            
    // Only scaling 2 writes the private file and recycles realImage. Larger values re-read the
    // file left by that earlier call.
    if (scaling == 2) {
      FileOutputStream out = context.openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
      realImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.close();
      realImage.recycle();
    } else {
      realImage = null;
    }
    
    FileInputStream in = context.openFileInput("resizingTheFace");
  
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // Doubling keeps the sample size a power of two: 2, 4, 8, and so on.
    options.inSampleSize = scaling;
    Bitmap tempImage;
    try {
      
      tempImage = BitmapFactory.decodeStream(in, null, options);
      in.close();
    }
    catch (OutOfMemoryError e)
    {
      Log.d(TAG, "handled OutOfMemoryError: " + e.getMessage());
      in.close();
      
      System.gc();
      // realImage is already recycled, so the retry passes null and only re-decodes the saved file
      // at the next size.
      tempImage = scaleDown(realImage, context, scaling*2);
    }  
    return tempImage;
  }  
  
  
  public static int getEXIFOrientation(String picturePath)
  {
    // -1 means the file could not be read and 1 means the tag is missing; rotationDegrees maps
    // both to 0.
    int orientation = -1;
    try {
      ExifInterface exif = new ExifInterface(picturePath);

      orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
    } catch (IOException e) {
      // Could not read exif info
    }
    return orientation;
  }
  
  public static int getEXIFDegrees(String picturePath)
  {
    return rotationDegrees(getEXIFOrientation(picturePath));
  }
  
  public static Bitmap rotateByEXIF(Bitmap theFace, String picturePath){
    
    int degrees = getEXIFDegrees(picturePath);
    
    if (degrees != 0) // rotation necessary
      theFace = rotate(theFace, AppKeys.getContext(), degrees);

    return theFace;
  }
  
  /**
   * Tries to guess the best thing to do to show the bitmap with the default pixel count or less, correctly oriented
   * @param picturePath
   * @return
   * @throws FileNotFoundException
   * @throws IOException
   * @throws NullPointerException if picturePath is null
   */
  public static Bitmap decodeFileForIP( String picturePath ) throws FileNotFoundException, IOException{
    return decodeFileForIP(picturePath, BitmapUtils.getDefaultPixelCount());
  }
  
  /**
   * Tries to guess the best thing to do to show the bitmap with numPixels or less, and correctly oriented
   * @param picturePath
   * @param numPixels
   * @return
   * @throws FileNotFoundException
   * @throws IOException
   * @throws NullPointerException if picturePath is null
   */
  public static Bitmap decodeFileForIP( String picturePath, int numPixels ) throws FileNotFoundException, IOException{
    
    if(picturePath == null)
      throw new NullPointerException("filePath should not be null");
    
    // Rotation keeps width times height, so the numPixels limit still holds afterwards.
    Bitmap b2 = BitmapUtils.decode(picturePath, Bitmap.Config.ARGB_8888, true, numPixels);
    
    if(b2 == null)
      throw new IOException("could not load bitmap: " + picturePath);
    
    int degrees = PhoneCameraHelper.getEXIFDegrees(picturePath);

    if (degrees != 0) // rotation necessary
      b2 = PhoneCameraHelper.rotate(b2, AppKeys.getContext(), degrees);

    return b2;
  }
  
  /**
   * Gives only the path of the capture; null for other request codes or a result other than
   * RESULT_OK.
   */
  public String getBitmapPath(Activity context, int requestCode, int resultCode, Intent data) {
    if (requestCode == TAKE_PICTURE) {
      if (resultCode != Activity.RESULT_OK)
        return null;

      updateImageUri(data);

      final Uri selectedImage = imageUri;
      String imagePath = FilePaths.pathFromURI(selectedImage);
      Log.d(TAG,"filepath = "+imagePath);
      // Tells content observers of this URI that the file has changed.
      context.getContentResolver().notifyChange(selectedImage, null);
      return imagePath;
    }
    return null;
  }
  
  /**
   *  Loads the captured image and works out how far it has to be rotated.
   *  @return true if the image was loaded
   */
  public boolean onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    boolean didntFail = false;
    updateImageUri(data);

    final Uri selectedImage = imageUri;
    String picturePath = FilePaths.pathFromURI(selectedImage);

    File imageFile = new File(picturePath);
    
    
    Log.d(TAG,"filepath = "+picturePath);
    context.getContentResolver().notifyChange(selectedImage, null);

    int orientation = -1;
    String ori = null;
    try {
      ExifInterface exif = new ExifInterface(picturePath);
      // The MediaStore orientation is tried first. A value of 0 or below falls back to the EXIF
      // tag. If the EXIF read throws, orientation stays -1, which means no rotation.
      orientation = orientationHack(picturePath, context);

      if (orientation <= 0)
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
      // Read only for the log line below.
      ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

    } catch (IOException e) {

    }
    if (ori == null) {
      ori = "(null)";
    }
    // Must be set before decodeFileSmart, which chooses its config from it.
    rotateDegrees = rotationDegrees(orientation);
    Log.d(TAG, "rotate orientation " + orientation + " = " + ori);
    Log.d(TAG, "photo is rotated by " + rotateDegrees);

    try {
      bitmap = decodeFileSmart(imageFile);
      if (bitmap != null) {
        didntFail = true;
      }
    } catch (Exception e) {
      Toast.makeText(context, "Failed to load", Toast.LENGTH_SHORT).show();
      Log.e("Camera", e.toString());
    }

    return didntFail;
  }
  
  public boolean doActivityResult( Activity context, int requestCode, int resultCode, Intent data, Intent caller ){
    
    Bitmap b = getBitmap(context, requestCode, resultCode, data);
    
    if( b == null ){
      return false;
    }
    
    // The receiver gets the already rotated bitmap together with the degrees it was rotated by.
    ActivityPasser.put("image", b);
    ActivityPasser.put("rotate", getInverseRotation());
    context.startActivity(caller);
    
    return true;
  }
  
  public Bitmap getBitmap(Activity context, int requestCode, int resultCode, Intent data ){
    // When the rotation is non-zero, the decoded bitmap is recycled; getBitmap() has already
    // cleared the field, so the helper keeps no reference to it.
    return (onActivityResult(context, requestCode, resultCode, data)
        ? rotate(getBitmap(), context, getInverseRotation())
        : null);
    
  }
  
}
