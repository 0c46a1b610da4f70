/*
 * Extends BitmapView with an ItemDisplay that serves as both its drawable and its touch listener;
 * the view forwards size, matrix and content-size changes to it and passes item adding, lookup,
 * clearing, movement permission and final drawing straight through.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralreria.libs.drawable.ItemDisplay;

public class AddonView extends BitmapView {
	ItemDisplay itemDisplay;

	public AddonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAddonView();
	}

	public AddonView(Context context) {
		super(context);
		initAddonView();
	}

	/**
	 * Shared by both constructors, so every AddonView ends construction with one ItemDisplay used
	 * as both its drawable and its touch listener.
	 */
	private void initAddonView() {
		itemDisplay = new ItemDisplay(getResources());
		setDrawable(itemDisplay);
		setOnTouchListener(itemDisplay);
	}

	/**
	 * Both the current view size and the new matrix are passed on after the base class has handled
	 * the change.
	 */
	@Override
	public void onMatrixChanged(Matrix matrix) {
		super.onMatrixChanged(matrix);
		itemDisplay.setSuperDimensions(getWidth(), getHeight());
		itemDisplay.setMatrix(matrix);
	}

	@Override
	public void setContentSize(int w, int h) {
		super.setContentSize(w, h);
		itemDisplay.setContentSize(w, h);
	}

	public void drawFinal(Canvas c) {
		itemDisplay.drawFinal(c);
	}

	public void clearAll() {
		itemDisplay.clear();
	}

	public ItemDisplay.Item addItem(Bitmap bitmap) {
		return itemDisplay.addItem(bitmap);
	}

	public ItemDisplay.Item addItem(Bitmap face, RectF dstRect) {
		return itemDisplay.addItem(face, dstRect);
	}

	public ItemDisplay.Item addItem(Bitmap bitmap, int mode) {
		return itemDisplay.addItem(bitmap, mode);
	}

	public void setAllowMovement(boolean allow) {
		itemDisplay.setAllowMovement(allow);
	}

	public ItemDisplay getItemDisplay() {
		return itemDisplay;
	}

	public ItemDisplay.Item getItemWithUserData(Object object) {
		return itemDisplay.getItemWithUserData(object);
	}

}
