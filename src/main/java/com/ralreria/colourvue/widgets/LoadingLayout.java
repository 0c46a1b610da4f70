/*
 * A reference-counted loading overlay with a spinning image and a text line. Each show() adds one
 * to a counter and each hide() takes one away. The fade-in runs only when the counter goes up from
 * zero, and the fade-out runs when it comes back to zero. showFull() and hideFull() set and clear
 * a separate full mode, with a gray background, that does not touch the counter. While either is
 * active, touches on the overlay are consumed.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.drawable.LoadingDrawable;
import com.ralreria.colourvue.utils.LayoutSizes;
import com.ralreria.libs.utils.FontUtils;

public class LoadingLayout extends RelativeLayout
{
    private static String TAG = LoadingLayout.class.getSimpleName();

    LoadingImageView mImage;
    TextView mText;
    Animation mAnimeFadeIn;
    Animation mAnimeFadeOut;
    /**
     * Number of show() calls not yet matched by hide(); hide() resets it to 0 if it would go
     * negative.
     */
    int mCounter;
    /**
     * While true, show() leaves the text and animation alone and hide() does not fade out;
     * hideFull() does that later.
     */
    boolean mIsFull;
    /**
     * Text id from the latest show(), so hideFull() can put it back while show() calls are still
     * outstanding.
     */
    int mTextIdBackup;
    Delegate delegate;

    public LoadingLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_layout, this);

        // Fading in and out animations
        mAnimeFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.gd_grow_from_bottom);
        mAnimeFadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) { }

            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { setVisibility(View.VISIBLE); }
        });

        mAnimeFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.gd_grow_from_top);
        mAnimeFadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The delegate is told as the fade-out begins, before the layout is made
                // invisible.
                if(delegate != null)
                    delegate.onLoadingFinished(LoadingLayout.this);
            }

            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                setVisibility(View.INVISIBLE);
                // Clearing the text here means the next show() starts blank unless it passes a
                // text id.
                mText.setText("");
            }
        });

        // Setting up text
        mText = (TextView)findViewById(R.id.loading_text);
        mText.setTypeface(FontUtils.getRobotoBlackTypeFace());
        mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textMainMenu);

        // Setting up image
        mImage = (LoadingImageView)findViewById(R.id.loading_image);
        mImage.setBlockTime(150);
        mImage.setNumberOfBlocks(6);
        mImage.setShape(LoadingDrawable.EShape.CIRCLE);
        mImage.setColors(getResources().getColor(R.color.background_white),
                         getResources().getColor(R.color.background_blue));

        mCounter = 0;

        // Starts hidden; the fade-in listener makes it visible.
        setVisibility(View.INVISIBLE);
    }

    public void setDelegate(Delegate del)
    {
        delegate = del;
    }

    public void show()
    {
        show(0);
    }

    /**
     * A textId of 0 shows no text. For example, show(a) then show(b) runs the fade-in once, leaves
     * text b, and needs two hide() calls to fade out.
     */
    public void show(int textId)
    {
        mTextIdBackup = textId;

        if(!mIsFull)
            setTextId(textId);

        if(!mIsFull && mCounter == 0)
        {
            startAnimation(mAnimeFadeIn);
            mImage.start();
        }

        mCounter++;
    }

    public void showFull()
    {
        showFull(0);
    }

    /**
     * Running showFull twice only updates the text. The fade-in runs only if nothing was showing.
     */
    public void showFull(int textId)
    {
        setTextId(textId);

        setBackgroundColor(getResources().getColor(R.color.background_gray_faint));

        if(!mIsFull && mCounter == 0)
        {
            startAnimation(mAnimeFadeIn);
            mImage.start();
        }

        mIsFull = true;
    }

    /**
     * Going from 1 to 0 fades out unless full mode is on.
     */
    public void hide()
    {
        mCounter--;
        if(mCounter == 0)
        {
            if(!mIsFull)
                startAnimation(mAnimeFadeOut);
        }
        else if(mCounter < 0)
        {
            Log.d(TAG, "Extra hide() call?");
            mCounter = 0;
        }
    }

    public void hideFull()
    {
        if(mIsFull)
        {
            mIsFull = false;

            setBackgroundColor(getResources().getColor(R.color.background_clear));

            // If show() calls are still outstanding, the overlay stays up with a clear background
            // and its earlier text.
            if(mCounter > 0)
                setTextId(mTextIdBackup);
            else
                startAnimation(mAnimeFadeOut);
        }
        else
            Log.d(TAG, "Extra hideFull() call?");
    }

    public boolean isLoading()
    {
        return mCounter > 0 || mIsFull;
    }

    private void setTextId(int textId)
    {
        if(textId == 0)
            mText.setText("");
        else
            mText.setText(textId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true consumes the touch, so views underneath get no input while loading.
        return isLoading();
    }

    public interface Delegate
    {
        void onLoadingFinished(LoadingLayout layout);
    }
}
