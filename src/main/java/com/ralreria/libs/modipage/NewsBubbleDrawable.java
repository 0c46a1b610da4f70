/*
 * Draws a badge that fills the smaller side of its bounds with a filled circle and centres the
 * last number given to setNumber in white text over it. Before any number is set, the text is
 * empty.
 */
package com.ralreria.libs.modipage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The unread-news badge: a filled circle with the count drawn in its middle.
 */
public class NewsBubbleDrawable extends Drawable {

    final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String mText = "";

    public NewsBubbleDrawable() {
        mCirclePaint.setColor(Color.rgb(229, 57, 53));
        mCirclePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setNumber(int number) {
        mText = String.valueOf(number);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, mCirclePaint);

        // Text longer than two characters gets a smaller size so it still fits: at radius 10,
        // "100" is drawn at size 8 and "99" at size 11.
        mTextPaint.setTextSize(radius * (mText.length() > 2 ? 0.8f : 1.1f));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyph box is centred vertically.
        canvas.drawText(mText, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2f, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
