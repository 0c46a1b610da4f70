/*
 * A vertical LinearLayout that stacks an ImageButton and a SmartTextView label, with the label
 * below the image unless setTextLocation moves it above. init builds both children, makes them
 * copy this layout's drawable state, and adds them through setTextLocation. The setImage overloads
 * wrap a path in a ReloadableBitmapDrawable whose per-state paints get SRC_ATOP colour filters.
 * The later setImage*Alpha and setImage*Color methods change those paints on the drawable already
 * set, and do nothing if the current drawable is another type. Because onInterceptTouchEvent takes
 * every touch, the layout itself gets pressed, and the children only mirror that state.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralreria.libs.drawable.ReloadableBitmapDrawable;

/**
 * An ImageButton that also contains a text label above or below the image (below by default)
 */
public class LabelledImageButton extends LinearLayout {
    static final String TAG=LabelledImageButton.class.getSimpleName();

    /**
     * Order of the label relative to the image; setTextLocation applies it.
     */
    public static enum TextLocation {
        ABOVE,
        BELOW
    }

    ImageButton mImageButton;
    SmartTextView mTextLabel;
    TextLocation  mTextLocation;

    public LabelledImageButton(Context context) {
        super(context);
        init();
    }

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Clickable so that a touch sets this layout's own pressed state, which both children then
        // copy.
        setClickable(true);
        setOrientation(LinearLayout.VERTICAL);

        mImageButton = new ImageButton(getContext());
        mImageButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A colour of 0 is fully transparent, so the ImageButton's default button background is
        // replaced and only the image shows.
        mImageButton.setBackgroundColor(0);
        mImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mTextLabel = new SmartTextView(getContext());
        mTextLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mTextLabel.setTextSizePercentage(-1, 0.5f);

        // The children take their pressed, selected and enabled states from this layout, so the
        // state paints and ColorStateList colours follow touches anywhere on the combined button.
        mImageButton.setDuplicateParentStateEnabled(true);
        mTextLabel.setDuplicateParentStateEnabled(true);

