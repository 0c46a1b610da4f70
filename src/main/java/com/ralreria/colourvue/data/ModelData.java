/*
 * Holds one photo's eye annotation: four outline points per eye, an iris center and radius per
 * eye, and the photo as an untouched original bitmap plus a same-size working copy. Brightness and
 * contrast edits are rendered into the working copy by the native call. Geometry is seeded from a
 * face box (setDefaultEye, then setDefaultIris, which derives the iris from the eye points), or
 * read from a plist asset, a CSV line or a binary stream. scalePointsToBitmap maps it onto the
 * decoded bitmap. Progress lives as two files in one directory. saveBitmapForProgress must succeed
 * before saveProgress will write, and loadProgress restores the bitmap before the fields.
 */
package com.ralreria.colourvue.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.ralreria.colourvue.EyeColorJNI;
import com.ralreria.colourvue.NewPhotoManager;
import com.ralreria.colourvue.utils.GeneralUtility;
import com.ralreria.libs.data.PListParser;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.math.MFRect;
import com.ralreria.math.Vector2D;
import com.ralreria.math.Vector2DUtils;
import com.ralreria.utils.AppKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;

public class ModelData {
	private static final String TAG = ModelData.class.getSimpleName();
	/**
	 * Both progress files sit side by side in the directory passed to the save and load methods.
	 */
	private static final String PROGRESS_FILENAME = "model_data.dat";
	private static final String PROGRESS_BITMAP = "original_bmp.png";
	
	/**
	 * Index order is fixed by setDefaultEye and getEyePath: 0 and 2 are the horizontal corners, 1
	 * is the upper point and 3 the lower point.
	 */
	public static final int NUM_POINTS_PER_EYE = 4;
    private Vector2D[] leftEyePoints = new Vector2D[NUM_POINTS_PER_EYE];
	private Vector2D[] rightEyePoints = new Vector2D[NUM_POINTS_PER_EYE];
	private String dataName = null;
	private boolean saveData = false;
	private String bmpPath = null;
	/**
	 * The source pixels that every brightness/contrast render starts from; saveBitmap writes this
	 * one, not the adjusted copy.
	 */
	private Bitmap originalBmp = null;
	/**
	 * Receives the adjusted pixels; setBitmap keeps it the same size as originalBmp.
	 */
	private Bitmap workingBmp = null;
	/**
	 * Size of the full-resolution image, -1 while unset; scalePointsToBitmap rejects values of
	 * zero or less.
	 */
	private int bmpWidth = -1;
    private int bmpHeight = -1;
    
    private Vector2D leftEyeCenter;
    private Vector2D rightEyeCenter;
    /**
     * Radii stay -1 until setIris, setDefaultIris or one of the loaders assigns them.
     */
    private float leftIrisRadius;
    private float rightIrisRadius;
    
    /**
     * Factor that took the points from full-size coordinates to originalBmp coordinates;
     * saveToStream divides by it, and the loaders that read full-size values reset it to 1.
     */
    private float currentScale;
    /**
     * Neutral values are brightness 0 and contrast 1; both are passed on every render, so effects
     * are recomputed from the original rather than stacked.
     */
    private float brightness;
    private float contrast;
    
    /**
     * Scratch rectangle reused by getEyeBox and getEyeRegion, so their results must be read out
     * before another call overwrites it.
     */
    private MFRect tempMFRect;
    
    /**
     * Set only when the original bitmap was written to, or reloaded from, the progress directory;
     * setBitmap clears it.
     */
    private boolean bitmapSaved;
    
    public ModelData() {
        Vector2DUtils.allocate(leftEyePoints);
        Vector2DUtils.allocate(rightEyePoints);
        leftEyeCenter = new Vector2D();
        rightEyeCenter = new Vector2D();
        leftIrisRadius = -1.0f;
        rightIrisRadius = -1.0f;
        currentScale = 1.0f;
        brightness = 0.0f;
        contrast = 1.0f;
        
        tempMFRect = new MFRect();
        
        bitmapSaved = false;
    }
    
    /**
     * When there is no working bitmap the value is dropped, not stored, so a later render will not
     * see it.
     */
    public void adjustBrightness(float value) {
        if (workingBmp != null) {
            brightness = value;
            EyeColorJNI.jniAdjustBrightnessAndContrast(originalBmp, workingBmp, brightness, contrast);
        }
    }
    
