/*
 * Static checks that throw a RuntimeException with a readable message when a condition, a Matrix,
 * or a pair of Bitmaps fails validation.
 */
package com.ralreria.libs.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ralreria.math.MatrixUtils;

import java.util.Locale;

public class AssertUtils {
	public static void assertOn( boolean code, CharSequence what) {
		if( ! code ) {
			// what is converted only when the check fails, so a null message matters only then.
			throw new RuntimeException( what.toString() );
		}
	}
	
	public static void assertOnValidMatrix(Matrix m) {
		if( ! MatrixUtils.isValid(m) ) {
			float[] v = new float[9];
			m.getValues(v);
			// Locale.US keeps the decimal point fixed, and the nine values appear in
			// Matrix.getValues order, row by row.
			throw new RuntimeException(String.format(Locale.US, 
					"Invalid Matrix: %f, %f, %f, %f, %f, %f, %f, %f, %f",
					v[0], v[1], v[2],
					v[3], v[4], v[5],
					v[6], v[7], v[8]));					
		}
	}
	
	public static void assertOnSameSize(Bitmap bmp1, Bitmap bmp2) {
		if( bmp1 == null ) throw new RuntimeException("Bitmap 1 is null");
		if( bmp2 == null ) throw new RuntimeException("Bitmap 2 is null");

		if( bmp1.getWidth() != bmp2.getWidth() || bmp1.getHeight() != bmp2.getHeight() ) {
			throw new RuntimeException("Not same size bitmaps: "
						+ bmp1.getWidth() +" x "+ bmp1.getHeight() +" | "
						+ bmp2.getWidth() +" x "+ bmp2.getHeight() + "");
		}
	}
}
