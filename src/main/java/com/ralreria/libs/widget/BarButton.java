/*
 * Builds a clickable button from a horizontal LinearLayout holding an image frame followed by a
 * text label, all inside this FrameLayout with a ButtonDrawable background. Every image setter
 * routes through wrapAspect, which layers the image over a shared AspectDrawable and then calls
 * updateFrame so the frame is shown only while an image exists. setText switches the frame between
 * a weighted, wrapping slot beside the label and a slot that fills the whole content area when
 * there is no text. onMeasure pins the label's layout size to its measured size before the normal
 * frame layout runs.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralreria.libs.drawable.AspectDrawable;
import com.ralreria.libs.drawable.ButtonDrawable;

/**
 * A BarButton is a clickable view that holds an optional image and a text
 * label, stacked in a LinearLayout inside a FrameLayout.
 */

public class BarButton extends FrameLayout {
	private static final String TAG = "BarButton";
	/**
	 * The raw image last set, kept apart from the layered drawable the view shows; null when no
	 * image is set.
	 */
	Drawable drawable;
	LinearLayout contents;
	private FrameLayout frameLayout;
	private TextView hTextView;
	private BannerImage imageView;
	/**
	 * Opaque tag that BarMenu hands back to its delegate on click and compares in getIndex.
	 */
	public Object id;
	// last measured image size
	int lastPWidth = -1;
	int lastPHeight = -1;
	/**
	 * Read by getOrientation and onMeasure; nothing in this class changes it, so it stays
	 * HORIZONTAL.
	 */
	int orientation = LinearLayout.HORIZONTAL;
	// custom stretchable/square image
	AspectDrawable aspectDr = new AspectDrawable();
	/**
	 * Cached by calculateTextSize; both stay 0 until that method runs.
	 */
	int textWidth = 0;
	int textHeight = 0;
	boolean centerGravity = false;
	/**
	 * True only while setText has been given a non-empty label.
	 */
	boolean mHasText = false;

	/**
	 * Adds the passed in View to the image frame with wrap-content layout
	 * params.
	 * 
	 * @param v
	 */
	@SuppressWarnings("deprecation")
	void wrapInFrame(View v) {
		// Wrap-content params let the frame size itself to the image view rather than stretch it.
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		frameLayout.addView(v);

	}

	/**
	 * Builds the view tree once: contents gets the image frame first and the label second, then
	 * contents is added to this button.
	 */
	private void init() {
		final Context context = this.getContext();
		// clear padding
		contents = new LinearLayout(context);
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, 0, 0, 0);
		contents.setLayoutParams(lparams);
		contents.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		contents.setPadding(0, 0, 0, 0);
		imageView = new BannerImage(context);
		hTextView = new TextView(context);
		frameLayout = new FrameLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.gravity = Gravity.CENTER;
		frameLayout.setLayoutParams(params);
		// The image view goes into the frame before the frame joins contents, so the frame always
		// has one child after init.
		wrapInFrame(imageView);

		hTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		hTextView.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams cflv = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cflv.gravity = Gravity.CENTER;
		imageView.setPadding(0, 0, 0, 0);
		contents.addView(frameLayout);
		contents.addView(hTextView);
		addView(contents);
		// The same ButtonDrawable class is also used by wrapAspect to build the image layer.
		setBackgroundDrawable(new ButtonDrawable());
		setClickable(true);