    public void adjustContrast(float value) {
        if (workingBmp != null) {
            contrast = value;
            EyeColorJNI.jniAdjustBrightnessAndContrast(originalBmp, workingBmp, brightness, contrast);
        }
    }
    
    public float getBrightness() {
        return brightness;
    }
    
    public float getContrast() {
        return contrast;
    }
	
	public void setDataName(String filenameWithoutExtension) {
		this.dataName = filenameWithoutExtension;
	}
	
	public String getDataName() {
		return dataName;
	}
	
	public void setSaveData(boolean flag) {
		this.saveData = flag;
	}
	
	public boolean getSaveData() {
		return saveData;
	}
	
	public void setBitmapPath(String bitmapfilePath) {
		bmpPath = bitmapfilePath;
	}
	
	public String getBitmapPath() {
		return bmpPath;
	}
	
	/**
	 * Reuses the working bitmap when the size matches, otherwise allocates one, retrying once
	 * after a GC; a second failure propagates as OutOfMemoryError. The original is then copied
	 * over it, which discards earlier adjustments even though brightness and contrast keep their
	 * values.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			throw new NullPointerException("Bitmap cannot be null");
		}
		
		originalBmp = bitmap;
		int width = originalBmp.getWidth();
		int height = originalBmp.getHeight();
		if (workingBmp == null
				|| workingBmp.getWidth() != width || workingBmp.getHeight() != height)
		{
			workingBmp = null;
			try {
			    workingBmp = Bitmap.createBitmap(width, height, originalBmp.getConfig());
				// A null result is treated like an allocation failure so that it takes the same
				// retry path.
				if (workingBmp == null) {
					throw new OutOfMemoryError();
				}
			} catch (OutOfMemoryError e) {
				workingBmp = null;
				System.gc();
				workingBmp = Bitmap.createBitmap(width, height, originalBmp.getConfig());
				if (workingBmp == null) {
					throw new OutOfMemoryError();
				}
			}
		}
		
		if (workingBmp != null) {
		    Canvas canvas = new Canvas(workingBmp);
		    canvas.drawBitmap(originalBmp, 0.0f, 0.0f, null);
		}
		
		// A new image means the progress file on disk no longer matches it, so saveProgress is
		// blocked until the bitmap is saved again.
		bitmapSaved = false;
	}
	
	public Bitmap getBitmap() {
		// Falls back to the original while no working copy exists.
		return workingBmp == null ? originalBmp : workingBmp;
	}

	/**
	 * The given bitmap is used as it is; later brightness/contrast calls render into it from
	 * originalBmp.
	 */
	public void adjust(Bitmap bmp){
		workingBmp = bmp;
	}

	public Bitmap getOriginalBitmap() {
		return originalBmp;
	}
	
	public boolean isWorkingBitmapReady() {
        return workingBmp != null;
    }
	
	/**
	 * Full-image dimensions; scalePointsToBitmap uses the width as the denominator of its scale.
	 */
	public void setActualBitmapSize(int width, int height) {
        bmpWidth = width;
        bmpHeight = height;
    }
	
	public int getActualBitmapWidth() {
	    return bmpWidth;
	}
	
	public int getActualBitmapHeight() {
	    return bmpHeight;
	}
	
	public float getCurrentScale() {
	    return currentScale;
	}
	
	public void setEyePoints(Vector2D[] points, boolean isLeftEye) {
		// Exactly four points are required because getEyePath and the serializers index 0 to 3
		// directly.
		if (points.length != NUM_POINTS_PER_EYE) {
			throw new RuntimeException("Number of points does not match: "
					+ points.length + " vs. " + NUM_POINTS_PER_EYE);
		}
		
		if (isLeftEye) {
		    Vector2DUtils.set(points, leftEyePoints);
		}
		else {
		    Vector2DUtils.set(points, rightEyePoints);
		}
	}
	
	public Vector2D[] getEyePoints(boolean getLeftEye) {
		if (getLeftEye) {
		    return Vector2DUtils.getDeepCopy(leftEyePoints);
		}
		else {
		    return Vector2DUtils.getDeepCopy(rightEyePoints);
		}
	}
	
