/*
 * A RelativeLayout that acts as a sub-page and swaps places with a parent view through chained
 * animations. show slides the parent off to the left and, when that ends, hides the parent and
 * fades this page in; goBack runs the same steps in reverse. setParent must be called first:
 * without a parent, show only makes the page visible and goBack only logs. setContent inflates a
 * layout resource as children of this page.
 */
package com.ralreria.libs.modipage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class PageLayout extends RelativeLayout
{
    static final String TAG = PageLayout.class.getSimpleName();
    /**
     * Milliseconds per animation phase; each transition chains two phases, so it takes about 600
     * ms in all.
     */
    static final int ANIMATION_DURATION = 300;

    /**
     * Read inside the animation callbacks, so the value current when a callback runs is the one
     * used.
     */
    View mParent;

    public PageLayout(Context context)
    {
        super(context);
        init();
    }

    public PageLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
    }

    public void setParent(View parent)
    {
        mParent = parent;
    }

    // Slides the parent out to the left, then fades this page in
    public void show()
    {
        if (mParent == null)
            setVisibility(View.VISIBLE);
        else
        {
            // Moves the parent left by its own current width, e.g. a 1080 px wide parent ends at
            // -1080 px, fully off screen.
            TranslateAnimation slideOut = new TranslateAnimation(0, -mParent.getWidth(),
                    0, 0);
            slideOut.setDuration(ANIMATION_DURATION);
            slideOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The parent is hidden only after the slide ends so the slide stays visible;
                    // GONE also frees its layout space for this page.
                    mParent.setVisibility(View.GONE);

                    AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setDuration(ANIMATION_DURATION);
                    fadeIn.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            // Visibility switches as the fade starts, so the page rises from alpha
                            // 0 instead of showing at full opacity first.
                            setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}
                    });
                    startAnimation(fadeIn);


                }
            });
            mParent.startAnimation(slideOut);
        }
    }

    // Fades this page out, then slides the parent back in from the left
    public void goBack()
    {
        if (mParent == null)
            Log.d(TAG, "No parent, can't go back");
        else
        {
            // Mirrors show: this page fades out first, then the parent slides back in.
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(ANIMATION_DURATION);
            fadeOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Without fillAfter the view would return to full opacity when the fade ends,
                    // so it is hidden with GONE here.
                    setVisibility(View.GONE);

                    // Starts at minus the parent's width, where show left it, and ends at its
                    // normal position.
                    TranslateAnimation slideIn = new TranslateAnimation(-mParent.getWidth(), 0, 0, 0);
                    slideIn.setDuration(ANIMATION_DURATION);
                    slideIn.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            // The parent is made visible as the slide starts, so it enters from
                            // off screen.
                            mParent.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}
                    });
                    mParent.startAnimation(slideIn);
                }
            });
            startAnimation(fadeOut);
        }
    }

    /**
     * The inflated layout is attached with this page as its root, so calling this again adds more
     * children instead of replacing the existing ones.
     */
    public void setContent(int resource)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(resource, this);
    }
}
