/*
 * Lazily loads four typefaces from app assets into static fields, falling back to
 * Typeface.DEFAULT. Text is measured through a Paint: a bisection search finds the largest text
 * size whose width fits a bound, and helpers read height, ascent and descent from the font
 * metrics. The search changes the Paint's text size as a side effect.
 */
package com.ralreria.libs.utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.ralreria.utils.AppKeys;

public class FontUtils {
	final static String TAG = FontUtils.class.getSimpleName();
	
	private static Typeface mRobotoBlack;
	private static Typeface mRobotoLight;
	private static Typeface mHero;
	private static Typeface mHeroLight;
	
	public static Typeface getHeroTypeFace() {
		// Only the first call loads the asset. Later calls return the stored face, including the
		// DEFAULT fallback, so a failed load is not retried.
		if( mHero == null ) {
			String path = "libs/Fonts/Hero.otf";
			Typeface temp = Typeface.createFromAsset(AppKeys.getAssetManager(), path);
			if( temp == null ) {
				Log.e(TAG, "Could not load "+ path);
				temp = Typeface.DEFAULT;
			}
			mHero = temp;
		}
		return mHero;	
	}
	
	public static Typeface getHeroLightTypeFace() {
		if( mHeroLight == null ) {
			String path = "libs/Fonts/HeroLight.otf";
			Typeface temp = Typeface.createFromAsset(AppKeys.getAssetManager(), path);
			if( temp == null ) {
				Log.e(TAG, "Could not load "+ path);
				temp = Typeface.DEFAULT;
			}
			mHeroLight = temp;
		}
		return mHeroLight;	
	}
	
	public static Typeface getRobotoBlackTypeFace() {
		if( mRobotoBlack == null ) {
			String path = "libs/Fonts/RobotoBlack.ttf";
			Typeface temp = Typeface.createFromAsset(AppKeys.getAssetManager(), path);
			if( temp == null ) {
				Log.e(TAG, "Could not load "+ path);
				temp = Typeface.DEFAULT;
			}
			mRobotoBlack = temp;
		}
		return mRobotoBlack;	
	}
	
	public static Typeface getRobotoThinTypeFace() {
		if( mRobotoLight == null ) {
			String path = "libs/Fonts/RobotoThin.ttf";
			Typeface temp = Typeface.createFromAsset(AppKeys.getAssetManager(), path);
			if( temp == null ) {
				Log.e(TAG, "Could not load "+ path);
				temp = Typeface.DEFAULT;
			}
			mRobotoLight = temp;
		}
		return mRobotoLight;	
	}
	
	/*
	 * Binary search for the text size whose width best fits the given bound width.
	 */
	public static float getTextSizeFor(Paint textPaint, float boundWidth, float boundHeight) {
		// A fixed sample string is measured in place of real text, with 50 as the iteration limit.
		return FontUtils.getTextSizeFor("Allergy Season", textPaint, boundWidth, boundHeight, 50);
	}
	
	public static float getTextSizeFor(String test, Paint textPaint, float boundWidth, float boundHeight) {
		return FontUtils.getTextSizeFor(test, textPaint, boundWidth, boundHeight, 50);
	}

	
	public static float getTextSizeFor(String test, Paint textPaint, float boundWidth, float boundHeight, int maxIterations) {
		// The search range is 0 to boundHeight, so the result never exceeds boundHeight; the first
		// size tried is half of it.
		float maxTxtSize = boundHeight;
		float minTxtSize = 0;
		float betweenTxtSize = boundHeight * 0.5f;
		
		Rect textBound = new Rect();
				
		for( int i = 0;i < maxIterations;i++ ) {
			textPaint.setTextSize(betweenTxtSize);
			textPaint.getTextBounds(test, 0, test.length(), textBound);
			
			// With boundHeight 40: if size 20 is too wide, max becomes 20 and the next try is 10.
			// If 10 fits, min becomes 10 and the next try is 15.
			if( textBound.width() > boundWidth ) {
				maxTxtSize = betweenTxtSize;
			}
			else if( textBound.width() < boundWidth ) {
				// A width exactly equal to boundWidth changes neither bound, so the same size is
				// retried until maxIterations runs out and is then returned.
				minTxtSize = betweenTxtSize;
			}
			
			betweenTxtSize = (maxTxtSize + minTxtSize) / 2f;
			
			// A gap under 0.1 ends the search early; halving from 40 reaches that after 9 passes
			// (40/512 ≈ 0.078).
			if( maxTxtSize - minTxtSize < 0.1f ) break;
		}
		
		// The Paint keeps the last size tried, which can differ from this returned midpoint, so
		// the returned value must be set on the Paint before drawing with it.
		return betweenTxtSize;
	}
	
	public static float getTextHeight(Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// ascent is negative above the baseline, so negating it and adding descent gives the full
		// line height without leading.
		return -fm.ascent + fm.descent;
	}
	
	public static float getTextAscent(Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		return -fm.ascent;
	}
	
	public static float getTextDescent(Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		return fm.descent;
	}
}
