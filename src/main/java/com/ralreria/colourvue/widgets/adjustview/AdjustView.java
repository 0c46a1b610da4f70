/*
 * A full-screen editor that takes the user through correcting the eye outlines and iris circles
 * stored in a ModelData, and carries brightness and contrast sliders. show() holds the model
 * weakly, gives the bitmap to the bitmap, dot and circle views, and enters LEFT_EYE. Next moves
 * through the EStep order. On each move, goToStep first saves the edits of the step being left
 * into the model, then loads the next step's curve or circle and zooms to that eye. Past
 * RIGHT_IRIS, finishAdjustment hides the view and calls the delegate. The delegate also receives
 * slider values and new-photo requests.
 */
package com.ralreria.colourvue.widgets.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.drawable.CropDrawable;
import com.ralreria.colourvue.utils.GeneralUtility;
import com.ralreria.colourvue.utils.LayoutSizes;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.colourvue.widgets.LabelledSeekBar;
import com.ralreria.libs.helper.ScrollZoomAnimator;
import com.ralreria.libs.helper.SynchMatrixListener;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.libs.widget.BitmapView;
import com.ralreria.libs.widget.dotview.Curve;
import com.ralreria.libs.widget.dotview.DotView;
import com.ralreria.math.MFRect;
import com.ralreria.math.NumberUtils;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.DeviceInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AdjustView extends RelativeLayout implements DotView.Delegate
{
    private static final String TAG = "AdjustView";

    /**
     * A slider percent plus its offset gives the value sent to the delegate, and show() subtracts
     * it again. For example, a stored contrast of 1.0 sets the slider to 0.5.
     */
    public static final float CONTRAST_OFFSET = 0.5f;
    public static final float BRIGHTNESS_OFFSET = -0.5f;

    Delegate delegate;

    ImageView mImageLabel;
    TextView mTextLabel;
    LinearLayout mImageLabelContainer;

    LinearLayout mMainMenuContainer;

    LinearLayout mSecondaryMenuContainer;
    LabelledSeekBar mBrightnessSlider;
    LabelledSeekBar mContrastSlider;

    public BitmapView mModelView;
    CircleView mCircleView;
    DotView mDotView;
    /**
     * True on narrow screens, where the sliders sit above the main menu rather than to its right.
     */
    boolean mStackMenu;

    Rect mRectLeftEye;
    Rect mRectRightEye;

    ScrollZoomAnimator mAnimator;
    SynchMatrixListener mZoomSyncher;

    /**
     * Starts at IDLE and is only changed by goToStep.
     */
    EStep mCurrentStep;

    /**
     * Held weakly; getModelData() throws if the model has been collected while the view still
     * refers to it.
     */
    WeakReference<ModelData> mModelDataRef;

    public EStep getCurrentStep()
    {
        return mCurrentStep;
    }

    /**
     * The declaration order is the step order: next-step logic moves to ordinal + 1.
     */
    public enum EStep
    {
        IDLE,
        LEFT_EYE,
        LEFT_IRIS,
        RIGHT_EYE,
        RIGHT_IRIS,
    }

    public interface Delegate
    {
        void onAdjustmentComplete(AdjustView view);
        void onBrightnessChanged(AdjustView view, float brightness);
        void onContrastChanged(AdjustView view, float contrast);
        void onNewPhotoSelected(AdjustView view);
    }

    /**
     * Cancelling any touch on the dot view first means its points are final before goToStep saves
     * them. This repeats NextStepClickListener.
     */
    public void NextStep()
    {
        mDotView.performTouchCancel();

        if (mCurrentStep == EStep.RIGHT_IRIS)
            finishAdjustment();
        else
            goToStep(EStep.values()[mCurrentStep.ordinal() + 1]);
    }

    public AdjustView(Context context)
    {
        super(context);
        init();
    }

    public AdjustView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_adjust, this);

        setBackgroundColor(getResources().getColor(R.color.background_white));

        double width = DeviceInfo.getScreenWidth();
        double ppc = DeviceInfo.ppc();
        double cmWidth = width / ppc;
        // The label image is a square of this size, and half of it is used as the label text size.
        int textLabelDimen = (int)NumberUtils.clamp(0.05 * width,  1.0 * ppc, 0.5 * ppc);

        float textLabelDimenHf = textLabelDimen * 0.5f;

        int resizedMenuHeight = LayoutSizes.mainMenuHeight;
        int smallHeight = (int)(resizedMenuHeight * 0.8);
        int resizedMenuPadding = LayoutSizes.mainMenuPadding;
        float shrunkenPadding = smallHeight * 0.2f;

        int menuLeftMargin, menuWidth;

        // Narrow screens stack the menu
        if (cmWidth < 8.0)
        {
            menuLeftMargin = (int)(0.2 * width);
            menuWidth = (int)(0.35 * width);
            mStackMenu = true;
        }
        else
        {
            menuLeftMargin = (int)(0.01 * width);
            menuWidth = (int)(0.25 * width);
            mStackMenu = false;
        }

        mModelView = (BitmapView)findViewById(R.id.adjust_bv_model);

        mCircleView = (CircleView)findViewById(R.id.adjust_cv_eye);
        mCircleView.setVisibility(INVISIBLE);
        mCircleView.allowTouch(false);

        mDotView = (DotView)findViewById(R.id.adjust_dv_dots);
        mDotView.easyTouch = true;
        mDotView.drawMoveLine = true;
        mDotView.delegate = this;
        setupCustomPaintsForDotView();

        mAnimator = new ScrollZoomAnimator(mModelView);

        // All three views are registered with one SynchMatrixListener, and setZoomRange gives them
        // the same limits.
        mZoomSyncher = new SynchMatrixListener();
        mZoomSyncher.add(mModelView);
        mZoomSyncher.add(mDotView);
        mCircleView.addToSynchMatrixListener(mZoomSyncher);

        mCurrentStep = EStep.IDLE;

        // Step label at the top: image then text.
        mImageLabelContainer = new LinearLayout(getContext());
        mImageLabel = new ImageView(getContext());
        mImageLabel.setLayoutParams(new LinearLayout.LayoutParams(textLabelDimen, textLabelDimen));
        mTextLabel = new TextView(getContext());
        mTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabelDimenHf);
        mImageLabelContainer.addView(mImageLabel);
        mImageLabelContainer.addView(mTextLabel);
        addView(mImageLabelContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Main menu at the bottom: New Photo and Next.
        mMainMenuContainer = new LinearLayout(getContext());
        // An id is needed so the secondary menu's ABOVE and RIGHT_OF rules can refer to this
        // container.
        mMainMenuContainer.setId(View.generateViewId());
        mMainMenuContainer.addView(menuButton(getResources().getString(R.string.menu_new_photo), resizedMenuPadding, new NewPhotoClickListener()));
        mMainMenuContainer.addView(menuButton(getResources().getString(R.string.adjust_next), resizedMenuPadding, new NextStepClickListener()));
        LayoutParams mainLp = new LayoutParams(menuWidth, resizedMenuHeight);
        mainLp.addRule(ALIGN_PARENT_BOTTOM);
        mainLp.leftMargin = menuLeftMargin;
        addView(mMainMenuContainer, mainLp);

        // Secondary menu: brightness and contrast, stacked above the main menu on narrow screens.
        mSecondaryMenuContainer = new LinearLayout(getContext());
        mSecondaryMenuContainer.setOrientation(LinearLayout.VERTICAL);
        mSecondaryMenuContainer.setPadding((int)shrunkenPadding, 0, (int)shrunkenPadding, 0);
        mBrightnessSlider = new LabelledSeekBar(getContext(), getResources().getString(R.string.adjust_brightness));
        mBrightnessSlider.setOnSeekBarChangeListener(new BrightnessSeekBarListener());
        mContrastSlider = new LabelledSeekBar(getContext(), getResources().getString(R.string.adjust_contrast));
        mContrastSlider.setOnSeekBarChangeListener(new ContrastSeekBarListener());
        mSecondaryMenuContainer.addView(mBrightnessSlider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallHeight));
        mSecondaryMenuContainer.addView(mContrastSlider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallHeight));
        LayoutParams secLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (mStackMenu) {
            secLp.addRule(ABOVE, mMainMenuContainer.getId());
        } else {
            secLp.addRule(ALIGN_PARENT_BOTTOM);
            secLp.addRule(RIGHT_OF, mMainMenuContainer.getId());
        }
        addView(mSecondaryMenuContainer, secLp);

        // Hidden until show() is called.
        setVisibility(GONE);
    }

    private Button menuButton(String text, int pad, OnClickListener listener)
    {
        Button button = new Button(getContext());
        // Zero width with weight 1 splits the menu width equally between the buttons.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        button.setPadding(pad, pad, pad, pad);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public void setDelegate(Delegate del)
    {
        delegate = del;
    }

    /**
     * Only the eye-outline steps zoom. For LEFT_EYE and RIGHT_EYE, the target is the bounding
     * rectangle of that eye's points, expanded by a factor of 1.5 and animated over 500. The iris
     * steps and IDLE keep the current zoom.
     */
    void animateTransition(EStep step)
    {
        ModelData modelData = getModelData();
        RectF endingRect = null;

        switch(step)
        {
            case LEFT_EYE:
                endingRect = getFittedRectF(modelData.getEyePoints(true));
                break;

            case RIGHT_EYE:
                endingRect = getFittedRectF(modelData.getEyePoints(false));
                break;

            case IDLE:
            case LEFT_IRIS:
            case RIGHT_IRIS:
                break;
        }

        if(endingRect != null)
        {
            GeneralUtility.expandRectF(endingRect, 1.5f);
            mAnimator.zoomTo(endingRect, 500);
        }
    }

    /**
     * Unlike finishAdjustment, this neither saves the current step nor tells the delegate.
     */
    public void clearImage()
    {
        setVisibility(GONE);
        mModelView.setDrawable(null);
        mModelView.invalidate();
    }

    /**
     * The visibility check makes repeat calls do nothing. goToStep(IDLE) saves the last step's
     * edits before the drawable is dropped.
     */
    public void finishAdjustment()
    {
        if(getVisibility() == VISIBLE)
        {
            setVisibility(GONE);

            goToStep(EStep.IDLE);

            mModelView.setDrawable(null);

            if(delegate != null)
                delegate.onAdjustmentComplete(this);
        }
    }

    RectF getFittedRectF(Vector2D[] dots)
    {
        MFRect mfr = new MFRect(dots);
        RectF rectf = new RectF(mfr.x, mfr.y, mfr.right(), mfr.bottom());
        return rectf;
    }

    /**
     * Returns null if show() has never been called. goToStep and saveCurrentAdjustment use the
     * result without a null check, so show() must come first.
     */
    ModelData getModelData()
    {
        if(mModelDataRef == null)
            return null;

        ModelData modelData = mModelDataRef.get();
        if(modelData == null)
            throw new RuntimeException("Model data reference is lost.");

        return modelData;
    }

    /**
     * Moving to the step already current does nothing. Saving has to happen before the views are
     * cleared, because it reads the dot view's curve and the circle view's center and radius.
     */
    void goToStep(EStep nextStep)
    {
        if(mCurrentStep != nextStep)
        {
            saveCurrentAdjustment();

            mCircleView.setVisibility(INVISIBLE);
            mCircleView.allowTouch(false);
            mCircleView.clear();

            mDotView.clear();

            mCurrentStep = nextStep;

            ModelData md = getModelData();

            RectF eyeRectF = new RectF();

            switch(nextStep)
            {
                case LEFT_EYE:
                    setupTopLabel("asset://Layout/adjust_step1.png", getResources().getString(R.string.adjust_step1));
                    mDotView.addCurve(md.getEyePoints(true), true);
                    break;

                case LEFT_IRIS:
                    setupTopLabel("asset://Layout/adjust_step2.png", getResources().getString(R.string.adjust_step2));
                    md.getEyeBox(eyeRectF, 1.0f, true);
                    // The reference radius is half the larger side of the eye box. For example, an
                    // 80 by 50 box gives 40.
                    int refRadius = (int)Math.max(eyeRectF.width(), eyeRectF.height()) / 2;

                    mCircleView.setVisibility(VISIBLE);
                    mCircleView.allowTouch(true);
                    mCircleView.setCircle((int)md.getEyeRadius(true), md.getEyeCenter(true), refRadius);

                    break;

                case RIGHT_EYE:
                    setupTopLabel("asset://Layout/adjust_step3.png", getResources().getString(R.string.adjust_step3));
                    mDotView.addCurve(md.getEyePoints(false), true);
                    break;

                case RIGHT_IRIS:
                    setupTopLabel("asset://Layout/adjust_step4.png", getResources().getString(R.string.adjust_step4));
                    md.getEyeBox(eyeRectF, 1.0f, false);
                    refRadius = (int)Math.max(eyeRectF.width(), eyeRectF.height()) / 2;

                    mCircleView.setVisibility(VISIBLE);
                    mCircleView.allowTouch(true);
                    mCircleView.setCircle((int)md.getEyeRadius(false), md.getEyeCenter(false), refRadius);

                    break;

                case IDLE:
                default:
                    break;
            }

            mCircleView.invalidate();
            mDotView.invalidate();

            animateTransition(nextStep);
        }
    }

    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    class NextStepClickListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Same sequence as NextStep: cancel the touch, then either finish or advance one step.
            mDotView.performTouchCancel();

            if (mCurrentStep == EStep.RIGHT_IRIS)
                finishAdjustment();
            else
                goToStep(EStep.values()[mCurrentStep.ordinal() + 1]);
        }
    }

    class NewPhotoClickListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            mDotView.performTouchCancel();

            if(delegate != null)
                delegate.onNewPhotoSelected(AdjustView.this);
        }
    }

    class ContrastSeekBarListener implements LabelledSeekBar.OnSeekBarChangeListener
    {
        @Override public void onProgressChanged(LabelledSeekBar view, int value, boolean fromUser){ }

        @Override
        public void onStartTrackingTouch(LabelledSeekBar view, int value)
        {
            mDotView.performTouchCancel();
        }

        @Override
        public void onStopTrackingTouch(LabelledSeekBar view, int value)
        {
            // Without a delegate, the slider change is not applied anywhere.
            if(delegate != null)
            {
                float amount = view.getPercentProgress(value) + CONTRAST_OFFSET;
                delegate.onContrastChanged(AdjustView.this, amount);

                mModelView.invalidate();
            }
        }
    }

    class BrightnessSeekBarListener implements LabelledSeekBar.OnSeekBarChangeListener
    {
        @Override public void onProgressChanged(LabelledSeekBar view, int value, boolean fromUser) { }

        @Override
        public void onStartTrackingTouch(LabelledSeekBar view, int value)
        {
            mDotView.performTouchCancel();
        }

        @Override
        public void onStopTrackingTouch(LabelledSeekBar view, int value)
        {
            if(delegate != null)
            {
                // For example, a slider percent of 0.7 sends a brightness of 0.2.
                float amount = view.getPercentProgress(value) + BRIGHTNESS_OFFSET;
                delegate.onBrightnessChanged(AdjustView.this, amount);
                mModelView.invalidate();
            }
        }
    }

    /**
     * Replaces only the displayed bitmap. The step, model reference and content sizes stay as they
     * are.
     */
    public void adjust(ModelData modelData)
    {
        Bitmap bitmap = modelData.getBitmap();
        mModelView.setDrawable(new CropDrawable(bitmap));
        mModelView.invalidate();
    }

    public void show(ModelData modelData)
    {
        // The reference must be set before goToStep, which reads the model. If the current step is
        // already LEFT_EYE, goToStep returns at once and the curve is not reloaded.
        mModelDataRef = new WeakReference<ModelData>(modelData);

        Bitmap bitmap = modelData.getBitmap();

        mModelView.setDrawable(new CropDrawable(bitmap));

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The overlays are given the bitmap's pixel size as their content size.
        mDotView.setContentSize(width, height);
        mCircleView.setContentSize(width, height);

        if(modelData.isWorkingBitmapReady() == false)
        {
        }
        mBrightnessSlider.setProgressPercent(modelData.getBrightness() - BRIGHTNESS_OFFSET);
        mContrastSlider.setProgressPercent(modelData.getContrast() - CONTRAST_OFFSET);

        setVisibility(VISIBLE);
        mModelView.fitContents();

        goToStep(EStep.LEFT_EYE);
    }

    /**
     * In the eye-outline steps, each curve edit calls xAvgControls and reports the update as
     * consumed. In other steps it returns false.
     */
    @Override
    public boolean curveUpdated(DotView view, int index, Curve curve, Path path)
    {
        boolean consumed = false;

        switch (mCurrentStep)
        {
            case LEFT_EYE:
            case RIGHT_EYE:
                curve.xAvgControls();
                consumed = true;
                break;

            default:
                break;
        }

        return consumed;
    }

    public void setZoomRange(float min, float max)
    {
        mModelView.setMinZoom(min);
        mModelView.setMaxZoom(max);

        mDotView.setMinZoom(min);
        mDotView.setMaxZoom(max);

        mCircleView.setMinZoom(min);
        mCircleView.setMaxZoom(max);
    }

    private void setupCustomPaintsForDotView()
    {
        // Two dp converted to pixels. The highlight paints copy their base paint and change only
        // the color.
        float strokeWidth = DeviceInfo.dpToPixels(2);

        Paint stroke = new Paint();
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(getResources().getColor(R.color.text_white));
        stroke.setStrokeWidth(strokeWidth);

        Paint strokeHighlight = new Paint(stroke);
        strokeHighlight.setColor(getResources().getColor(R.color.highlight_gray));

        Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(getResources().getColor(R.color.background_white));
        fill.setStrokeWidth(0);

        Paint fillHighlight = new Paint(fill);
        fillHighlight.setColor(getResources().getColor(R.color.background_white));

        Paint highlight = new Paint();
        highlight.setAntiAlias(true);
        highlight.setStyle(Paint.Style.FILL_AND_STROKE);
        highlight.setColor(getResources().getColor(R.color.white_50));
        highlight.setStrokeWidth(0);

        Paint circles = new Paint();
        circles.setAntiAlias(true);
        circles.setStyle(Paint.Style.FILL);
        circles.setColor(getResources().getColor(R.color.background_white_faint));

        // The paints and nulls are passed in the order setCustomPaints takes them.
        mDotView.setCustomPaints(stroke, strokeHighlight, fill, fillHighlight, null, highlight, null, circles);
    }

    /**
     * If decoding fails, the previous image and text stay. An IOException is printed, and
     * OutOfMemoryError is reported to MemoryManager.
     */
    private void setupTopLabel(String assetPath, String textLabel)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapUtils.decode(assetPath, Bitmap.Config.RGB_565, false, MemoryManager.getPixelCountForLargeIcon());
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(OutOfMemoryError e)
        {
            MemoryManager.onOutOfMemoryDetected(true);
        }

        Log.d(TAG, "bitmap null? " + bitmap);

        if(bitmap != null)
        {
            // Keeps the bitmap's aspect ratio at the label's fixed width. For example, a width of
            // 60 and a 200 by 100 bitmap give a height of 30.
            mImageLabel.getLayoutParams().height = (int)((double)mImageLabel.getLayoutParams().width * bitmap.getHeight() / bitmap.getWidth());
            mImageLabel.setImageBitmap(bitmap);
            mTextLabel.setText(textLabel);
        }
    }

    /**
     * Writes the edits of the step being left into the model. Curve 0 is read because goToStep
     * clears the dot view and adds a single curve for each eye step.
     */
    void saveCurrentAdjustment()
    {
        ModelData modelData = getModelData();

        switch(mCurrentStep)
        {
            case LEFT_EYE:
                modelData.setEyePoints(Vector2D.toVector2Ds(mDotView.getPoints(0)), true);
                break;

            case RIGHT_EYE:
                modelData.setEyePoints(Vector2D.toVector2Ds(mDotView.getPoints(0)), false);
                break;

            case LEFT_IRIS:
                modelData.setIris(mCircleView.getCenter(0), mCircleView.getCurrentRadius(), true);
                break;

            case RIGHT_IRIS:
                modelData.setIris(mCircleView.getCenter(0), mCircleView.getCurrentRadius(), false);
                break;

            case IDLE:
            default:
                break;
        }
    }
}
