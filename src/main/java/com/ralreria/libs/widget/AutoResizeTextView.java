package com.ralreria.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralreria.libs.utils.FontUtils;

/**
 * A TextView whose text shrinks to fit its bounds, never below the minimum size.
 */
public class AutoResizeTextView extends TextView {

    private float mMinTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The smallest size the text may shrink to, in pixels. */
    public void setMinTextSize(float px) {
        mMinTextSize = px;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left, bottom - top);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    private void fitText(int width, int height) {
        String text = getText().toString();
        int boundWidth = width - getPaddingLeft() - getPaddingRight();
        int boundHeight = height - getPaddingTop() - getPaddingBottom();
        if (text.length() == 0 || boundWidth <= 0 || boundHeight <= 0) return;

        float size = FontUtils.getTextSizeFor(text, getPaint(), boundWidth, boundHeight);
        // getTextSizeFor fits the glyphs' bounds; the drawn line also takes their side bearings.
        getPaint().setTextSize(size);
        while (size > mMinTextSize && getPaint().measureText(text) > boundWidth) {
            size *= 0.95f;
            getPaint().setTextSize(size);
        }
        size = Math.max(size, mMinTextSize);
        getPaint().setTextSize(getTextSize());
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