		setOrientation(LinearLayout.VERTICAL);
		// The new image view has no drawable yet, so this hides the frame until an image is set.
		updateFrame();

	}

	public void setContentGravity(int g) {
		contents.setGravity(g);
	}

	public BarButton(Context ctx) {
		super(ctx);
		init();
	}

	/**
	 * An ImageView without a drawable clears the image.
	 */
	public void useDetails(ImageView iv, TextView text) {
		// Copies only the drawable and text; the other view's padding, size and colour are not
		// carried over.
		setImageDrawable(iv.getDrawable());
		setText(text.getText());
	}

	/**
	 * GONE rather than INVISIBLE, so an image-less button gives all of its space to the label.
	 */
	public void updateFrame() {

		if (imageView.getDrawable() == null) {
			frameLayout.setVisibility(GONE);

		} else { // only show if it has an image
			frameLayout.setVisibility(VISIBLE);

		}
	}

	/**
	 * Null and "" are treated alike: the label is hidden and the frame takes the full content
	 * area.
	 */
	public void setText(CharSequence text) {
		LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) frameLayout
				.getLayoutParams();
		if (text != null && text.length() > 0) {
			mHasText = true;
			hTextView.setText(text);
			hTextView.setVisibility(VISIBLE);
			frameLayoutParams.width = LayoutParams.WRAP_CONTENT;
			frameLayoutParams.height = LayoutParams.WRAP_CONTENT;
			frameLayoutParams.gravity = Gravity.CENTER;
			// Weight 1 lets the image frame take the width left over beside the label while it
			// holds the image view.
			frameLayoutParams.weight = frameLayout.getChildCount() == 0 ? 0 : 1;

		} else {
			hTextView.setText("");
			hTextView.setVisibility(GONE);
			// With no label the frame fills its parent, so an image-only button can use all of its
			// area.
			frameLayoutParams.width = LayoutParams.MATCH_PARENT;
			frameLayoutParams.height = LayoutParams.MATCH_PARENT;
			frameLayoutParams.weight = 0;
			mHasText = false;
		}
		updateText();
	}

	public void setTextColor(int color) {
		hTextView.setTextColor(color);
	}

	public void setTextSize(float size) {
		hTextView.setTextSize(size);
	}

	public void setTextSize(int unit, float size) {
		hTextView.setTextSize(unit, size);
	}

	public void setImageDrawable(Drawable drawable) {
		imageView.setImageDrawable(drawable);
		wrapAspect();
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		wrapAspect();
	}

	public void setImageResource(int id) {
		imageView.setImageResource(id);
		wrapAspect();
	}

	/**
	 * Stores the raw image in drawable so getImageWidth/Height report its own intrinsic size, not
	 * the layer's. An aspect drawable sized to that image is layered under it, and the layer is
	 * what gets shown. With no drawable the image is cleared and its frame hidden.
	 */
	void wrapAspect() {
		Drawable dr = imageView.getDrawable();
		drawable = dr;
		if (dr == null) {
			updateFrame();
			return;
		}
		// Detaches the raw drawable from the view before it is placed inside the layer.
		imageView.setImageDrawable(null);
		// For example, a 48x32 image gives the aspect drawable 48x32 as its dimensions.
		aspectDr.setDim(dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		imageView.setImageDrawable(ButtonDrawable.layer(aspectDr, dr));
		updateFrame();
	}

	/**
	 * Values at or below 0.000001, such as 0 or -2, throw; a valid aspect is applied only while an
	 * image is set, otherwise it is ignored.
	 */
	public void setAspect(double a) {
		if (a <= 0.000001) {
			throw new IllegalArgumentException("aspect(" + a
					+ ") invalid value");
		}
		if (imageView.getDrawable() != null) {
			aspectDr.setAspect(a);
			return;
		}
	}

	public int getImageHeight() {
		// Reports the raw image's own height, not the layered drawable's, and 0 when there is no
		// image.
		return drawable == null ? 0 : drawable.getIntrinsicHeight();
	}

	public int getImageWidth() {
		return drawable == null ? 0 : drawable.getIntrinsicWidth();
	}

	void setImageHeight(int i) {
		throw new RuntimeException("should never be called");
	}

	// no-op
	public void setImageSize(int width, int height) {
	}


	/**
	 * Puts a newline after every character, so "ab" becomes "a\nb\n".
	 */
	CharSequence vText(CharSequence c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.length(); i++) {
			sb.append(c.charAt(i));
			sb.append("\n");
		}
		return sb.toString();
	}

	CharSequence hText(CharSequence c) {
		// Reverses vText by dropping every newline, so "a\nb\n" becomes "ab".
		return c.toString().replace("\n", "");
	}

	public void updateText() {

	}

	public void setOrientation(int orient) {

	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * A 0 spec is UNSPECIFIED with size 0, so the label reports its natural unwrapped size.
	 */
	public void calculateTextSize() {

		hTextView.measure(0, 0);
		textWidth = hTextView.getMeasuredWidth();
		textHeight = hTextView.getMeasuredHeight();

	}

	public int getTextWidth() {
		return textWidth;
	}

	public void setTextPadding(int left, int top, int right, int bottom) {
		hTextView.setPadding(left, top, right, bottom);
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// The label is measured against the button's width and an unspecified height, then its
		// params are fixed to that result so the content layout keeps exactly that size.
		hTextView.measure(widthSpec, 0);
		hTextView.getLayoutParams().width = hTextView.getMeasuredWidth();
		hTextView.getLayoutParams().height = hTextView.getMeasuredHeight();
		super.onMeasure(widthSpec, heightSpec);
		// Saves the image view's size after each horizontal measure pass.
		if (imageView != null && getOrientation() == LinearLayout.HORIZONTAL) {
			lastPWidth = imageView.getMeasuredWidth();
			lastPHeight = imageView.getMeasuredHeight();
		}
	}
}