	public void setIris(Vector2D center, float radius, boolean isLeftEye) {
		if (isLeftEye) {
			leftEyeCenter.set(center);
			leftIrisRadius = radius;
		}
		else {
		    rightEyeCenter.set(center);
		    rightIrisRadius = radius;
		}
	}
	
	public Vector2D getEyeCenter(boolean getLeftEye) {
		if (getLeftEye) {
			return leftEyeCenter.newCopy();
		}
		else {
		    return rightEyeCenter.newCopy();
		}
	}
	
	public float getEyeRadius(boolean getLeftEye) {
		if (getLeftEye) {
			return leftIrisRadius;
		}
		else {
			return rightIrisRadius;
		}
	}
	
	/**
	 * At scale 1 the stored points are bounded directly; at any other scale the points returned by
	 * getEyePoints are scaled first. The bounds end up in result through tempMFRect.
	 */
	public void getEyeBox(RectF result, float scale, boolean getLeftEye) {
	    Vector2D[] eyePoints = null;
	    if (scale != 1.0f) {
	        eyePoints = getEyePoints(getLeftEye);
	        Vector2DUtils.scale(eyePoints, scale);
	    }
	    else {
	        eyePoints = getLeftEye ? leftEyePoints : rightEyePoints;
		}
		tempMFRect.set(eyePoints);
		tempMFRect.convertTo(result);
	}
	
	/**
	 * Builds a closed outline from four quadratic segments. Each control point takes the x
	 * midpoint of its two endpoints, and the y of point 1 on the top half or point 3 on the bottom
	 * half. Example with points (0,10),(5,6),(10,10),(5,14): controls
	 * (2.5,6),(7.5,6),(7.5,14),(2.5,14).
	 */
	public void getEyePath(Path eyePath, float scale, boolean getLeftEye) {
	    Vector2D[] eyePoints = null;
        if (scale != 1.0f) {
            eyePoints = getEyePoints(getLeftEye);
            Vector2DUtils.scale(eyePoints, scale);
        }
        else {
            eyePoints = getLeftEye ? leftEyePoints : rightEyePoints;
        }
		
		// Clears any earlier contents so the caller can reuse one Path object.
		eyePath.rewind();
		eyePath.moveTo(eyePoints[0].x, eyePoints[0].y);
		eyePath.quadTo((eyePoints[0].x+eyePoints[1].x)/2, eyePoints[1].y, eyePoints[1].x, eyePoints[1].y);
		eyePath.quadTo((eyePoints[1].x+eyePoints[2].x)/2, eyePoints[1].y, eyePoints[2].x, eyePoints[2].y);
		eyePath.quadTo((eyePoints[2].x+eyePoints[3].x)/2, eyePoints[3].y, eyePoints[3].x, eyePoints[3].y);
		eyePath.quadTo((eyePoints[3].x+eyePoints[0].x)/2, eyePoints[3].y, eyePoints[0].x, eyePoints[0].y);
	}
	
	/**
	 * Bounds both eyes together and stretches the box, passing the original bitmap's size as the
	 * limit, so originalBmp must already be set.
	 */
	public void getEyeRegion(RectF region) {
	    tempMFRect.set(this.leftEyePoints);
        tempMFRect.add(this.rightEyePoints);
        tempMFRect.stretchBy(0.5f, 2.0f, 0.5f, 2.0f,
                originalBmp.getWidth(), originalBmp.getHeight());
        tempMFRect.convertTo(region);
	}
	
	/**
	 * Corners sit at 40% of the face height. The left eye runs from a tenth of the width in to an
	 * eighth left of the center, and the right eye mirrors this. Example: a box at 0,0 sized
	 * 200x200 gives centery 80 and eye[0] = (20,80).
	 */
	public void setDefaultEye(MFRect facebox, boolean isLeftEye) {
	    Vector2D[] eye;
	    if (isLeftEye) {
	        eye = leftEyePoints;
	    }
	    else {
	        eye = rightEyePoints;
	    }
	    
        float centery = facebox.y + facebox.height * 4.0f / 10;
        
        if (isLeftEye) {
            eye[0].set(facebox.x + facebox.width/10, centery);
            eye[2].set(facebox.centerx() - facebox.width/8, centery);
        }
        else {
            eye[0].set(facebox.centerx() + facebox.width/8, centery);
            eye[2].set(facebox.right() - facebox.width/10, centery);
        }
        
        // Point 1 starts at the corner midpoint and point 3 copies it before both are pushed apart
        // vertically.
        eye[1].set(eye[0]);
        eye[1].add(eye[2]);
        eye[1].scale(0.5f);
        
        eye[3].set(eye[1]);
        // eye[0] lies left of eye[2], so delta is negative and point 1 moves up. With corners at x
        // 20 and 75, delta = -16.5, putting point 1 at y 63.5 and point 3 at 96.5.
        float delta = (float) ((eye[0].x - eye[2].x) * 0.3);
        eye[1].move(0, delta);
        eye[3].move(0, -delta);
	}
	
