/*
 * A TextView that fades in and out with alpha animations, 250 ms by default. When each animation
 * ends, its listener sets the final visibility (VISIBLE after a fade-in, INVISIBLE after a
 * fade-out). An alpha animation does not change the view's visibility by itself, so these
 * listeners are what leave the view in its end state.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

public class FadingTextView extends TextView {
    protected static final String TAG = "FadingTextView";

    Animation mFadeIn;
    Animation mFadeOut;

    public FadingTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mFadeIn = new AlphaAnimation(0f, 1.0f);
        mFadeIn.setInterpolator(new DecelerateInterpolator());
        mFadeIn.setAnimationListener(new FadeInListener());

        mFadeOut = new AlphaAnimation(1f, 0f);
        mFadeOut.setInterpolator(new AccelerateInterpolator());
        mFadeOut.setAnimationListener(new FadeOutListener());

        setFadingDuration(250);
    }

    /**
     * Applies to both directions; call it before starting a fade so the running animation uses the
     * new length.
     */
    public void setFadingDuration(long durationMillis) {
        mFadeIn.setDuration(durationMillis);
        mFadeOut.setDuration(durationMillis);
    }

    public void doFadeIn() {
        startAnimation(mFadeIn);
    }

    public void doFadeOut() {
        startAnimation(mFadeOut);
    }

    class FadeOutListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "FadeOut started");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the view only once the fade has finished.
            FadingTextView.this.setVisibility(INVISIBLE);
            Log.d(TAG, "FadeOut ended");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    class FadeInListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "FadeIn started");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Marks the view visible once the fade-in has finished.
            FadingTextView.this.setVisibility(VISIBLE);
            Log.d(TAG, "FadeIn ended");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
