package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ScrollBubbleView is similar to the
 * ViewGroup paging display used on the iPhone/Blackberry.  It provides
 * similar page indexes indicators when paging.
 **/
public class ScrollBubbleView extends View {
	
	/**
	 * setNumberOfBubbles caps the count at this value.
	 */
	final int MAX_NUM_BUBBLES = 12;
	final int DEFAULT_UNHIGHLIGHT_COLOR = 0x7F7F7F7F;
	final int DEFAULT_HIGHLIGHT_COLOR = 0xFFFFFFFF;
	final int DEFAULT_WIDTH = 0;
	final int DEFAULT_HEIGHT = 20;
	final int DEFAULT_RADIUS = 5;
	final int DEFAULT_SPACING = 20;
	
	private Paint mHighlightPaint;
	private Paint mUnhighlightPaint;
	
	int mNumBubbles;
	int mSpacePerBubble;
	int mCurrentIndex;
	int mRadius;
	int mSpacing;
	int mHighlightColor;
	int mUnhighlightColor;
	
	public ScrollBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inits member fields and creates paint objects.
	 */
	public void init() {
		mRadius = DEFAULT_RADIUS;
		mNumBubbles = 1;
		mSpacing = DEFAULT_SPACING;
		mCurrentIndex = 0;
		mHighlightColor = DEFAULT_HIGHLIGHT_COLOR;
		mUnhighlightColor = DEFAULT_UNHIGHLIGHT_COLOR;
		
		// Centre-to-centre distance between dots; with the defaults 5 * 2 + 20 = 30 px.
		mSpacePerBubble = mRadius * 2 + mSpacing;
		
		mUnhighlightPaint = new Paint();
		mUnhighlightPaint.setAntiAlias(true);
		mUnhighlightPaint.setColor(mUnhighlightColor);
		mHighlightPaint = new Paint();
		mHighlightPaint.setAntiAlias(true);
		mHighlightPaint.setColor(mHighlightColor);
	}
	
	/**
	 * Returns the index of the currently highlighted dot.
	 * 
	 * @return The index of the currently highlighted dot.
	 */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	/**
	 * Scrolls the dots to the left by one.
	 */
	public void scrollLeft() {
		if (mCurrentIndex > 0) mCurrentIndex--;
		updateBubbleHighlight();
	}
	
	/**
	 * Scrolls the dots to the right by one.
	 */
	public void scrollRight() {
		if (mCurrentIndex < mNumBubbles - 1) mCurrentIndex++;
		updateBubbleHighlight();
	}
	
	/**
	 * Scrolls the dots to the specified index.
	 * 
	 * @param newIndex
	 */
	public void setCurrentIndex(int newIndex) {
		// Clamps into 0 to mNumBubbles - 1. With zero bubbles this sets the index to -1.
		if (newIndex < 0) newIndex = 0;
		else if (newIndex > mNumBubbles - 1) newIndex = mNumBubbles - 1;
		mCurrentIndex = newIndex;
		updateBubbleHighlight();
	}
	
	/**
	 * Sets the number of dots to display.
	 * 
	 * @param numBubbles
	 */
	public void setNumberOfBubbles(int numBubbles) {
		// Only the upper bound is clamped; zero or a negative count draws nothing. mCurrentIndex
		// is clamped into the new range and the view is redrawn.
		mNumBubbles = (numBubbles > MAX_NUM_BUBBLES) ? MAX_NUM_BUBBLES : numBubbles;
		setCurrentIndex(mCurrentIndex);
	}
	
	/**
	 * Sets the radius of the dots and the spacing between them.
	 * 
	 * @param radius
	 * @param spacing
	 */
	public void setRadiusAndSpacing(int radius, int spacing) {
		mRadius = radius;
		mSpacing = spacing;
		mSpacePerBubble = mRadius * 2 + mSpacing;
		invalidate();
	}
	
	/**
	 * Sets the color of the highlighted and not-highlighted dots.
	 * 
	 * @param highlightColor
	 * @param unhighlightColor
	 */
	public void setBubbleColor(int highlightColor, int unhighlightColor) {
		mHighlightPaint.setColor(highlightColor);
		mUnhighlightPaint.setColor(unhighlightColor);
		invalidate();
	}
	
	/**
	 * Refreshes the dot to be highlighted.
	 */
	public void updateBubbleHighlight() {
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Dots are centred on the view. With 4 dots, 30 px apart and a 200 px width: x0 = 100 - 60
		// + 15 = 55, so the dots fall at 55, 85, 115 and 145. With 3 dots: 70, 100 and 130.
		int xMid = getWidth() / 2;
		int yMid = getHeight() / 2;
		
		int NumBubbleToLeft = mNumBubbles / 2;
		
		int x0;
		if (mNumBubbles % 2 == 1) {	// Odd number of bubbles, center the middle dot on xMid
			x0 = xMid - mSpacePerBubble * NumBubbleToLeft;
		} else {	// Even number of bubbles, shift by half a bubble so the two middle dots straddle xMid
			x0 = xMid - mSpacePerBubble * NumBubbleToLeft + mSpacePerBubble / 2;
		}
		int y0 = yMid;
		
		for (int i = 0; i < mNumBubbles; i++) {
			int x = x0 + mSpacePerBubble * i;
			int y = y0;
			if (i == mCurrentIndex) {
				canvas.drawCircle(x, y, mRadius, mHighlightPaint);
			} else {
				canvas.drawCircle(x, y, mRadius, mUnhighlightPaint);
			}
		}
	}
	
	/**
	 * The default width is 0, so under WRAP_CONTENT the view is only as wide as its padding.
	 * AT_MOST modes cap the size at the offered size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = DEFAULT_WIDTH;
		int height = DEFAULT_HEIGHT;

		int xpad = getPaddingLeft() + getPaddingRight();
		int ypad = getPaddingTop() + getPaddingBottom();

		int xMode = MeasureSpec.getMode(widthMeasureSpec);
		int xSpecified = MeasureSpec.getSize(widthMeasureSpec);
		width += xpad;
		if (xMode == MeasureSpec.EXACTLY) {
			width = xSpecified;
		} else if (xMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, xSpecified);
		}

		int yMode = MeasureSpec.getMode(heightMeasureSpec);
		int ySpecified = MeasureSpec.getSize(heightMeasureSpec);
		height += ypad;
		if (yMode == MeasureSpec.EXACTLY) {
			height = ySpecified;
		} else if (yMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, ySpecified);
		}
		
		setMeasuredDimension(width, height);
	}
}