	/**
	 * Must follow setDefaultEye or another setter, because the iris is derived from the current
	 * eye points.
	 */
	public void setDefaultIris(boolean isLeftEye) {
	    Vector2D[] eye;
        if (isLeftEye) {
            eye = leftEyePoints;
        }
        else {
            eye = rightEyePoints;
        }
        
        MFRect eyebox = new MFRect();
        eyebox.set(eye);
        float cx = eyebox.centerx();
        float cy = eyebox.centery();
        // A quarter of the larger box side, truncated: a 55x33 box gives 13.75, stored as 13.
        int radius = (int)(Math.max(eyebox.width, eyebox.height) / 4);
        
        if (isLeftEye) {
            leftEyeCenter.set(cx, cy);
            leftIrisRadius = radius;
        }
        else {
            rightEyeCenter.set(cx, cy);
            rightIrisRadius = radius;
        }
	}
	
	/**
	 * Requires setActualBitmapSize first. Only the width ratio is used: a 1000 px decoded bitmap
	 * against a 4000 px actual width gives 0.25. Each call multiplies the points again, while
	 * currentScale records only the last factor.
	 */
	public void scalePointsToBitmap() {
	    if (bmpWidth <= 0) {
	        throw new RuntimeException("Bitmap actual width is not set.");
	    }
	    if (bmpHeight <= 0) {
            throw new RuntimeException("Bitmap actual height is not set.");
        }
	    
	    float scale = (float) originalBmp.getWidth() / bmpWidth;
	    Vector2DUtils.scale(leftEyePoints, scale);
	    Vector2DUtils.scale(rightEyePoints, scale);
	    
	    leftEyeCenter.scale(scale);
	    rightEyeCenter.scale(scale);
	    leftIrisRadius = leftIrisRadius * scale;
	    rightIrisRadius = rightIrisRadius * scale;
	    
	    currentScale = scale;
	}
	
	/**
	 * Limits every point and iris center to [0,width] x [0,height]; the radii are left unchanged.
	 */
	public void clampPoints(int width, int height) {
	    clampPoints(leftEyePoints, width, height);
	    clampPoints(rightEyePoints, width, height);
	    
	    clampPoint(leftEyeCenter, width, height);
	    clampPoint(rightEyeCenter, width, height);
	}
	
	private void clampPoint(Vector2D pt, int width, int height) {
	    if (pt.x < 0) pt.x = 0;
        if (pt.y < 0) pt.y = 0;
        if (pt.x > width) pt.x = width;
        if (pt.y > height) pt.y = height;
	}
	
	private void clampPoints(Vector2D[] pt, int width, int height) {
	    for (Vector2D p : pt) {
	        clampPoint(p, width, height);
	    }
	}
	
	/**
	 * Translates all points and both iris centers together; the radii are unaffected.
	 */
	public void shiftAllPoints(float deltax, float deltay) {
	    for (Vector2D pt : leftEyePoints) {
            pt.move(deltax, deltay);
        }
	    for (Vector2D pt : rightEyePoints) {
            pt.move(deltax, deltay);
        }
	    leftEyeCenter.move(deltax, deltay);
	    rightEyeCenter.move(deltax, deltay);
	}
	
	/**
	 * Must succeed before saveProgress will write anything.
	 */
	public void saveBitmapForProgress(File directory) {
	    bitmapSaved = saveBitmap(directory);
        Log.d(TAG, "Bitmap saved? " + bitmapSaved);
	}
	
