/*
 * A FrameLayout that caps its own measured size. onMeasure passes each incoming measure spec
 * through getSpec with the stored maximum, so unless the parent sends an AT_MOST bound, the layout
 * is measured at an exact size no larger than the cap. setMaxSize changes the caps and requests a
 * new layout.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeView extends FrameLayout {
	
	/**
	 * Integer.MAX_VALUE means no cap on that axis until setMaxSize is called.
	 */
	int maxWidth = Integer.MAX_VALUE;
	int maxHeight = Integer.MAX_VALUE;

	public SizeView(Context context) {
		this(context, null);
	}

	public SizeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public void setMaxSize(int width, int height) {
		maxWidth = width;
		maxHeight = height;
		requestLayout();
	}
	
	/**
	 * AT_MOST specs pass through unchanged, even when larger than max. An EXACTLY or UNSPECIFIED
	 * spec of size 0 counts as unbounded. For example, with max 300, UNSPECIFIED 0 becomes EXACTLY
	 * 300, EXACTLY 500 becomes EXACTLY 300, and EXACTLY 200 stays EXACTLY 200.
	 */
	static public int getSpec(int spec, int max) {
		int mode = MeasureSpec.getMode(spec);
		
		// if not at most
		if (mode != MeasureSpec.AT_MOST) {			
			int size = MeasureSpec.getSize(spec);
			
			if (size == 0)
				size = Integer.MAX_VALUE;
			
			spec = MeasureSpec.makeMeasureSpec(Math.min(size, max), MeasureSpec.EXACTLY);
		}
		
		return spec;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		widthMeasureSpec = getSpec(widthMeasureSpec, maxWidth);
		heightMeasureSpec = getSpec(heightMeasureSpec, maxHeight);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
