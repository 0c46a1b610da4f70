/*
 * Rectangle made of an MFPoint origin and an MFSize. matrixizeStatic maps a rectangle through a
 * Matrix. It post-translates that same Matrix so the mapped rectangle lands inside the screen
 * size, then retries with the adjusted matrix.
 */
package com.ralreria.math;

import android.graphics.Matrix;
import android.graphics.Rect;

public class MFRect2 {
	public MFPoint origin;
	public MFSize size;
	public MFRect2(MFPoint origin, MFSize s) {
		this.origin = origin;
		this.size = s;
	}
	public MFRect2() {
		origin = new MFPoint();
		size = new MFSize();
	}
	/**
	 * The float-to-int casts truncate each edge.
	 */
	public Rect toRect() {
		Rect r = new Rect();
		r.set((int) this.origin.x, (int) this.origin.y, (int) (this.origin.x + this.size.w), (int) (this.origin.y + this.size.h));
		return r;
	}
	
	/**
	 * Counts every call of matrixizeStatic and is never reset in this class. Once it reaches 4,
	 * later calls stop retrying.
	 */
	public static int count = 0;
	public static MFRect2 matrixizeStatic(Matrix m, MFRect2 rect, MFSize screen) {
		count ++;
		MFRect2 results = null;
		
		// For an identity matrix, the same rect object is returned rather than a copy.
		if (m.isIdentity()) {
			results = rect;
		} else {
			// Only the top-left and bottom-right corners are mapped, as left, top, right and
			// bottom.
			float[] mat = new float[4];
			mat[0] = rect.origin.x;
			mat[1] = rect.origin.y;
			mat[2] = rect.origin.x + rect.size.w;
			mat[3] = rect.origin.y + rect.size.h;
			m.mapPoints(mat);

			boolean change = false;
			
			// Each out-of-screen edge is pushed back by translating the caller's matrix: a mapped
			// left of -20 adds +20 in x. A rectangle wider than the screen is shifted back by the
			// right-edge check and can end with a negative left again.
			if (mat[0] < 0) {
				change = true;
				float x = -mat[0];
				m.postTranslate(x, 0);
				mat[0] += x;
				mat[2] += x;
			}
			if (mat[1] < 0) {
				change = true;
				float y = -mat[1];
				m.postTranslate(0, y);
				mat[1] += y;
				mat[3] += y;
			}

			if (mat[2] > screen.w) {
				change = true;
				float x = screen.w - mat[2];
				m.postTranslate(x, 0);
				mat[0] += x;
				mat[2] += x;
			}
			if (mat[3] > screen.h) {
				change = true;
				float y = screen.h-mat[3];
				m.postTranslate(0, y);
				mat[1] += y;
				mat[3] += y;
			}

			// After a change, the adjusted matrix is reapplied from the original rect. Otherwise
			// the corrected corners become the result.
			if (change && count < 4) {
				results = matrixizeStatic(m, rect, screen);
			} else {
				results = new MFRect2();
				results.origin.x = mat[0];
				results.origin.y = mat[1];
				results.size.w = mat[2]-results.origin.x;
				results.size.h = mat[3]-results.origin.y;
			}
			
		}
		return results;
	}
	
}
