/*
 * Runs a full-screen overlay where the user builds a square eye thumbnail from three stacked
 * layers: a gallery photo they can pan and zoom, crayon strokes, and a fixed overlay drawable.
 * Choosing a design starts the gallery through GalleryUtils. The result comes back through
 * onSignal, then onActivityResult, then OnFileObtained, and finally decodeFileForBitmap, which
 * places the photo. goToMode and goToPenSize share mCurrentMode, mBrushColor and mBrushSize, and a
 * pen-size change re-enters the current mode so the crayon view gets the new size. Confirm draws
 * the three layers into one bitmap, passes it to the delegate, and then hide() resets everything.
 */
package com.ralreria.colourvue.widgets.studio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralreria.colourvue.NewPhotoManager;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.drawable.ColorSelectedDrawable;
import com.ralreria.colourvue.drawable.EyeDesignOverlayDrawable;
import com.ralreria.colourvue.drawable.PenSelectedDrawable;
import com.ralreria.colourvue.utils.FlurryTracking;
import com.ralreria.colourvue.utils.LayoutSizes;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.libs.PhoneCameraHelper;
import com.ralreria.libs.drawable.ItemDisplay;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.libs.utils.FontUtils;
import com.ralreria.libs.widget.LabelledImageButton;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.GalleryUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the color picker's delegate, the gallery's file callback, and a signal listener that
 * receives forwarded activity results.
 */
