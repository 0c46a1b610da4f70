/*
 * A TextView that, whenever its size changes, sets its text size in pixels to a fraction of its
 * padded width and height, using the smaller result. New fractions only apply at the next size
 * change.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SmartTextView extends TextView
{
    /**
     * A value of -1 or any value not above zero means that dimension is not used, and the current
     * text size stands in for it.
     */
    float mTextSizePercentWidth = -1.0f;
    float mTextSizePercentHeight = -1.0f;

    public SmartTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setTextSizePercentage(float percentWidth, float percentHeight)
    {
        mTextSizePercentWidth = percentWidth;
        mTextSizePercentHeight = percentHeight;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        int paddedW = w - getPaddingLeft() - getPaddingRight();
        int paddedH = h - getPaddingTop() - getPaddingBottom();

        // Example: width fraction 0.1 with a padded width of 300 gives 30 px; with the height
        // unset and a current size of 40 px, the minimum chosen is 30 px.
        float suggestSizeW = (mTextSizePercentWidth > 0 && paddedW > 0) ?
                mTextSizePercentWidth * paddedW : getTextSize();
        float suggestSizeH = (mTextSizePercentHeight > 0 && paddedH > 0) ?
                mTextSizePercentHeight * paddedH : getTextSize();

        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(suggestSizeW, suggestSizeH));
    }
}
