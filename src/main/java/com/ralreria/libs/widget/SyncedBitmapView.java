/*
 * A BitmapView that mirrors its inner transform matrix onto one partner view. Each matrix change
 * is forwarded to the view given to setSync, and setSync copies the current matrix across at once.
 * Forwarding happens only while both a partner and a drawable are present.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

public class SyncedBitmapView extends BitmapView {
	/**
	 * A scratch matrix that setSync reuses to read the current transform.
	 */
	Matrix matrix = new Matrix();
	SyncedBitmapView syncWith;
	
	public SyncedBitmapView(Context context) {
		super(context);
	}

	public SyncedBitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onMatrixChanged(Matrix matrix) {
		super.onMatrixChanged(matrix);
	
		if (syncWith != null && drawable != null) {
			syncWith.setInnerTransformMatrix(matrix);
		}
	}
	
	public void setSync(SyncedBitmapView which) {
		syncWith = which;
	
		// The current matrix is copied right away, so the partner matches before the next change;
		// passing null just ends syncing.
		if (syncWith != null && drawable != null) {
			getInnerTransformMatrix(matrix);
			syncWith.setInnerTransformMatrix(matrix);
		}
	}
	
	public SyncedBitmapView getSync() {
		return syncWith;
	}
}