	/**
	 * @param directory to save all data
	 * @return true if saving succeeded
	 */
	private boolean saveBitmap(File directory) {
	    boolean ret = false;
		if (directory != null && directory.isDirectory()) {
			File bmpFile = new File(directory, PROGRESS_BITMAP);
			// An existing file is deleted first; a directory at that path aborts the save.
			if (bmpFile.exists()) {
				if (bmpFile.isFile()) {
					bmpFile.delete();
				} else {
					Log.e(TAG, "Should be a file: " + bmpFile.getAbsolutePath());
					return ret;
				}
			}
			// The unadjusted original is stored, because brightness and contrast are saved as
			// numbers and reapplied on load.
			ret = NewPhotoManager.saveBitmap(originalBmp, bmpFile);
		} else {
			Log.e(TAG, "Not a valide progress directory");
		}
		
		return ret;
	}
	
	/**
	 * @param directory to save all data
	 * @return true if saving succeeded
	 */
	public boolean saveProgress(File directory) {
		boolean ret = false;
		// Refuses to write until the matching bitmap is on disk, so the data file never describes
		// an unsaved image.
		if (!bitmapSaved) {
		    Log.e(TAG, "Bitmap haven't been saved for progress");
		} else if (directory == null || !directory.isDirectory()) {
			Log.e(TAG, "Not a valide progress directory");
		} else {
			File dataFile = new File(directory, PROGRESS_FILENAME);
			if (dataFile.exists()) {
				if (dataFile.isFile()) {
					dataFile.delete();
				} else {
					// The write still goes ahead; opening a stream on a directory fails, and the
					// save returns false.
					Log.e(TAG, "Should be a file: " + dataFile.getAbsolutePath());
				}
			}
			
			ret = false;
			
			OutputStream output = null;
			DataOutputStream outputStream = null;
			try {
				output = new FileOutputStream(dataFile);
				outputStream = new DataOutputStream(output);
				
				// Field order here is the file format, and loadProgress reads it back in exactly
				// this sequence.
				GeneralUtility.writeStringToDataOutputStream(outputStream, dataName);
				outputStream.writeBoolean(saveData);
				GeneralUtility.writeStringToDataOutputStream(outputStream, bmpPath);
				
				outputStream.writeInt(bmpWidth);
				outputStream.writeInt(bmpHeight);
				
				for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
		            outputStream.writeFloat(leftEyePoints[i].x);
		            outputStream.writeFloat(leftEyePoints[i].y);
		        }
		        
		        for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
		            outputStream.writeFloat(rightEyePoints[i].x);
		            outputStream.writeFloat(rightEyePoints[i].y);
		        }
		        
		        outputStream.writeFloat(leftEyeCenter.x);
		        outputStream.writeFloat(leftEyeCenter.y);
		        outputStream.writeFloat(rightEyeCenter.x);
		        outputStream.writeFloat(rightEyeCenter.y);
		        
		        outputStream.writeFloat(leftIrisRadius);
		        outputStream.writeFloat(rightIrisRadius);
		        
		        outputStream.writeFloat(currentScale);
		        
		        outputStream.writeFloat(brightness);
		        outputStream.writeFloat(contrast);
		        
		        ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// write failure: ret stays false
			} catch (Throwable e) {
				// any other failure: ret stays false
			} finally {
				IOUtils.closeQuietly(output);
				IOUtils.closeQuietly(outputStream);
			}
			
