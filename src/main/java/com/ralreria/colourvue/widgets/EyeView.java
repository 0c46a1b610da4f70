/*
 * A layout that wraps an EyeBitmapView and a vertical seek bar, and forwards eye editing calls to
 * the inner view. The seek bar's progress from 0 to 100 maps to eye alpha from 0 to 255, and
 * setEyeAlpha maps back the other way. After most changes an optional Delegate is notified.
 * goToState shows the slider in EDIT, and in FINALIZE hides it and zooms to the full content.
 * saveProgress writes alpha, mode and each eye's path and overlay flag to one file, and
 * loadProgress reads them back in the same order.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.utils.GeneralUtility;
import com.ralreria.colourvue.utils.LayoutSizes;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.colourvue.utils.ViewUtility;
import com.ralreria.colourvue.widgets.EyeBitmapView.Mode;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.helper.ScrollZoomAnimator;
import com.ralreria.libs.utils.FontUtils;
import com.ralreria.libs.widget.VerticalSeekBar;
import com.ralreria.utils.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class EyeView extends RelativeLayout {
    /**
     * Callback invoked after alpha changes, successful eye removal and eye bitmap changes, with
     * this view as the argument.
     */
    public static interface Delegate {
        public void onChangesDetected(EyeView eyeView);
    }

    /**
     * EDIT keeps the alpha slider visible; FINALIZE hides it and zooms out to the whole content.
     */
    public static enum State {
        EDIT, FINALIZE
    }

    static final String TAG = EyeView.class.getSimpleName();

    final int MAX_SLIDER_VALUE = 100;
    final int DEFAULT_ALPHA = 127;
    final int MAX_ALPHA = 255;
    private static final String PROGRESS_FILENAME = "eyeview_data.dat";

    EyeBitmapView mEyeBitmapView;

    VerticalSeekBar mVSeekBar;

    State mCurState;

    ScrollZoomAnimator mZoomAnimator;

    Delegate delegate;

    /**
     * Takes slider progress rather than alpha, e.g. 50 gives 255 * 0.5 = 127.5, truncated to 127;
     * the slider itself is not moved.
     */
    public void setAlpha(int progress) {
        mEyeBitmapView.setEyeAlpha((int)(MAX_ALPHA * (progress / (double)MAX_SLIDER_VALUE)));
        if (delegate != null)
            delegate.onChangesDetected(this);
    }

    public EyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both the inner view and the seek bar are created here, so every other method depends on
        // this having run.
        initEyeView();
    }

    private void initEyeView() {
        // The inflated layout must contain eye_bitmap_view, because the cast and the zoom animator
        // below rely on finding it.
        LayoutInflater.from(getContext()).inflate(R.layout.eye_view, this);

        mEyeBitmapView = (EyeBitmapView)findViewById(R.id.eye_bitmap_view);
        mZoomAnimator = new ScrollZoomAnimator(mEyeBitmapView);
        mCurState = State.EDIT;

        // The seek bar is added after the inflated children, so it sits on top of them at the
        // right edge.
        setupSeekBar();
    }

    public void setDelegate(Delegate del) {
        delegate = del;
    }

    public void clear() {
        mEyeBitmapView.resetEyeBitmaps();
        // Moves the slider to 127 / 255 * 100 = 49.8, truncated to 49, and notifies the delegate.
        setEyeAlpha(DEFAULT_ALPHA);
    }

    public Bitmap getFinalBitmap() {
        return mEyeBitmapView.getFinalBitmap();
    }

    /**
     * Builds thumbnail views for the selected eyes, or a single centred label when none are
     * selected.
     */
    public View[] getSelectedEyes() {
        ArrayList<EyeBitmapView.EyeBitmapInfo> eyes = mEyeBitmapView.getSelectedEyes();
        int numEyes = eyes.size();
        View[] images;
        if (numEyes == 0) {
            // Half the eye label height, applied in raw pixels below.
            float textSize = LayoutSizes.eyeLabelHeight * 0.5f;
            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            tv.setTextColor(getResources().getColor(R.color.text_white));
            tv.setTypeface(FontUtils.getRobotoBlackTypeFace());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setGravity(Gravity.CENTER);
            tv.setText(R.string.no_eye_selected);
            images = new View[] {tv};
        } else {
            // An ImageView array is stored in the View[] variable so both branches return the same
            // type.
            images = new ImageView[numEyes];
            for (int i = 0; i < numEyes; i++) {
                EyeBitmapView.EyeBitmapInfo eye = eyes.get(i);
                ImageView image = new ImageView(getContext());
                image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutSizes.eyeThumbSize,
                        LayoutSizes.eyeThumbSize));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setPadding(LayoutSizes.eyeThumbPadding,
                        LayoutSizes.eyeThumbPadding,
                        LayoutSizes.eyeThumbPadding,
                        LayoutSizes.eyeThumbPadding);

                ReloadableBitmapDrawable bitmapDrawable = new ReloadableBitmapDrawable(
                        eye.bitmap);
                // Caps the decoded size of each thumbnail layer at the large-icon pixel count.
                bitmapDrawable.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();

                // The layers are the eye's own bitmap, with the overlay on top when it has one.
                Drawable[] drs = null;
                if (eye.addOverlay) {
                    ReloadableBitmapDrawable eyeOverlayBitmapDrawable = new ReloadableBitmapDrawable(
                            "asset://Layout/eyeOverlay.png");
                    eyeOverlayBitmapDrawable.maxPixelCount = MemoryManager
                            .getPixelCountForLargeIcon();
                    drs = new Drawable[] {bitmapDrawable, eyeOverlayBitmapDrawable};
                } else {
                    drs = new Drawable[1];
                    drs[0] = bitmapDrawable;
                }

                image.setImageDrawable(new LayerDrawable(drs));

                images[i] = image;
            }
        }

        return images;
    }

    public void goToState(State state) {
        switch (state) {
            case EDIT:
                mVSeekBar.setVisibility(View.VISIBLE);
                break;
            case FINALIZE:
                mVSeekBar.setVisibility(View.GONE);
                // Zooms to a rectangle covering the whole content, with a duration argument of
                // 500.
                mZoomAnimator.zoomTo(
                    new RectF(0, 0, mEyeBitmapView.getContentWidth(),
                        mEyeBitmapView.getContentHeight()), 500);
                break;
        }

        // Recorded for both states after the visibility change has been applied.
        mCurState = state;
    }

    public void redraw() {
        mEyeBitmapView.invalidate();
    }

    public void removeEyeBitmap(String bmpPath) {
        // The delegate hears about a removal only when the inner view reports that something was
        // removed.
        if (mEyeBitmapView.removeEyeBitmap(bmpPath))
            if (delegate != null)
                delegate.onChangesDetected(this);
    }

    public void resetForNewPhoto() {
        mEyeBitmapView.resetEyeBitmaps();
        // Clears the model and returns to BOTH before resetting alpha, which also resets the
        // slider and notifies the delegate.
        mEyeBitmapView.setModel(null);
        mEyeBitmapView.setMode(Mode.BOTH);
        setEyeAlpha(DEFAULT_ALPHA);
    }

    public void setModel(ModelData data) {
        mEyeBitmapView.setModel(data);
    }

    public void adjust() {

    }

    public void setEyeBitmap(String bmpPath, boolean addOverlay) {
        mEyeBitmapView.setEyeBitmap(bmpPath, addOverlay);
        if (delegate != null)
            delegate.onChangesDetected(this);
    }

    public void setEyeBitmap(int resId, boolean addOverlay) {
        mEyeBitmapView.setEyeBitmap(resId, addOverlay);
        if (delegate != null)
            delegate.onChangesDetected(this);
    }

    public void setEyeAlpha(int alpha) {
        // Converts alpha to slider progress, e.g. 255 gives 100 and 127 gives 49, then applies the
        // unconverted alpha to the bitmap view.
        mVSeekBar.setProgressAndThumb((int)((alpha / (double)MAX_ALPHA) * MAX_SLIDER_VALUE));
        mEyeBitmapView.setEyeAlpha(alpha);
        if (delegate != null)
            delegate.onChangesDetected(this);
    }

    public void setShowBefore(boolean showBefore) {
        mEyeBitmapView.setShowBefore(showBefore);
        // Invalidates so the before/after switch is redrawn without waiting for another change.
        mEyeBitmapView.invalidate();
    }

    public boolean isShowingBefore() {
        return mEyeBitmapView.isShowingBefore();
    }

    public void setMode(Mode mode) {
        mEyeBitmapView.setMode(mode);
    }

    private void setupSeekBar() {
        // The width is the larger of 5% of the screen width and half of DeviceInfo.ppc(). For
        // example, a 1080 px wide screen gives 54 unless ppc is larger, which makes the bar 324 px
        // tall with a 27 px right margin.
        int seekBarWidth = (int)Math.max((DeviceInfo.getScreenWidth() * 0.05), DeviceInfo.ppc() * 0.5);
        int seekBarHeight = seekBarWidth * 6;
        mVSeekBar = new VerticalSeekBar(getContext());
        LayoutParams seekBarLayoutParams = new LayoutParams(seekBarWidth, seekBarHeight);
        seekBarLayoutParams.addRule(CENTER_VERTICAL);
        seekBarLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        seekBarLayoutParams.setMargins(0, 0, seekBarWidth / 2, 0);
        mVSeekBar.setLayoutParams(seekBarLayoutParams);
        ViewUtility.applyThemeToSeekBar(mVSeekBar, seekBarWidth, seekBarHeight,
            getResources().getColor(R.color.background_gray_dark),
            getResources().getColor(R.color.background_blue), getContext());
        mVSeekBar.setMaximum(MAX_SLIDER_VALUE);
        // Starts the thumb at the midpoint; the bitmap view's alpha is not set here.
        mVSeekBar.setProgressAndThumb(50);
        addView(mVSeekBar);

        mVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // fromUser is not checked, so every progress callback the seek bar delivers updates
            // alpha and notifies the delegate.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEyeBitmapView
                        .setEyeAlpha((int)(MAX_ALPHA * (progress / (double)MAX_SLIDER_VALUE)));
                if (delegate != null)
                    delegate.onChangesDetected(EyeView.this);
            }
        });
    }

    /**
     * The minimum and maximum zoom are passed through to the inner view unchecked.
     */
    public void setZoomRange(float min, float max) {
        mEyeBitmapView.setMinZoom(min);
        mEyeBitmapView.setMaxZoom(max);
    }

    /**
     * Returns true only when the whole record was written; a null or non-directory argument just
     * logs and returns false.
     */
    public boolean saveProgress(File progressDir) {
        boolean success = false;
        if (progressDir != null && progressDir.isDirectory()) {
            File dataFile = new File(progressDir, PROGRESS_FILENAME);
            // An old file is deleted first; if a directory has that name it is left in place, so
            // opening the stream fails and false is returned.
            if (dataFile.exists()) {
                if (dataFile.isFile())
                    dataFile.delete();
                else
                    Log.e(TAG, "Should be a file: " + dataFile.getAbsolutePath());
            }

            FileOutputStream os = null;
            DataOutputStream dataOut = null;
            try {
                os = new FileOutputStream(dataFile);
                dataOut = new DataOutputStream(os);
                // The record order is alpha int, mode name, left path, left overlay flag, right
                // path, right overlay flag, and loadProgress reads fields in exactly this order.
                dataOut.writeInt(mEyeBitmapView.getEyeAlpha());

                GeneralUtility.writeStringToDataOutputStream(dataOut, mEyeBitmapView.getMode()
                        .name());

                // getEye(true) supplies the left eye and getEye(false) the right, matching the
                // LEFT then RIGHT order used when loading.
                EyeBitmapView.EyeBitmapInfo leftEye = mEyeBitmapView.getEye(true);
                GeneralUtility.writeStringToDataOutputStream(dataOut, leftEye.bmpPath);
                dataOut.writeBoolean(leftEye.addOverlay);

                EyeBitmapView.EyeBitmapInfo rightEye = mEyeBitmapView.getEye(false);
                GeneralUtility.writeStringToDataOutputStream(dataOut, rightEye.bmpPath);
                dataOut.writeBoolean(rightEye.addOverlay);

                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // Any other failure is swallowed and reported as unsuccessful
            } finally {
                // Closing the DataOutputStream also closes the underlying FileOutputStream it
                // wraps.
                IOUtils.closeQuietly(dataOut);
            }

            // Removes a partly written file so a later load never reads a truncated record.
            if (!success)
                dataFile.delete();
        } else {
            Log.e(TAG, "Not a valide progress directory");
        }

        return success;
    }

    /**
     * Restores a record written by saveProgress and returns true only if every field was read and
     * applied.
     */
    public boolean loadProgress(File progressDir) {
        boolean success = false;
        if (progressDir != null && progressDir.isDirectory()) {
            File dataFile = new File(progressDir, PROGRESS_FILENAME);
            if (dataFile.isFile()) {
                FileInputStream is = null;
                DataInputStream dataIn = null;
                try {
                    is = new FileInputStream(dataFile);
                    dataIn = new DataInputStream(is);

                    // Goes through setEyeAlpha, so the slider moves and the delegate is notified
                    // as well.
                    setEyeAlpha(dataIn.readInt());

                    String modeStr = GeneralUtility.readStringFromDataInputStream(dataIn);

                    String bmpPath = GeneralUtility.readStringFromDataInputStream(dataIn);
                    boolean addOverlay = dataIn.readBoolean();
                    // The mode is switched to LEFT before the first path and to RIGHT before the
                    // second, pairing each record with its eye. The saved mode is restored only
                    // after both are set.
                    mEyeBitmapView.setMode(Mode.LEFT);
                    mEyeBitmapView.setEyeBitmap(bmpPath, addOverlay);

                    bmpPath = GeneralUtility.readStringFromDataInputStream(dataIn);
                    addOverlay = dataIn.readBoolean();
                    mEyeBitmapView.setMode(Mode.RIGHT);
                    mEyeBitmapView.setEyeBitmap(bmpPath, addOverlay);

                    // Mode.valueOf throws for an unknown name, which the Throwable catch turns
                    // into false even though alpha and both eyes were already applied.
                    mEyeBitmapView.setMode(Mode.valueOf(modeStr));
                    success = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    // Any other failure is swallowed and reported as unsuccessful
                } finally {
                    // Closing the DataInputStream also closes the wrapped FileInputStream.
                    IOUtils.closeQuietly(dataIn);
                }

                // A successfully restored progress file is consumed
                if (success)
                    dataFile.delete();
            } else {
                // Also reached when no progress file exists, because isFile is false for a missing
                // path.
                Log.e(TAG, "Should be a file: " + dataFile.getAbsolutePath());
            }
        } else {
            Log.e(TAG, "Not a valide progress directory");
        }

        return success;
    }
}
