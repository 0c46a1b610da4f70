/*
 * A TextView that can size its text from its own dimensions. setTextSizePercentage stores
 * fractions of the padded width and height, and the next onSizeChanged sets the text size in
 * pixels to the smaller of the two products. Any setTextSize call clears both fractions to -1.
 * Because onSizeChanged applies the size through that same override, the fractions take effect on
 * one size change only.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SmartTextView extends TextView {
	/**
	 * A fraction of the padded height; -1, or any value up to 0, means this axis does not limit
	 * the text size.
	 */
	float mTextSizePercentHeight;

	float mTextSizePercentWidth;

	public SmartTextView(Context context) {
		super(context);
		init();
	}

	public SmartTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTextSizePercentWidth = -1;
		mTextSizePercentHeight = -1;
	}

	/**
	 * This only stores the values and changes nothing on screen; they are read at the next
	 * onSizeChanged.
	 */
	public void setTextSizePercentage(float percentWidth, float percentHeight) {
		mTextSizePercentWidth = percentWidth;
		mTextSizePercentHeight = percentHeight;
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		mTextSizePercentWidth = -1;
		mTextSizePercentHeight = -1;
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mTextSizePercentWidth = -1;
		mTextSizePercentHeight = -1;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final int width = w - getPaddingLeft() - getPaddingRight();
		final int height = h - getPaddingTop() - getPaddingBottom();

		float textSizeW, textSizeH;

		// An unset fraction or a non-positive content size falls back to the current text size for
		// that axis. For example, a padded width of 200 with fraction 0.1 gives 20 px; with the
		// height fraction unset and a current size of 30 px, the result is min(20, 30) = 20 px.
		if (mTextSizePercentWidth <= 0.0f || width <= 0) {
			textSizeW = getTextSize();
		} else {
			textSizeW = width * mTextSizePercentWidth;
		}

		if (mTextSizePercentHeight <= 0.0f || height <= 0) {
			textSizeH = getTextSize();
		} else {
			textSizeH = height * mTextSizePercentHeight;
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(textSizeW, textSizeH));
	};
}
