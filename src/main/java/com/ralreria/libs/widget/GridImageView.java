/*
 * Draws its drawable into one cell of a rows-by-columns grid over the view, instead of letting
 * ImageView draw it. The image lives in its own field: setImageDrawable and setDrawable store it,
 * attach CellDrawableCallback and set its bounds to the chosen cell, and size, grid or index
 * changes recompute those bounds. A press that starts outside the cell is refused unless
 * alwaysClick is set.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GridImageView extends ImageView {

	int numRows, numCols;
	int rowIndex, colIndex;
	boolean alwaysClick;

	/**
	 * ImageView's own callback is never given this drawable, so this one forwards redraws and
	 * animation frames to the view.
	 */
	class CellDrawableCallback implements Drawable.Callback {
		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			removeCallbacks(what);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {	
			// when is an uptime, and postDelayed takes a delay.
			postDelayed(what, when - SystemClock.uptimeMillis());
		}

		@Override
		public void invalidateDrawable(Drawable who) {
			invalidate();
		}	
	};

	Drawable.Callback drawableCallback;
	Drawable drawable;

	/**
	 * Defaults give a single cell at (0,0), so the drawable fills the whole view.
	 */
	private void init() {
		drawableCallback = new CellDrawableCallback();
		numRows = 1;
		numCols = 1;
		rowIndex = 0;
		colIndex = 0;
		alwaysClick = false;
		// Hooks up the layout's image, which ImageView's constructor set before this ran.
		setDrawable(drawable);
	}

	public GridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GridImageView(Context context) {
		super(context);
		init();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// ImageView's constructor calls this before init(); the image is kept for init().
		if (drawableCallback == null) {
			this.drawable = drawable;
			return;
		}
		setDrawable(drawable);
	}
	
	/**
	 * Returns this class's drawable, since ImageView's own stays unset.
	 */
	@Override
	public Drawable getDrawable() {
		return drawable;
	}
	
	public void setAlwaysClick(boolean always) {
		alwaysClick = always;
	}

	public void formatGrid(int rows, int cols) {
		numRows = rows;
		numCols = cols;
		updateDrawableBounds(getWidth(), getHeight());
	}

	/**
	 * A press outside the cell returns false, so this view does not take that gesture; presses
	 * inside, later events, and any press with no drawable or with alwaysClick go to ImageView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( alwaysClick ) {
			return super.onTouchEvent(event);
		}

		if ( this.drawable == null ) {
			return super.onTouchEvent(event);
		}

		if ( event.getActionMasked() != MotionEvent.ACTION_DOWN ) {
			return super.onTouchEvent(event);
		}

		if ( this.drawable.getBounds().contains((int) event.getX(), (int) event.getY()) ) {
			return super.onTouchEvent(event);
		}

		return false;
	}



	public void setDisplayIndices(int rIndex, int cIndex) {
		rowIndex = rIndex;
		colIndex = cIndex;
		updateDrawableBounds(getWidth(), getHeight());
	}

	/**
	 * Clears the old drawable's callback so it no longer redraws this view.
	 */
	public void setDrawable(Drawable dr) {

		if ( drawable != null ) {
			drawable.setCallback(null);
		}

		drawable = dr;

		if ( drawable != null ) {
			drawable.setCallback(drawableCallback);
			updateDrawableBounds(getWidth(), getHeight());
		}
	}

	/**
	 * w = 300, h = 200, 3 columns, 2 rows: cells are 100 by 100, and row 1, column 2 gives (200,
	 * 100, 300, 200). Leftover pixels stay empty; with a drawable set, counts must be positive,
	 * and indices are not checked.
	 */
	public void updateDrawableBounds(int w, int h) {
		if ( drawable != null ) {
			int colW = w/numCols;
			int rowH = h/numRows;
			int left = colIndex*colW;
			int top = rowIndex*rowH;
			drawable.setBounds(left, top, left+colW, top+rowH);
		}
	}

	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateDrawableBounds(w, h);
	}

	/**
	 * Only the cell drawable is drawn; ImageView's own drawing is skipped.
	 */
	protected void onDraw(Canvas canvas) {
		if ( drawable != null ) {
			drawable.draw(canvas);
		}
	}



}
