/*
 * A seek bar with a title above it and a floating percentage label that follows the thumb while it
 * is dragged. Both sit in a vertical container; the label sits in a second row stacked over it
 * inside this FrameLayout, and its horizontal position is set through that row's left padding.
 * SeekBar callbacks are handled here, shown in the label, and passed on to this class's own
 * listener with the LabelledSeekBar as the source.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.libs.utils.FontUtils;

public class LabelledSeekBar extends FrameLayout
                          implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "LabelledSeekBar";
    OnSeekBarChangeListener listener;
    LinearLayout mContainer;
    TextView mTitle;
    FadingTextView mProgressLabel;
    LinearLayout mProgressLabelContainer;

    SeekBar mSeekBar;
    /**
     * The label text adds "%" to the raw progress, so it reads as a percentage only while the
     * maximum is 100.
     */
    int mMaxProgress = 100;
    float mTextSize;
    boolean mTextSizeSpecified;

    public LabelledSeekBar(Context context, String title) {
        super(context);
        mTextSize = -1;
        mTextSizeSpecified = false;

        init(context, title);
    }

    public LabelledSeekBar(Context context, String title, float textSize) {
        super(context);
        mTextSize = textSize;
        mTextSizeSpecified = true;

        init(context, title);
    }

    private void init(Context context, String title) {
        mContainer = new LinearLayout(context);
        mContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        mContainer.setOrientation(LinearLayout.VERTICAL);

        mTitle = new TextView(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the title and the bar have equal weights,
        // so they split the height evenly.
        mTitle.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 17f));
        mTitle.setText(title);
        mTitle.setTextColor(getResources().getColor(R.color.text_black));
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTypeface(FontUtils.getRobotoBlackTypeFace());

        mSeekBar = new SeekBar(context);
        mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 17f));
        mSeekBar.setMax(mMaxProgress);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setOnTouchListener(new SeekBarTouchListener());

        mContainer.addView(mTitle);
        mContainer.addView(mSeekBar);

        mProgressLabel = new FadingTextView(context);
        mProgressLabel.setTextColor(getResources().getColor(R.color.text_white));
        mProgressLabel.setGravity(Gravity.CENTER);
        mProgressLabel.setVisibility(INVISIBLE);

        mProgressLabelContainer = new LinearLayout(getContext());
        mProgressLabelContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        mProgressLabelContainer.addView(mProgressLabel);

        addView(mContainer);
        addView(mProgressLabelContainer);
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * Fraction of the full range: 25 gives 0.25 with the default maximum of 100.
     */
    public float getPercentProgress(int progress) {
        return (float) progress / mMaxProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // set text size
        if (!mTextSizeSpecified || mTextSize <= 0) {
            // Without a usable size, the text is half the measured title height; a 60 px title
            // gives 30 px text.
            mTextSize = 0.5f * mTitle.getMeasuredHeight();
        }
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        // set label text size
        setupProgressTextView(mTextSize);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }

    public void setProgressPercent(float percent) {
        if (percent < 0f) percent = 0f;
        else if (percent > 1f) percent = 1f;

        // Clamped to 0..1 and then truncated, so 0.337 gives progress 33.
        mSeekBar.setProgress((int) (mMaxProgress * percent));
    }

    public void setProgressValue(int progress) {
        if (progress < 0) progress = 0;
        else if (progress > mMaxProgress) progress = mMaxProgress;

        mSeekBar.setProgress(progress);
    }

    public void setTextSize(float textSize) {
        mProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        mTextSize = textSize;
        // Marking the size as specified stops onSizeChanged from replacing it with the size
        // derived from the title's height.
        mTextSizeSpecified = true;
    }

    public void setTextColor(int color) {
        mTitle.setTextColor(color);
    }

    private void setupProgressTextView(float textSize) {
        mProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Sized to 1.2 times the width of "100%", the widest label text, so the label keeps one
        // width as the digits change.
        mProgressLabel.setLayoutParams(new LinearLayout.LayoutParams((int) (1.20 * mProgressLabel.getPaint().measureText("100%")),
                -2));

        GradientDrawable roundedBg = new GradientDrawable();
        roundedBg.setColor(getResources().getColor(R.color.background_black_faint));
        roundedBg.setCornerRadius((float) (textSize * 0.2));
        mProgressLabel.setBackgroundDrawable(roundedBg);
    }

    private void moveProgressLabelTo(int progress) {
        int maxWidth = mSeekBar.getMeasuredWidth();
        int width = mProgressLabel.getMeasuredWidth();

        // Centres the label on the thumb and keeps it inside the bar; with a 400 px bar, max 100
        // and a 60 px label, 50 gives 170, 0 gives -30 which becomes 0, and 100 gives 370 which
        // becomes 340.
        int x = (int) (maxWidth * (progress / (double) mSeekBar.getMax())) - width/2;
        if (x < 0) x = 0;
        else if (x + width > maxWidth) x = maxWidth - width;

        mProgressLabel.setText(progress + "%");
        mProgressLabelContainer.setPadding(x, 0, 0, 0);
        mProgressLabelContainer.invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar , int progress, boolean fromUser) {
        // Only user drags move the label; programmatic setProgress calls leave it where it was.
        if (fromUser) {
            moveProgressLabelTo(progress);
        }
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The label is placed before it fades in so it does not appear at a stale position.
        int progress = mSeekBar.getProgress();
        moveProgressLabelTo(progress);
        mProgressLabel.doFadeIn();
        if (listener != null) {
            listener.onStartTrackingTouch(this, progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mProgressLabel.doFadeOut();
        int progress = mSeekBar.getProgress();
        if (listener != null) {
            listener.onStopTrackingTouch(this, progress);
        }
    }

    public interface OnSeekBarChangeListener {
        public void onProgressChanged(LabelledSeekBar seekBar, int progress, boolean fromUser);
        public void onStartTrackingTouch(LabelledSeekBar seekBar, int progress);
        public void onStopTrackingTouch(LabelledSeekBar seekBar, int progress);
    }


    class SeekBarTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                // Asks the parent and its ancestors not to intercept the drag, so a scrolling
                // container does not take it from the bar; returning false lets the SeekBar still
                // handle the event.
                mSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
            }

            return false;
        }
    }
}