        // Both children are added here; until this call the layout has no children.
        setTextLocation(TextLocation.BELOW);
    }

    public ImageButton getImageButton() { return mImageButton; }
    public TextView getTextLabel() { return mTextLabel; }

    /**
     * @param path file path or when starting with "asset://" then it is loading from the package's asset folder
     * @param pixelCount how much memory to use if have to resize bitmap
     */
    public void setImage(String path, int pixelCount) {
        // No setHasState call here, unlike the other overloads, so no per-state filter is switched
        // on. maxPixelCount limits the bitmap's size when it is loaded.
        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
        dr.maxPixelCount = pixelCount;

        mImageButton.setImageDrawable(dr);
    }

    /**
     * @param path file path or when starting with "asset://" then it is loading from the package's asset folder
     * @param pixelCount how much memory to use if have to resize bitmap
     * @param pressColor color to use when pressed
     */
    public void setImage(String path, int pixelCount, int pressColor) {
        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
        dr.maxPixelCount = pixelCount;
        // Turns on per-state drawing so that the press paint is used while pressed. SRC_ATOP
        // paints pressColor over the image's visible pixels and keeps the image's alpha.
        dr.setHasState(true);
        dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));

        mImageButton.setImageDrawable(dr);
    }

    /**
     * @param path file path or when starting with "asset://" then it is loading from the package's asset folder
     * @param pixelCount how much memory to use if have to resize bitmap
     * @param pressColor color to use when pressed
     * @param selectColor color to use when selected
     */
    public void setImage(String path, int pixelCount, int pressColor, int selectColor) {
        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
        dr.maxPixelCount = pixelCount;
        dr.setHasState(true);
        dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
        dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));

        mImageButton.setImageDrawable(dr);
    }

    /**
     * Same as the three-colour overload, but the default paint is also filtered, so the image is
     * recoloured in its normal state as well.
     */
    public void setImage(String path, int pixelCount, int defaultColor, int pressColor, int selectColor) {
        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
        dr.maxPixelCount = pixelCount;
        dr.setHasState(true);
        dr.getDefaultPaint().setColorFilter(new PorterDuffColorFilter(defaultColor, Mode.SRC_ATOP));
        dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
        dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));

        mImageButton.setImageDrawable(dr);
    }

    public void setImageDrawable(Drawable dr) {
        mImageButton.setImageDrawable(dr);
    }

    /**
     * Unlike the press and select setters, this does not call setHasState.
     */
    public void setImageDefaultAlpha(int alpha) {
        Drawable dr=mImageButton.getDrawable();
        if (dr instanceof  ReloadableBitmapDrawable)
            ((ReloadableBitmapDrawable)dr).getDefaultPaint().setAlpha(alpha);
    }

    public void setImageDefaultColor(int defaultColor) {
        Drawable dr=mImageButton.getDrawable();
        if (dr instanceof  ReloadableBitmapDrawable)
            ((ReloadableBitmapDrawable)dr).getDefaultPaint().setColorFilter(new PorterDuffColorFilter(defaultColor, Mode.SRC_ATOP));
    }

    /**
     * Alpha to use when pressed
     * @param alpha
     */
    public void setImagePressAlpha(int alpha) {
        // Also turns on state drawing, so an image set with the two-argument setImage starts using
        // the press paint after this call.
        Drawable dr=mImageButton.getDrawable();
        if (dr instanceof  ReloadableBitmapDrawable) {
            ReloadableBitmapDrawable rdr=(ReloadableBitmapDrawable)dr;
            rdr.getPressPaint().setAlpha(alpha);
            rdr.setHasState(true);
        }

    }

    /**
     * Color to use when pressed
     * @param pressColor
     */
    public void setImagePressColor(int pressColor) {
        Drawable dr = mImageButton.getDrawable();
        if (dr instanceof ReloadableBitmapDrawable) {
            ReloadableBitmapDrawable rdr=(ReloadableBitmapDrawable)dr;
            rdr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
            rdr.setHasState(true);
        }
    }

    /**
     * Alpha to use when selected
     * @param alpha
     */
    public void setImageSelectAlpha(int alpha) {
        Drawable dr = mImageButton.getDrawable();
        if (dr instanceof ReloadableBitmapDrawable) {
            ReloadableBitmapDrawable rdr=(ReloadableBitmapDrawable)dr;
            rdr.getSelectPaint().setAlpha(alpha);
            rdr.setHasState(true);
        }
    }

    /**
     * Color to use when selected
     * @param selectColor
     */
    public void setImageSelectColor(int selectColor) {
        Drawable dr = mImageButton.getDrawable();
        if (dr instanceof ReloadableBitmapDrawable) {
            ReloadableBitmapDrawable rdr=(ReloadableBitmapDrawable)dr;
            rdr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));
            rdr.setHasState(true);
        }
    }

    /**
     * Colour used for the disabled state; the label's matching colour comes from the four-colour
     * setTextColors.
     */
    public void setImageDisableColor(int disableColor) {
        Drawable dr = mImageButton.getDrawable();
        if (dr instanceof ReloadableBitmapDrawable) {
            ReloadableBitmapDrawable rdr=(ReloadableBitmapDrawable)dr;
            rdr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(disableColor, Mode.SRC_ATOP));
            rdr.setHasState(true);
        }
    }

    /**
     * Padding goes to the image only, not to the label or to this layout.
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        mImageButton.setPadding(left, top, right, bottom);
    }

    public void setText(String text) {
        // Uses the default typeface and centres the text.
        setText(text, Typeface.DEFAULT, Gravity.CENTER);
    }

    public void setText(String text, int gravity) {
        setText(text, Typeface.DEFAULT, gravity);
    }

    public void setText(String text, Typeface tf, int gravity) {
        mTextLabel.setText(text);
        mTextLabel.setTypeface(tf);
        mTextLabel.setGravity(gravity);
    }

    public void setTextColor(int color) {
        mTextLabel.setTextColor(color);
    }

    public void setTextColors(int defaultColor, int pressColor) {
        // ColorStateList takes the first entry that matches the current state, so the pressed
        // entry must come before the WILD_CARD entry, which matches every state.
        int[][] states=new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                StateSet.WILD_CARD
        };
        mTextLabel.setTextColor(new ColorStateList(states, new int[] {pressColor, defaultColor} ));
    }

    public void setTextColors(int defaultColor, int pressColor, int selectColor) {
        int[][] states=new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_selected },
                StateSet.WILD_CARD
        };
        // Pressed is checked before selected, so a selected button that is being pressed shows
        // pressColor.
        mTextLabel.setTextColor(new ColorStateList(states, new int[] {pressColor, selectColor, defaultColor} ));
    }

    public void setTextColors(int defaultColor, int pressColor, int selectColor, int disableColor) {
        int[][] states=new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_selected },
                new int[] { -android.R.attr.state_enabled },
                StateSet.WILD_CARD
        };
        // The negative attribute matches when the view is not enabled. It comes after pressed and
        // selected, so a disabled button that is selected still shows selectColor.
        mTextLabel.setTextColor(new ColorStateList(states, new int[] {pressColor, selectColor, disableColor, defaultColor} ));
    }

    public void setTextLocation(TextLocation location) {
        // Removes every child first, because adding a view that already has a parent throws
        // IllegalStateException. Any other views a caller added to this layout are removed too.
        removeAllViews();

        // Every enum value has a case. A null location makes the enum switch throw
        // NullPointerException after the children are already removed.
        switch (location) {
            case ABOVE:
                addView(mTextLabel);
                addView(mImageButton);
                break;
            case BELOW:
                addView(mImageButton);
                addView(mTextLabel);
                break;
        }
        mTextLocation=location;
    }

    /**
     * Layout weights for image and text views, e.g., 1.0f and 0.2f
     * @param imageWeight
     * @param textWeight
     */
    public void setLayoutWeights(float imageWeight, float textWeight) {
        // A height of 0 with a weight shares the vertical space by weight. With 1.0f and 0.2f the
        // image gets 1/1.2, about 83%, and the label about 17%. These params replace the
        // WRAP_CONTENT ones set in init.
        mImageButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, imageWeight));
        mTextLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, textWeight));
    }

    /**
     * Returning true keeps every touch from reaching the children. This layout handles the click,
     * and its pressed state reaches the children through setDuplicateParentStateEnabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