			// A partly written file is removed, so a later loadProgress finds no data file instead
			// of truncated data.
			if (ret == false) {
				dataFile.delete();
			}
		}
		
		return ret;
	}
	
	/**
	 * The bitmap is restored first: setBitmap creates the working copy that adjustBrightness and
	 * adjustContrast need to apply the saved values.
	 */
	public boolean loadProgress(File directory) {
		boolean ret = false;
		if (directory == null || !directory.isDirectory()) {
			Log.e(TAG, "Not a valide progress directory");
		} else {
			File dataFile = new File(directory, PROGRESS_FILENAME);
			if (dataFile.isFile()) {
			    File bmpFile = new File(directory, PROGRESS_BITMAP);
	            if (bmpFile.isFile()) {
	                Bitmap bitmap = null;
	                try {
	                    // Decode failures and out-of-memory errors end in a null bitmap, and the
	                    // load returns false before any field is changed.
	                    bitmap = BitmapUtils.decodeFile(
	                            bmpFile, Bitmap.Config.ARGB_8888, false, -1);
	                } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    if (bitmap == null) {
                        return ret;
                    } else {
                        setBitmap(bitmap);
                        // A reloaded bitmap counts as saved, so saveProgress can run without
                        // writing the image again.
                        bitmapSaved = true;
                    }
	            } else {
	                Log.e(TAG, "Should be a file: " + bmpFile.getAbsolutePath());
	                return ret;
	            }
	            
				
				InputStream input = null;
				DataInputStream inputStream = null;
				try {
					input = new FileInputStream(dataFile);
					inputStream = new DataInputStream(input);
					
					// If reading fails partway, the fields read so far stay overwritten and the
					// method returns false.
					dataName = GeneralUtility.readStringFromDataInputStream(inputStream);
					saveData = inputStream.readBoolean();
					bmpPath = GeneralUtility.readStringFromDataInputStream(inputStream);
					
					bmpWidth = inputStream.readInt();
					bmpHeight = inputStream.readInt();
					
					for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
                        leftEyePoints[i].x = inputStream.readFloat();
                        leftEyePoints[i].y = inputStream.readFloat();
                    }
                    
                    for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
                        rightEyePoints[i].x = inputStream.readFloat();
                        rightEyePoints[i].y = inputStream.readFloat();
                    }
                    
                    leftEyeCenter.x = inputStream.readFloat();
                    leftEyeCenter.y = inputStream.readFloat();
                    rightEyeCenter.x = inputStream.readFloat();
                    rightEyeCenter.y = inputStream.readFloat();
                    
                    leftIrisRadius = inputStream.readFloat();
                    rightIrisRadius = inputStream.readFloat();
					
					currentScale = inputStream.readFloat();
					
					float brightness = inputStream.readFloat();
					float contrast = inputStream.readFloat();
					
					
					// The first render still uses the old contrast; the second call renders with
					// both loaded values.
					adjustBrightness(brightness);
                    adjustContrast(contrast);
					
					ret = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return ret;
				} catch (IOException e) {
					// read failure: ret stays false
				} catch (Throwable e) {
					// any other failure: ret stays false
				} finally {
					IOUtils.closeQuietly(input);
					IOUtils.closeQuietly(inputStream);
				}
			} else {
				Log.e(TAG, "Should be a file: " + dataFile.getAbsolutePath());
			}
		}
		
		return ret;
	}
	
	/**
	 * Divides by currentScale to write full-size coordinates: with scale 0.25, a stored x of 100
	 * is written as 400. The order differs from the progress file and loadFromStream mirrors it.
	 */
	public void saveToStream(DataOutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new NullPointerException("Output Data stream is null.");
        }
        
        //save the positions & iris data scaled to the full size bitmap
        float currentInvScale = 1.0f/currentScale;
        for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
            outputStream.writeFloat(leftEyePoints[i].x * currentInvScale);
            outputStream.writeFloat(leftEyePoints[i].y * currentInvScale);
        }
        
        for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
            outputStream.writeFloat(rightEyePoints[i].x * currentInvScale);
            outputStream.writeFloat(rightEyePoints[i].y * currentInvScale);
        }
        
        outputStream.writeFloat(leftEyeCenter.x * currentInvScale);
        outputStream.writeFloat(leftEyeCenter.y * currentInvScale);
        outputStream.writeFloat(rightEyeCenter.x * currentInvScale);
        outputStream.writeFloat(rightEyeCenter.y * currentInvScale);
        
        outputStream.writeFloat(leftIrisRadius * currentInvScale);
        outputStream.writeFloat(rightIrisRadius * currentInvScale);
        
        outputStream.writeInt(bmpWidth);
        outputStream.writeInt(bmpHeight);
    }
    
    /**
     * Values read back are full-size, so the scale is reset to 1; call scalePointsToBitmap
     * afterwards to map them onto a decoded bitmap.
     */
    public void loadFromStream(DataInputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new NullPointerException("Input Data stream is null.");
        }
     
        for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
            leftEyePoints[i].set(inputStream.readFloat(), inputStream.readFloat());
        }
        for (int i = 0; i < ModelData.NUM_POINTS_PER_EYE; ++i) {
            rightEyePoints[i].set(inputStream.readFloat(), inputStream.readFloat());
        }
        leftEyeCenter.set(inputStream.readFloat(), inputStream.readFloat());
        rightEyeCenter.set(inputStream.readFloat(), inputStream.readFloat());
        leftIrisRadius = inputStream.readFloat();
        rightIrisRadius = inputStream.readFloat();
        bmpWidth = inputStream.readInt();
        bmpHeight = inputStream.readInt();
        currentScale = 1.0f;
    }
    
    public void loadFromPlist(String plistPath, int index) {
        final String PLIST_PREFIX = "asset://";
        if (plistPath.startsWith(PLIST_PREFIX)) {
            plistPath = plistPath.substring(PLIST_PREFIX.length());
        }
        
        try {
            InputStream stream = AppKeys.getAssetManager().open(plistPath);
            Node rootElement = PListParser.parse(stream);
            if (rootElement == null) {
                throw new RuntimeException("Failed to parse info from: " + plistPath);
            }
            IOUtils.closeQuietly(stream);

            // The root is expected to simplify to a list whose entry at index is itself a list; an
            // index out of range throws.
            ArrayList<Object> data = (ArrayList<Object>) PListParser.simplifyRecursive(rootElement).get(index);

            setupFromPlistData(data);
        } catch (IOException e) {
            throw new RuntimeException("could not open: " + plistPath);
        }
    }
    
    /**
     * Entry layout: 2 and 3 are the iris centers, 4 and 5 the radii, 6 to 9 the left points, 10 to
     * 13 the right points, and 14 and 15 the full-size width and height. Entries 0 and 1 are not
     * read here.
     */
    private void setupFromPlistData(ArrayList<Object> data) {
       leftEyeCenter.fromString(data.get(2).toString());
       rightEyeCenter.fromString(data.get(3).toString());
       leftIrisRadius = Float.parseFloat(data.get(4).toString());
       rightIrisRadius = Float.parseFloat(data.get(5).toString());

       int counter = 0;
       for (int i = 6; i <= 9; ++i) {
           leftEyePoints[counter].fromString(data.get(i).toString());
           ++counter;
       }

       counter = 0;
       for (int i = 10; i <= 13; ++i) {
           rightEyePoints[counter].fromString(data.get(i).toString());
           ++counter;
       }

       bmpWidth = Integer.parseInt(data.get(14).toString());
       bmpHeight = Integer.parseInt(data.get(15).toString());
       currentScale = 1.0f;
    }
    
    /**
     * Expects 24 comma-separated fields: 16 point coordinates (left eye, then right, as x,y
     * pairs), width, height, both iris centers, then both radii. Extra fields are ignored, and too
     * few or non-numeric fields throw.
     */
    public void loadFromCSV(String dataLine) {
        String[] strVals = dataLine.split(",");
        int index = 0;
        //get the points
        do {
            Vector2D[] points = leftEyePoints;
            for (int i = 0; i < 4; ++i) {
                float x = Float.parseFloat(strVals[index]); ++index;
                float y = Float.parseFloat(strVals[index]); ++index;
                points[i].set(x, y);
            }
            
            points = rightEyePoints;
            for (int i = 0; i < 4; ++i) {
                float x = Float.parseFloat(strVals[index]); ++index;
                float y = Float.parseFloat(strVals[index]); ++index;
                points[i].set(x, y);
            }
        } while(false);
        
        bmpWidth = Integer.parseInt(strVals[index]); ++index;
        bmpHeight = Integer.parseInt(strVals[index]); ++index;
        
        //get the iris data
        do {
            float x = Float.parseFloat(strVals[index]); ++index;
            float y = Float.parseFloat(strVals[index]); ++index;
            leftEyeCenter.set(x, y);
            x = Float.parseFloat(strVals[index]); ++index;
            y = Float.parseFloat(strVals[index]); ++index;
            rightEyeCenter.set(x, y);
            
            leftIrisRadius = Float.parseFloat(strVals[index]); ++index;
            rightIrisRadius = Float.parseFloat(strVals[index]); ++index;
        } while (false);
        
        // CSV values are full-size coordinates, so no scale is applied yet.
        currentScale = 1.0f;
    }
}