public class EyeDesignStudio extends RelativeLayout
        implements ColorPickerView.Delegate, GalleryUtils.OnFileObtainedListener, SignalManager.SignalListener
{
    static final String TAG = EyeDesignStudio.class.getSimpleName();
    /**
     * Side length in pixels shared by the photo content, the crayon buffer, the overlay content
     * and the confirmed bitmap, which keeps the three layers aligned when they are drawn together.
     */
    public static final int EYE_THUMB_SIZE = 300;

    /**
     * PHOTO lets touches pan and zoom the photo, CRAYON paints on the crayon layer, and ERASER
     * erases from that same layer.
     */
    public enum Mode {
        PHOTO, CRAYON, ERASER;
    }

    /**
     * goToPenSize maps these to brush sizes of 24, 12 and 3.
     */
    public enum PenSize {
        LARGE, MEDIUM, SMALL;
    }

    /**
     * Called once per confirm with the freshly created composite, just before the studio resets
     * itself.
     */
    public interface Delegate {
        void onEyeThumbCreated(EyeDesignStudio studio, Bitmap eyeThumb);
    }

    Delegate delegate;
    /**
     * Held weakly, so getActivity() returns null if setActivity was never called or the activity
     * has been collected.
     */
    WeakReference<Activity> mActivityRef;
    TextView mDescription;
    ClippedAddonView mPhotoView;
    ClippedBitmapPaintView mCrayonView;
    EyeDesignOverlayDrawable mOverlayDrawable;
    ImageView mOverlayView;
    LabelledImageButton mCrayonButton, mEraserButton;
    ColorSelectedDrawable mColorSelectedDrawable;
    ColorPickerView mColorPicker;
    LabelledImageButton mLargePenButton, mMeidumPenButton, mSmallPenButton;

    /**
     * Read back by goToPenSize so that a size change reapplies whichever mode is active.
     */
    Mode mCurrentMode;
    PenSize mCurrentPenSize;
    /**
     * Stored here and pushed to the crayon view only when CRAYON or ERASER mode is entered.
     */
    int mBrushColor, mBrushSize;
    /**
     * True from startGallery until the next onActivityResult; hosts read it through
     * isGettingPhoto.
     */
    boolean mGettingPhoto;

    /**
     * Constructor used for XML inflation; the whole UI is built and hidden before it returns.
     */
    public EyeDesignStudio(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.eye_design_studio, this);

        final int screenW = DeviceInfo.getScreenWidth();
        final int screenH = DeviceInfo.getScreenHeight();

        // All sizes come from the screen dimensions. On a 1080x1920 screen, titleHeight and
        // dscrpHeight are each 153 (1920 × 0.08 = 153.6, truncated), closeSize is 76, and
        // canvasSize is min(1080, 960) = 960. buttonSize is capped at 153 unless
        // LayoutSizes.mainMenuHeight is smaller, and buttonPad is a tenth of buttonSize.
        final int titleHeight = (int)(screenH * 0.08),
                dscrpHeight = (int)(screenH * 0.08),
                closeSize = (int)(titleHeight * 0.5),
                canvasSize = (int)Math.min(screenW, screenH * 0.5),
                buttonSize = (int)Math.min(LayoutSizes.mainMenuHeight, screenH * 0.08),
                buttonPad = (int)(buttonSize * 0.1);
        // On the 1080x1920 example, the title text is 76.5 px and the description text is half
        // that, 38.25 px.
        final float titleTextSize = titleHeight * 0.5f,
                dscrpTextSize = titleTextSize * 0.5f;

        { // Title
            TextView title = (TextView)findViewById(R.id.studio_title);
            title.getLayoutParams().height = titleHeight;
            title.setTypeface(FontUtils.getRobotoThinTypeFace());
            // COMPLEX_UNIT_PX is used because the size was computed in raw pixels rather than
            // scaled units.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
        { // Description
            mDescription = (TextView)findViewById(R.id.studio_description);
            mDescription.getLayoutParams().height = dscrpHeight;
            mDescription.setTypeface(FontUtils.getRobotoBlackTypeFace());
            mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, dscrpTextSize);
        }
        { // Close
            ImageButton close = (ImageButton)findViewById(R.id.studio_close);
            close.getLayoutParams().width = closeSize;
            close.getLayoutParams().height = closeSize;
            close.setPadding(buttonPad, buttonPad, buttonPad, buttonPad);

            ReloadableBitmapDrawable closeDr = new ReloadableBitmapDrawable("asset://Layout/closeWhite.png");
            closeDr.maxPixelCount = -1;
            closeDr.setHasState(true);
            // The SRC_ATOP filter tints only the icon's opaque pixels highlight blue while it is
            // pressed, leaving transparent areas untouched.
            closeDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.highlight_blue),
                    PorterDuff.Mode.SRC_ATOP));
            close.setImageDrawable(closeDr);

            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing asks for confirmation first, because hiding discards the photo and
                    // the strokes.
                    askExit();
                }
            });
        }

        { // Canvas
            FrameLayout canvas = (FrameLayout)findViewById(R.id.studio_canvas);
            canvas.getLayoutParams().width = canvasSize;
            // A square frame matching the square 300x300 content of the layers.
            canvas.getLayoutParams().height = canvasSize;
        }

        { // Photo
            mPhotoView = (ClippedAddonView)findViewById(R.id.studio_photo_view);
            // Content size matches the output bitmap, so drawFinal renders into the same 300x300
            // space.
            mPhotoView.setContentSize(EYE_THUMB_SIZE, EYE_THUMB_SIZE);
            mPhotoView.setMaxZoom(LayoutSizes.maxZoom);
            mPhotoView.setMinZoom(LayoutSizes.minZoom);

            ItemDisplay itemDisplay = mPhotoView.getItemDisplay();
            // The single photo item shows no close button or item controls; a new photo replaces
            // it through clearAll in decodeFileForBitmap.
            itemDisplay.canCloseItem = false;
            itemDisplay.showItemControls = false;
        }
        { // Crayon
            mCrayonView = (ClippedBitmapPaintView)findViewById(R.id.studio_crayon_view);
            // The crayon layer cannot be moved, so its strokes keep their position relative to the
            // output bitmap.
            mCrayonView.setMoveEnabled(false);
            // The paint buffer is allocated at thumbnail size, so drawBitmap later copies strokes
            // one-to-one onto the composite.
            mCrayonView.allocate(EYE_THUMB_SIZE, EYE_THUMB_SIZE);
        }
        { // Overlay
            mOverlayView = (ImageView)findViewById(R.id.studio_overlay);
            mOverlayDrawable = new EyeDesignOverlayDrawable();
            mOverlayDrawable.setColors(
                    getResources().getColor(R.color.background_white),
                    getResources().getColor(R.color.background_black)
            );
            mOverlayDrawable.setContentSize(EYE_THUMB_SIZE, EYE_THUMB_SIZE);
            mOverlayView.setImageDrawable(mOverlayDrawable);
        }

        LabelledImageButton button;
        { // Choose design
            button = (LabelledImageButton)findViewById(R.id.studio_choose_design);
            // The design button is three button sizes wide and one high.
            button.getLayoutParams().width = buttonSize * 3;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            button.setImage("asset://Layout/buttonChooseDesign.png", MemoryManager.getPixelCountForMediumIcon(),
                    getResources().getColor(R.color.highlight_blue));
            button.setText(getResources().getString(R.string.studio_choose_design), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            button.setTextColors(getResources().getColor(R.color.text_white), getResources().getColor(R.color.highlight_blue));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGallery();
                }
            });
        }
        { // Crayon
            mCrayonButton = button = (LabelledImageButton)findViewById(R.id.studio_crayon);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            button.setImage("asset://Layout/buttonCrayon.png", MemoryManager.getPixelCountForMediumIcon(),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue));
            button.setText(getResources().getString(R.string.studio_crayon), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            button.setTextColors(getResources().getColor(R.color.text_white),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // goToMode keeps the selected state in step with the current mode, so tapping
                    // the active crayon button toggles back to PHOTO.
                    if (v.isSelected()) {
                        goToMode(Mode.PHOTO);
                    }
                    else {
                        goToMode(Mode.CRAYON);
                    }
                }
            });
        }
        { // Eraser
            mEraserButton = button = (LabelledImageButton)findViewById(R.id.studio_eraser);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            button.setImage("asset://Layout/buttonEraser.png", MemoryManager.getPixelCountForMediumIcon(),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue));
            button.setText(getResources().getString(R.string.studio_eraser), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            button.setTextColors(getResources().getColor(R.color.text_white),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same toggle as the crayon button: tapping an already selected eraser returns
                    // to photo positioning.
                    if (v.isSelected()) {
                        goToMode(Mode.PHOTO);
                    }
                    else {
                        goToMode(Mode.ERASER);
                    }
                }
            });
        }

        { // Color
            button = (LabelledImageButton)findViewById(R.id.studio_color);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            mColorSelectedDrawable = new ColorSelectedDrawable();
            mColorSelectedDrawable.setBorderColor(
                    getResources().getColor(R.color.background_white),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue)
            );
            button.setImageDrawable(mColorSelectedDrawable);
            button.setLayoutWeights(1f, 0.4f);
            button.setText(getResources().getString(R.string.studio_color), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            button.setTextColors(getResources().getColor(R.color.text_white), getResources().getColor(R.color.highlight_blue));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The picked color comes back through onColorSelected.
                    mColorPicker.show();
                }
            });
        }
        {
            mColorPicker = (ColorPickerView)findViewById(R.id.studio_color_picker);
            // Registered as delegate before hiding, so the picker starts closed; onBackPressed
            // checks its visibility to decide what Back does.
            mColorPicker.setDelegate(this);
            mColorPicker.hide();
        }

        { // Large pen
            mLargePenButton = button = (LabelledImageButton)findViewById(R.id.studio_large_pen);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            PenSelectedDrawable penDr = new PenSelectedDrawable();
            penDr.setMultiplier(0.9);
            penDr.setStrokeColors(
                    getResources().getColor(R.color.background_white),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.background_white)
            );
            penDr.setFillColors(
                    getResources().getColor(R.color.background_clear),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue)
            );
            mLargePenButton.setImageDrawable(penDr);
            button.setLayoutWeights(1f, 0.4f);
            mLargePenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPenSize(PenSize.LARGE);
                    FlurryTracking.crayonSizeSelected(PenSize.LARGE.name());
                }
            });
        }
        { // Medium pen
            mMeidumPenButton = button = (LabelledImageButton)findViewById(R.id.studio_medium_pen);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            PenSelectedDrawable penDr = new PenSelectedDrawable();
            penDr.setMultiplier(0.65);
            penDr.setStrokeColors(
                    getResources().getColor(R.color.background_white),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.background_white)
            );
            penDr.setFillColors(
                    getResources().getColor(R.color.background_clear),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue)
            );
            mMeidumPenButton.setImageDrawable(penDr);
            button.setLayoutWeights(1f, 0.4f);
            // Only the middle pen button carries the size label text.
            mMeidumPenButton.setText(getResources().getString(R.string.studio_size), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            mMeidumPenButton.setTextColor(getResources().getColor(R.color.text_white));
            mMeidumPenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToPenSize(PenSize.MEDIUM);

                }
            });
        }
        { // Small pen
            mSmallPenButton = button = (LabelledImageButton)findViewById(R.id.studio_small_pen);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            PenSelectedDrawable penDr = new PenSelectedDrawable();
            penDr.setMultiplier(0.4);
            penDr.setStrokeColors(
                    getResources().getColor(R.color.background_white),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.background_white)
            );
            penDr.setFillColors(
                    getResources().getColor(R.color.background_clear),
                    getResources().getColor(R.color.highlight_blue),
                    getResources().getColor(R.color.highlight_blue)
            );
            mSmallPenButton.setImageDrawable(penDr);
            button.setLayoutWeights(1f, 0.4f);
            mSmallPenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToPenSize(PenSize.SMALL);
                    FlurryTracking.crayonSizeSelected(PenSize.SMALL.name());
                }
            });
        }

        { // Confirm
            button = (LabelledImageButton)findViewById(R.id.studio_confirm);
            button.getLayoutParams().width = buttonSize;
            button.getLayoutParams().height = buttonSize;
            button.setImagePadding(buttonPad, buttonPad, buttonPad, buttonPad);
            button.setImage("asset://Layout/buttonConfirmWhite.png", MemoryManager.getPixelCountForMediumIcon(),
                    getResources().getColor(R.color.highlight_blue));
            button.setText(getResources().getString(R.string.studio_confirm), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            button.setTextColors(getResources().getColor(R.color.text_white), getResources().getColor(R.color.highlight_blue));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Composites in a fixed order: photo first, crayon strokes over it,
                        // overlay last on top. Changing the order changes which layer covers
                        // which.
                        Bitmap eyeBmp = Bitmap.createBitmap(EYE_THUMB_SIZE, EYE_THUMB_SIZE, Bitmap.Config.ARGB_8888);
                        // A null bitmap is turned into OutOfMemoryError so a single catch handles
                        // both failure forms.
                        if (eyeBmp==null)
                            throw new OutOfMemoryError();
                        Canvas canvas = new Canvas(eyeBmp);
                        mPhotoView.drawFinal(canvas);
                        mCrayonView.drawBitmap(canvas);
                        mOverlayDrawable.drawFinal(canvas);

                        // The bitmap is handed over before hide(). hide() clears the photo and
                        // crayon layers, so compositing must happen first.
                        if (delegate!=null)
                            delegate.onEyeThumbCreated(EyeDesignStudio.this, eyeBmp);

                        hide();
                    } catch (OutOfMemoryError e) {
                        // On failure the delegate is not called and the studio stays open with its
                        // work intact.
                        MemoryManager.onOutOfMemoryDetected(false);
                    }
                }
            });
        }
        // If the crayon view reports it cannot paint, the whole tools row is hidden, leaving only
        // photo positioning and confirm.
        if (!mCrayonView.canPaint()) {
            View tools = findViewById(R.id.studio_tools);
            ((LinearLayout)tools).setVisibility(GONE);
        }

        // Establishes the starting state (PHOTO mode, LARGE pen, white brush) before the studio is
        // hidden.
        reset();
        setVisibility(GONE);
    }

    public void setDelegate(Delegate del) {
        delegate = del;
    }

    public void setActivity(Activity act) {
        mActivityRef = new WeakReference<Activity>(act);
    }

    /**
     * Restores the default state used on creation and after every hide. goToMode(PHOTO) must run
     * before goToPenSize, because goToPenSize switches on mCurrentMode, and that field is still
     * null during the first reset from init.
     */
    public void reset() {

        mGettingPhoto = false;
        mPhotoView.clearAll();
        mCrayonView.clearAll();
        mColorPicker.reset();
        mBrushColor = Color.WHITE;
        // The swatch drawable shows the brush color, so the color and the swatch are reset
        // together.
        mColorSelectedDrawable.setColor(mBrushColor);

        goToMode(Mode.PHOTO);
        goToPenSize(PenSize.LARGE);
    }

    void askExit() {

        // Only the affirmative choice has a listener; it hides the studio, which resets all work.
        DialogUtils.showAlert(getContext(), getResources().getString(R.string.dialog_studio_close),
                getResources().getString(R.string.dialog_exit),
                getResources().getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hide();
                    }
                });
    }

    Activity getActivity() {
        return mActivityRef==null ? null : mActivityRef.get();
    }

    /**
     * The flag is set once the gallery intent has been launched and is cleared on any activity
     * result.
     */
    void startGallery() {
        GalleryUtils.startGalleryIntent(getActivity(), this);
        mGettingPhoto = true;
    }

    /**
     * Clears mGettingPhoto for every result, even unrelated ones. Only the gallery request code
     * with RESULT_OK is processed, and GalleryUtils then delivers the path to OnFileObtained.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        mGettingPhoto = false;
        if (requestCode==GalleryUtils.getRequestCode(getActivity(), this)) {
            Log.d(TAG, "Request code is for gallery.");
            if (resultCode == Activity.RESULT_OK) {
                new GalleryUtils(getActivity(), this).start(requestCode, resultCode, data, this);
            }
        }
    }

    /**
     * Turns the chosen file into the photo layer. A null path, a missing-connection case, or any
     * decode failure shows a dialog and leaves the current photo unchanged.
     */
    void decodeFileForBitmap(String filePath) {
        if (filePath==null) {
            DialogUtils.showOk(getActivity(), R.string.dialogok_generic_title, R.string.dialogok_bad_photo_message);
            return;
        }

        // Paths that NewPhotoManager says need the network are rejected while the device is
        // offline, and no decode is attempted.
        if (NewPhotoManager.isInternetRequired(filePath) && !DeviceInfo.isInternetConnected()) {
            DialogUtils.showOk(getActivity(),
                    R.string.dialogok_needinternet_photo_title,
                    R.string.dialogok_needinternet_photo_message);
        }
        else {
            Bitmap galleryBmp = null;
            try {
                // Decoding is limited by the pixel count MemoryManager allows for photo
                // thumbnails.
                galleryBmp = PhoneCameraHelper.decodeFileForIP(filePath, MemoryManager.getPixelCountForPhotoThumb());
            }
            catch (FileNotFoundException e) {
                DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
                NewPhotoManager.reportHandledSilentException(e);
            }
            catch (IOException e) {
                DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
                NewPhotoManager.reportHandledSilentException(e);
            }
            catch (OutOfMemoryError e) {
                DialogUtils.showOk(getActivity(),
                        R.string.dialogok_nomem_photo_title,
                        R.string.dialogok_nomem_photo_message);
                NewPhotoManager.reportHandledSilentException(e);
                // After an out-of-memory failure, the memory budget is reduced before reporting,
                // so later decodes use less.
                MemoryManager.reduceForLowMemory();
                MemoryManager.onOutOfMemoryDetected(true);
            }

            // galleryBmp is still null after any caught failure, so the existing photo is replaced
            // only on success.
            if (galleryBmp != null) {
                mPhotoView.clearAll();
                mPhotoView.addItem(galleryBmp, 4);
                // Switches to PHOTO so the new image can be positioned immediately.
                goToMode(Mode.PHOTO);
            }
        }
    }

    public boolean isGettingPhoto() {
        return mGettingPhoto;
    }

    /**
     * Deselects all three pen buttons, then selects the chosen one, so exactly one shows as
     * selected. It then re-enters the current mode so the crayon view receives the new size right
     * away. For example, switching to SMALL while in ERASER gives an eraser of 3 × 2 = 6.
     */
    public void goToPenSize(PenSize size) {
        mLargePenButton.setSelected(false);
        mMeidumPenButton.setSelected(false);
        mSmallPenButton.setSelected(false);
        switch (size) {
            case LARGE:
                mLargePenButton.setSelected(true);
                mBrushSize = 24;
                break;
            case MEDIUM:
                mMeidumPenButton.setSelected(true);
                mBrushSize = 12;
                break;
            case SMALL:
                mSmallPenButton.setSelected(true);
                mBrushSize = 3;
                break;
        }
        mCurrentPenSize = size;
        goToMode(mCurrentMode);
    }

    /**
     * Disables touch and clears the flags on both layers and both tool buttons first, then turns
     * on only what the chosen mode needs. As a result, exactly one layer takes touches at a time.
     */
    public void goToMode(Mode mode) {

        mPhotoView.enableTouchEvent(false);
        mPhotoView.setAllowMovement(false);
        mCrayonView.enableTouchEvent(false);
        mCrayonView.setErase(false);
        mCrayonButton.setSelected(false);
        mEraserButton.setSelected(false);
        switch (mode) {
            case PHOTO:
                mPhotoView.enableTouchEvent(true);
                mPhotoView.setAllowMovement(true);
                mDescription.setText(R.string.studio_description_photo);
                break;
            case CRAYON:
                mCrayonView.enableTouchEvent(true);
                // Color and size are pushed on entry, which is why onColorSelected and goToPenSize
                // both call back into goToMode.
                mCrayonView.setBrushColor(mBrushColor);
                mCrayonView.setBrushSize(mBrushSize);
                mDescription.setText(R.string.studio_description_crayon);
                mCrayonButton.setSelected(true);
                break;
            case ERASER:
                mCrayonView.enableTouchEvent(true);
                mCrayonView.setErase(true);
                // The eraser is twice the brush size: LARGE gives 48, MEDIUM 24, SMALL 6.
                mCrayonView.setBrushSize(mBrushSize*2);
                mDescription.setText(R.string.studio_description_eraser);
                mEraserButton.setSelected(true);
                break;
        }
        mCurrentMode = mode;
    }

    /**
     * Makes the view visible, then fits both layers' content to their views each time the studio
     * opens.
     */
    public void show() {
        setVisibility(VISIBLE);
        mPhotoView.fitContents();
        mCrayonView.fitContents();
    }

    /**
     * Resets before hiding, so the next show() starts from an empty photo and blank crayon layer.
     */
    public void hide() {
        reset();
        setVisibility(GONE);
    }

    /**
     * Returns false when hidden so the caller handles Back itself. When visible it always consumes
     * Back, closing the color picker first if it is open, and otherwise asking to exit.
     */
    public boolean onBackPressed() {
        if (getVisibility()!=VISIBLE)
            return false;

        if (mColorPicker.getVisibility()==VISIBLE)
            mColorPicker.hide();
        else
            askExit();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Do not pass event to underlying views
        return true;
    }

    @Override
    public void onColorSelected(ColorPickerView caller, int newColor) {

        // Choosing a color always switches to CRAYON, even from ERASER or PHOTO, so the new color
        // is applied immediately.
        mBrushColor = newColor;
        mColorSelectedDrawable.setColor(mBrushColor);
        goToMode(Mode.CRAYON);
    }

    @Override
    public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {

        // Expects params in the order request code, result code, Intent, and forwards them
        // unchanged to onActivityResult.
        if (signalName.equals("onActivityResult"))
        {
            onActivityResult( SignalManager.toInt(params[0]),
                    SignalManager.toInt(params[1]),
                    ( Intent)params[2]);
        }
    }

    @Override
    public void OnFileObtained(String fileName) {

        decodeFileForBitmap(fileName);
    }
}
