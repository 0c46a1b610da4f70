/*
 * A FrameLayout overlay that promotes a premium app. It slides a poster image up into view, or
 * shows a yes/later AlertDialog when no poster bitmap is available. Tapping the poster or "yes"
 * hides the popup and opens the store page for mPremiumPackageName. The poster ImageView and its
 * slide animation are built once and cached, so later show calls only rerun slideInPopup.
 * mIsShowing blocks further shows until hide clears it. A touch on the overlay outside the
 * clickable poster hides it, and onBackPressed lets the host close it.
 */
package com.ralreria.libs.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralreria.colourvue.R;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;

import java.io.IOException;

public class PremiumPopup extends FrameLayout {
    static final String TAG=PremiumPopup.class.getSimpleName();

    ImageView mPremiumPoster;
    TranslateAnimation mSlideUpAnimation;
    int mPopupPixelCount;
    double mPercentSize;
    boolean mIsShowing;
    String mPremiumPackageName;

    public PremiumPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Chooses the pixel limit passed to BitmapUtils.decode from the device memory class: -2
        // below 64, -1 otherwise.
        if (DeviceInfo.getMemoryClass()<64)
            mPopupPixelCount=-2;
        else
            mPopupPixelCount=-1;

        mPercentSize=0.9;

        // Starts hidden with mIsShowing false, so the first show call goes ahead.
        hide();
    }

    public void setPercentSize(double percent) {
        // Both ends are allowed; the value scales the screen dimension that limits the poster.
        if (percent<0.0 || percent>1.0)
            throw new IllegalArgumentException("Must range from 0.0 and 1.0, percent = "+percent);
        mPercentSize=percent;
    }

    public void show() {
        show("asset://premiumPopup.jpg");
    }

    public void show(String assetPath) {
        show(R.string.dialog_premium_title, R.string.dialog_premium_message, assetPath);
    }

    public void show(Bitmap bmp, boolean restrictSize) {
        show(bmp, R.string.dialog_premium_title, R.string.dialog_premium_message, restrictSize);
    }

    public void show(int titleResId, int messageResId, String assetPath) {
        // The asset is decoded only while no poster is cached. If decoding fails or runs out of
        // memory, bmp stays null and the overload below falls back to the dialog.
        if (!mIsShowing) {
            if (mPremiumPoster==null) {
                Bitmap bmp=null;
                try {
                    bmp= BitmapUtils.decode(assetPath, Bitmap.Config.RGB_565, false, mPopupPixelCount);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                show(bmp, titleResId, messageResId, true);
            }
            else
                slideInPopup();
        }

    }
    public void show(Bitmap bmp, int titleResId, int messageResId, boolean restrictSize) {
        if (!mIsShowing) {
            if (mPremiumPoster!=null)
                slideInPopup();
            else {
                // The dialog path never sets mPremiumPoster, so each later show builds a new
                // dialog once hide has run.
                if (bmp==null) {
                    new AlertDialog.Builder(getContext())
                        .setTitle(titleResId)
                        .setMessage(messageResId)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goToPremium();
                            }
                        })
                        .setNegativeButton(R.string.later, null)
                        .show()
                        .setOnDismissListener(new DialogInterface.OnDismissListener(){

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                hide();
                            }
                        });
                    // Set after the dialog is shown, so repeat show calls are ignored until
                    // dismissing it calls hide.
                    mIsShowing=true;
                }
                else {
                    int posterWidth;
                    int posterHeight;

                    if (restrictSize) {
                        // The poster fits the screen side that limits it. For a 1080x1920 screen
                        // (ratio 0.5625), an 800x600 bitmap (ratio 1.33) is wider, giving 972x729.
                        // A 600x1200 bitmap (ratio 0.5) is taller, giving 864x1728.
                        double bmpRatio=(double)bmp.getWidth()/(double)bmp.getHeight();
                        if (bmpRatio>((double)DeviceInfo.getScreenWidth()/(double)DeviceInfo.getScreenHeight())) {
                            posterWidth=(int)(DeviceInfo.getScreenWidth()*mPercentSize);
                            posterHeight=(int)(posterWidth/bmpRatio);
                        } else {
                            posterHeight=(int)(DeviceInfo.getScreenHeight()*mPercentSize);
                            posterWidth=(int)(posterHeight*bmpRatio);
                        }
                    }
                    else {
                        // Without a restriction the poster keeps the bitmap's own size.
                        posterWidth=LayoutParams.WRAP_CONTENT;
                        posterHeight=LayoutParams.WRAP_CONTENT;
                    }

                    LayoutParams params=new LayoutParams(posterWidth, posterHeight);
                    params.gravity=Gravity.CENTER;

                    mPremiumPoster=new ImageView(getContext());
                    mPremiumPoster.setLayoutParams(params);
                    mPremiumPoster.setImageBitmap(bmp);
                    mPremiumPoster.setClickable(true);
                    mPremiumPoster.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToPremium();
                        }
                    });
                    addView(mPremiumPoster);

                    // The Y offset runs from 1.0 to 0.0 of the poster's own height, so the poster
                    // starts one height lower and slides up into place over 500 ms.
                    mSlideUpAnimation=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    mSlideUpAnimation.setDuration(500);

                    slideInPopup();
                }
            }
        }
    }

    private void slideInPopup() {
        if (!mIsShowing) {
            // Without a poster this only logs, and mIsShowing stays false.
            if (mPremiumPoster==null)
                Log.e(TAG, "mPremiumPoster is null");
            else {
                setVisibility(VISIBLE);
                mPremiumPoster.startAnimation(mSlideUpAnimation);
                mIsShowing=true;
            }
        }
    }

    /**
     * The poster is not removed, so it stays cached for the next show and isCached keeps returning
     * true.
     */
    public void hide() {
        setVisibility(GONE);
        mIsShowing=false;
    }

    public boolean isCached() {
        return mPremiumPoster!=null;
    }

    public boolean onBackPressed() {
        boolean closed;

        // isShown is false if this view or any ancestor is not visible; then the back press is
        // left for the host to handle.
        if (!isShown()) {
            closed=false;
        }
        else {
            hide();
            closed=true;
        }

        return closed;
    }

    public void setPremiumPackageName(String pName) {
        mPremiumPackageName=pName;
    }

    private void goToPremium() {
        // A null or empty name only logs, and the popup stays visible.
        if (mPremiumPackageName==null || mPremiumPackageName.length()==0)
            Log.e(TAG, "You need to set premium package name");
        else {
            hide();
            AppKeys.gotoAppStore(getContext(), mPremiumPackageName);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch, so views behind the overlay do not receive it.
        hide();
        return true;
    }

}
