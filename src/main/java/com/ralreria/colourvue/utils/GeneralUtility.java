/*
 * Static helpers for listing asset or file folders, building a hue-by-brightness colour spectrum,
 * measuring text, adjusting rectangles and writing length-prefixed strings. Folder listing goes
 * through LUri, and the path and extension variants build on the plain name listing. The spectrum
 * builder combines getRed, getGreen and getBlue, which share interpolate, into one hue per column
 * and sets brightness by row. writeStringToDataOutputStream and readStringFromDataInputStream must
 * be used as a pair, because each one assumes the other's layout.
 */
package com.ralreria.colourvue.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.math.MFRect;
import com.ralreria.utils.AppKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class GeneralUtility {
  private static String TAG = "GeneralUtility";
  
  /**
   * LUri.list yields null for a missing or empty folder, so callers get null in both cases, with
   * an error logged; an IOException becomes a RuntimeException whose message names only the
   * folder.
   */
  public static String[] loadFilenamesFromAssetFolder(String assetFolder) {
    try {
      LUri uri = new LUri(assetFolder);
      String[] files = uri.list();
      if (files == null) {
        Log.e(TAG, "could not load " + assetFolder);
      }
      return files;
    } catch (IOException e) {
      throw new RuntimeException("Could not load files from folder: " + assetFolder);
    }
  }
  
  /**
   * Returns null when the folder listing is null, but returns an empty array when the folder has
   * files and none of them match.
   */
  public static String[] loadFilenamesFromAssetFolder(String assetFolder,
      String[] extensions) {
    String[] files = loadFilenamesFromAssetFolder(assetFolder);
    String[] filtered = null;
    if (files != null) {
      ArrayList<String> filenames = new ArrayList<String>();
      for (String file : files) {
        // The extension is the text after the last dot, lowercased, so the filters must be
        // lowercase; a name with no dot yields the whole name, for example "README" becomes
        // "readme".
        String ext = file.substring(file.lastIndexOf(".") + 1).toLowerCase(Locale.US);

        for (String filter : extensions) {
          if (ext.equals(filter)) {
            filenames.add(file);
            break;
          }
        }                   
      }      
      filtered = new String[filenames.size()];
      filenames.toArray(filtered);
    }
    return filtered;
  }
  
  
  /**
   * The path array is the listing array itself, rewritten in place; for example, folder "eyes" and
   * file "blue.png" give "eyes/blue.png".
   */
  public static String[] loadFilepathsFromAssetFolder(String assetFolder) {
    String[] filenames = loadFilenamesFromAssetFolder(assetFolder);
    String[] filepaths = null;
    if (filenames != null) {
      filepaths = filenames;
      int size = filenames.length;
      for (int i = 0; i < size; ++i) {
        filepaths[i] = assetFolder + "/" + filenames[i];
      }
    }
    return filepaths;
  }
  
  public static String[] loadFilepathsFromAssetFolder(String assetFolder,
      String[] extensions) {
    String[] filenames = loadFilenamesFromAssetFolder(assetFolder, extensions);
    String[] filepaths = null;
    if (filenames != null) {
      filepaths = filenames;
      int size = filenames.length;
      for (int i = 0; i < size; ++i) {
        filepaths[i] = assetFolder + "/" + filenames[i];
      }      
    }
    return filepaths;
  }
  
  /**
   * Returns the index of the first element equal to target, or -1 if none is; target must be
   * non-null because equals is called on it.
   */
  public static int stringArrayContains(String[] collection, String target) {
    int counter = 0;
    for (String check : collection) {
      if (target.equals(check)) {
        return counter;
      }
      ++counter;
    }   
    return -1;
  }
  
  public static Bitmap getColorSpectrumBitmap(int width, int height, float s) {
    // RGB_565 keeps fewer bits per channel than the int colours computed below.
    return  Bitmap.createBitmap(getColorSpectrumPixels(width, height, s), width, height, Bitmap.Config.RGB_565);
  }
  
  /**
   * Fills the pixels row by row, so pixel (xx, yy) sits at yy * width + xx. Hue comes from the
   * column, saturation is fixed at s, and brightness is yy / height. Row 0 is therefore black, and
   * the last row reaches (height-1)/height rather than full brightness.
   */
  public static int[] getColorSpectrumPixels(int width, int height, float s) {
    int[] rgbBuffer = new int[width * height];
    int counter = 0;
    float[] hsv;
    float v;
    for (int yy = 0; yy < height; ++yy) {
      for (int xx = 0; xx < width; ++xx) {
        hsv = new float[3];
        Color.RGBToHSV(getRed(xx, width), getGreen(xx, width), getBlue(xx, width), hsv);
        hsv[1] = s;
        v = (float)yy / height;
        hsv[2] = v;
        rgbBuffer[counter] = Color.HSVToColor(hsv);
        ++counter;
      }
    }    
    return rgbBuffer;
  }
  
  /**
   * Piecewise blue ramp across the width; with w = 600 it is 0 below 200, rises to 255 by 300,
   * stays at 255 until 500, then falls toward 0 at 600. For x = 250, interpolate gives 127.
   */
  public static int getBlue(int x, int w) {
    int blue;
    int w3 = w/3;
    int w2 = w/2;
    int w5 = w - w/6;
    
    if (x < w3) {
      blue = 0;
    } else if (x < w2) {
      blue = interpolate(x, w3, 0, w2, 255);
    } else if (x < w5) {
      blue = 255;
    } else {
      blue = interpolate(x, w5, 255, w, 0);
    }
    
    return blue;
  }
  
  /**
   * With w = 600, green rises from 0 to 255 over 0..100, holds until 300, falls to 0 by 400 and
   * stays 0; together with red and blue, the columns sweep red, yellow, green, cyan, blue, magenta
   * and back toward red.
   */
  public static int getGreen(int x, int w) {
    int green;
    int w4 = w/6;
    int w2 = w/2;
    int w3 = w - w/3;
    if (x < w4) {
      green = interpolate(x, 0, 0, w4, 255);
    } else if (x < w2) {
      green = 255;
    } else if (x < w3) {
      green = interpolate(x, w2, 255, w3, 0);
    } else {
      green = 0;
    }
    
    return green;
  }
  
  /**
   * With w = 600, red is 255 below 100, falls to 0 by 200, stays 0 until 400, rises to 255 by 500,
   * then stays at 255.
   */
  public static int getRed(int x, int w) {
    int red;
    int w4 = w/6;
    int w3 = w/3;
    int w2 = w - w/3;
    int w5 = w - w/6;
    if (x < w4) {
      red = 255;
    } else if (x < w3) {
      red = interpolate(x, w4, 255, w3, 0);
    } else if (x < w2) {
      red = 0;
    } else if (x < w5) {
      red = interpolate(x, w2, 0, w5, 255);
    } else {
      red = 255;
    }
    return red;
  }
  
  /**
   * Linear interpolation from (x1,y1) to (x2,y2), truncated toward zero by the int cast.
   */
  public static int interpolate(int x, int x1, int y1, int x2, int y2) {
    return (int)(y1 + (double)(x - x1) / (x2 - x1) * (y2 - y1));
  }
  
  /**
   * FontMetrics ascent is negative above the baseline, so negating it and adding descent gives the
   * full line height.
   */
  public static int getTextHeight(Paint paint) {
	  Paint.FontMetrics fm = paint.getFontMetrics();
	  return (int)(-fm.ascent + fm.descent);
  }
  
  public static int getTextAscent(Paint paint) {
	  Paint.FontMetrics fm = paint.getFontMetrics();
	  return (int)-fm.ascent;
  }
  
  
  
  /**
   * Copies length values starting at start, so start + length must not exceed nums.length.
   */
  public static float[] convertIntToFloat(int[] nums, int start, int length) {
	  float[] floats = new float[length];
	  for (int i = 0; i < length; ++i) {
		  floats[i] = nums[i + start];
	  }
	  return floats;
  }
  
  public static RectF convertMFRectToRectF(MFRect mfRect) {
	  RectF rf = new RectF(mfRect.x, mfRect.y, mfRect.right(), mfRect.bottom());
	  return rf;
  }
  
  
  
  /**
   * Unlike DialogOptions, this has no fallback: an unknown id throws Resources.NotFoundException.
   */
  public static String getStringFromResources(int id) {
	  Resources res = AppKeys.getContext().getResources();
	return res.getString(id);	  
  }
  
  /**
   * Width over height as a double; for example, 1920x1080 gives about 1.78.
   */
  public static double getAspectRatio(Bitmap bmp) {
	  return (double)bmp.getWidth() / bmp.getHeight();
  }
  
  /**
   * Pads every side by (scale-1) times the full dimension, so width becomes (2*scale-1) times the
   * original; width 100 with scale 1.5 gains 50 per side, giving 200. A scale below 1 shrinks the
   * rectangle.
   */
  public static void expandRectF(RectF rect, float scale) {
	  float xPad = (scale - 1) * rect.width();
	  float yPad = (scale - 1) * rect.height();
	  rect.left -= xPad;
	  rect.top -= yPad;
	  rect.right += xPad;
	  rect.bottom += yPad;
  }
  
  /**
   * Stores the boundary rectangle of two rectangles in dst.
   */
  public static void getRectFUnion(RectF rect1, RectF rect2, RectF dst) {
	  // All four bounds are read before dst is written, so dst may be rect1 or rect2.
	  float left = Math.min(rect1.left, rect2.left);
	  float top = Math.min(rect1.top, rect2.top);
	  float right = Math.max(rect1.right, rect2.right);
	  float bottom = Math.max(rect1.bottom, rect2.bottom);
	  dst.left = left;
	  dst.top = top;
	  dst.right = right;
	  dst.bottom = bottom;
  }
  
  /**
   * Sets all four edges to zero, leaving a zero-size rectangle at the origin.
   */
  public static void emptyRect(Rect rect) {
	  rect.left = 0;
	  rect.top = 0;
	  rect.right = 0;
	  rect.bottom = 0;
  }
  
  public static void emptyRect(RectF rect){
    rect.left = 0;
    rect.top = 0;
    rect.right = 0;
    rect.bottom = 0;    
  }
  
  /**
   * Rounds value up to a multiple of base; a value that already is one is returned unchanged.
   */
  public static int getNextMultiple(int base, int value) {
	  // base must be non-zero, since % by zero throws ArithmeticException; for example, base 8 and
	  // value 13 give a remainder of 5, so 13 - 5 + 8 = 16.
	  int diff = value % base;
	  if (diff != 0) {
		  value = value - diff + base;
	  }
	  return value;
  }
  
  /**
   * Writes an int character count, then two bytes per char; null and empty both write a count of
   * 0, and a null stream writes nothing.
   */
  public static void writeStringToDataOutputStream(DataOutputStream out, String str) throws IOException {
	  if (out != null) {
		  if (TextUtils.isEmpty(str)) {
			  out.writeInt(0);  		  
		  } else {
			  out.writeInt(str.length());
			  out.writeChars(str);  		 
		  }		  
	  }	
  }
  
  /**
   * Mirrors the writer, returning null for a count of 0 or less, so an empty string written by the
   * writer reads back as null.
   */
  public static String readStringFromDataInputStream(DataInputStream in) throws IOException {
	String str = null;
	if (in != null) {
		int N = in.readInt();
		if (N > 0) {
			StringBuilder sb = new StringBuilder(N);
			for (int i = 0; i < N; ++i) {
				sb.append(in.readChar());
			}
			str = sb.toString();			
		}
	}	
	return str;
  }
}
