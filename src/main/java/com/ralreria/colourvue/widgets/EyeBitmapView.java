package com.ralreria.colourvue.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.utils.AssetUtils;
import com.ralreria.colourvue.utils.GeneralUtility;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.libs.widget.BitmapView;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This is the eye view but based on BitmapView. 
 * Supports transform of the image. And basic application of the model.
 */
public class EyeBitmapView extends BitmapView
{
    /**
     * Selects which eye setEyeBitmap writes to. BOTH writes the same bitmap to both eyes.
     */
    public enum Mode
    {
        BOTH,
        LEFT,
        RIGHT,
    }
    
    //@@ Saves the information of the eye the customer can pick.
    public static class EyeBitmapInfo
    {
        /**
         * Both constructors overwrite this with null.
         */
        public String bmpPath = "j"; // general path
        public int resId;
        public Bitmap bitmap;       // selected bitmap
        public boolean addOverlay;  // if overlay should be added with the bitmap

        public EyeBitmapInfo()
        {
            set(null, null, false);
        }   
        public EyeBitmapInfo(String path, Bitmap bmp, boolean overlay)
        {
            set(path, bmp, overlay);
        }

        public void set(String path, Bitmap bmp, boolean overlay)
        {
            this.bmpPath = path;
            this.bitmap = bmp;
            this.addOverlay = overlay;
        }

        /**
         * The path and resource setters each leave the other identifier unchanged.
         */
        public void set(int resId, Bitmap bmp, boolean overlay)
        {
            this.resId = resId;
            this.bitmap = bmp;
            this.addOverlay = overlay;
        }

        public void reset()
        {
            set(null, null, false);
        }
        
        /**
         * An eye counts as set only when it has a bitmap. Its path or resource id alone does not
         * count.
         */
        public boolean isSet()
        {
            return (bitmap != null);
        }

        /**
         * Compares paths case-insensitively, not bitmaps. Returns false when this eye is unset or
         * info is null.
         */
        public boolean isSame(EyeBitmapInfo info)
        {
            boolean same = false;

            if(info != null && this.isSet())
            {
                same = this.bmpPath != null && this.bmpPath.equalsIgnoreCase(info.bmpPath);
            }

            return same;
        }
    }
    
    static final String TAG = EyeBitmapView.class.getSimpleName();
    
    ModelData mModelData;
    
    EyeBitmapInfo mRightEye;
    EyeBitmapInfo mLeftEye;
    
    Paint mEyePaint;
    Paint mMaskPaint;
    Paint mBlurPaint;
    Paint mHighQualityPaint;
    
    boolean mShowBefore;
    Mode mCurMode;
    RectF mEyeRect;
    RectF mIrisRect;
    Path mEyePath;
    Rect mBitmapRect;
    
    Matrix inverse, matrix;
    
    public EyeBitmapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initEyeView();
    }
    
    @TargetApi(11)
    private void initEyeView()
    {
        if(DeviceInfo.getAPILevel() >= 11)
        {
            // Software layer, needed for the mask and blur drawing
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mLeftEye = new EyeBitmapInfo();
        mRightEye = new EyeBitmapInfo();

        mEyePaint = new Paint();
        mEyePaint.setAntiAlias(true);
        mEyePaint.setFilterBitmap(true);
        
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setFilterBitmap(true);
        // This paint is used to composite the mask layer. MULTIPLY gives alpha Sa × Da, so eye
        // pixels survive only where the blurred white path was drawn and are cleared everywhere
        // else.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        mBlurPaint = new Paint();
        mBlurPaint.setAntiAlias(true);
        mBlurPaint.setFilterBitmap(true);
        mBlurPaint.setColor(Color.WHITE);
        // A blur radius of 0.5 softens only the edge of the mask path.
        mBlurPaint.setMaskFilter(new BlurMaskFilter(0.5f, BlurMaskFilter.Blur.NORMAL));
        
        mHighQualityPaint = new Paint();
        mHighQualityPaint.setAntiAlias(true);
        mHighQualityPaint.setFilterBitmap(true);
        mHighQualityPaint.setDither(true);
        mHighQualityPaint.setColor(Color.WHITE);
        
        mShowBefore = false;
        mIrisRect = new RectF();
        mEyeRect = new RectF();
        mBitmapRect = new Rect();
        mEyePath = new Path();

        mCurMode = Mode.BOTH;
        matrix  = new Matrix();
        inverse = new Matrix();
    }
    
    //@@ Return a draw of the bitmap.
    public Bitmap getFinalBitmap()
    {
        // If Model is null
        if(mModelData == null)
        {
            return null;
        }
        
        // Get Bitmap final size based on model result.
        Bitmap finalBitmap = null;
        try
        {
            // The output matches the model bitmap's size. Running out of memory is reported with
            // forSave true, so no toast is shown, and the caller gets null.
            finalBitmap = BitmapUtils.createBitmap(mModelData.getBitmap().getWidth(), mModelData.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch(OutOfMemoryError ooms)
        {
            ooms.printStackTrace();
            MemoryManager.onOutOfMemoryDetected(true);
            return null;
        }
        
        if(finalBitmap == null)
        {
            return null;
        }
        
        // Destination covers the whole final bitmap.
        RectF viewRect = new RectF();
        viewRect.right = finalBitmap.getWidth();
        viewRect.bottom = finalBitmap.getHeight();
        
        // Draw Origin of the image.
        Bitmap modelBitmap = mModelData.getBitmap();
        mBitmapRect.set(0, 0, modelBitmap.getWidth(), modelBitmap.getHeight());
        Canvas canvas = new Canvas(finalBitmap);
        // The model is drawn 1:1, then the eyes at scale 1.0 in bitmap coordinates with no view
        // matrix, then the watermark last so it sits on top.
        canvas.drawBitmap(modelBitmap, mBitmapRect, viewRect, mHighQualityPaint);
        
        // Draw Left Eye
        drawEye(canvas, 1.0f, true /* isLeft  */);
        
        // Draw Right Eye
        drawEye(canvas, 1.0f, false /* isRight */);

        //Draw Watermark:
        drawWaterMark(canvas,finalBitmap);

        // Return bitmap to be stored.
        return finalBitmap;
    }

    public void drawWaterMark(Canvas canvas, Bitmap bitmap){
        // Decoded on every call. Drawn at (20, height - 80) with alpha 130 of 255, about 51%
        // opacity.
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.colorvue_lens) ;

        Paint alphaPaint = new Paint();
        alphaPaint.setAlpha(130);
        Rect rectWatermark = new Rect();
        RectF viewRect = new RectF();
        viewRect.right = 200;
        viewRect.bottom = bitmap.getHeight();
        rectWatermark.set(0, 0, 200, bitmap.getHeight());
        canvas.drawBitmap(watermarkBitmap, 20 , bitmap.getHeight()-80, alphaPaint);
    }

    //@@ Get All selected eyes.
    public ArrayList<EyeBitmapInfo> getSelectedEyes()
    {
        ArrayList<EyeBitmapInfo> selectedEyes = new ArrayList<EyeBitmapInfo>();
                
        if(mLeftEye.isSet())
        {
            selectedEyes.add(mLeftEye);
        }
        // The right eye is skipped when its path equals the left one, so BOTH mode yields a single
        // entry.
        if(mRightEye.isSet() && !mRightEye.isSame(mLeftEye))
        {
            selectedEyes.add(mRightEye);
        }
        
        return selectedEyes;
    }
    
    public void setModel(ModelData model)
    {
        mModelData = model;
        
        if(mModelData == null)
        {
            setBitmap(null);
        }
        else
        {
            setBitmap(mModelData.getBitmap());
        }
    }
    
    /**
     * Sets the current eye bitmap.
     * 
     * @param  bmpPath    the asset url of the bitmap
     * @param  addOverlay whether to add overlay after the transformation
     */
    public void setEyeBitmap(String bmpPath, boolean addOverlay)
    {
        Bitmap bmp = null;
        // An eye with no colour has no path: there is nothing to set.
        if (bmpPath == null) return;
        try {
            
            // Assets load as assets, files as files (each prefix stripped)
            int length = "asset://".length();
            if (bmpPath.startsWith("asset://"))
                bmp = AssetUtils.loadBitmapAsset(AppKeys.getContext(), bmpPath.substring(length));
            else
                bmp = BitmapFactory.decodeFile(bmpPath.replaceFirst("^file://", ""));

        }
        catch(OutOfMemoryError e)
        {
            System.gc();
            try {
                // The fallback decodes the full bmpPath with the small-icon scale hint.
                bmp = BitmapUtils.decode(bmpPath, Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForSmallIcon());
            }
            catch (IOException e1) {} 
            catch(OutOfMemoryError e1)
            {
                MemoryManager.onOutOfMemoryDetected(false);
            }                
        }
        
        // On failure both eyes keep their current images and nothing is redrawn.
        if(bmp != null)
        {
            switch (mCurMode)
            {
                case LEFT:
                    mLeftEye.set(bmpPath, bmp, addOverlay);
                    break;
                case RIGHT:
                    mRightEye.set(bmpPath, bmp, addOverlay);
                    break;
                default:
                {
                    // Copy data as reference. Might want this later.
                    mLeftEye.set(bmpPath, bmp, addOverlay);
                    mRightEye.set(bmpPath, bmp, addOverlay);
                }
            }
            
            // draw
            invalidate();
        }
    }

    /**
     * Sets the current eye bitmap.
     * 
     * @param resId       the resource id of the bitmap
     * @param addOverlay  whether to add overlay after the transformation
     */
    public void setEyeBitmap(int resId, boolean addOverlay)
    {
        Bitmap bmp = null;
        try
        {
            bmp = BitmapFactory.decodeResource(getResources(), resId);
        }
        catch(OutOfMemoryError e)
        {
            System.gc();
            try
            {
                // The retry repeats the same decode after a GC hint, with no size reduction.
                bmp = BitmapFactory.decodeResource(getResources(), resId);
            }
            catch(OutOfMemoryError e1)
            {
                MemoryManager.onOutOfMemoryDetected(false);
            }
        }

        if(bmp != null)
        {
            switch(mCurMode)
            {
                case LEFT:
                    mLeftEye.set(resId, bmp, addOverlay);
                    break;
                case RIGHT:
                    mRightEye.set(resId, bmp, addOverlay);
                    break;
                default:
                {
                    // Copy data as reference. Might want this later.
                    mLeftEye.set(resId, bmp, addOverlay);
                    mRightEye.set(resId, bmp, addOverlay);
                }
            }

            // draw
            invalidate();
        }
    }
    
    public EyeBitmapInfo getEye(boolean forLeft)
    {
        return forLeft ? mLeftEye : mRightEye;
    }

    public void setShowBefore(boolean before)
    {
        if(mModelData != null)
        {
            mShowBefore = before;
            
            // setBitmap runs with autoFitMethod 6 during the swap. Afterwards it is set to 4,
            // whatever its value was before.
            autoFitMethod = 6;
            if(mShowBefore)
            {
                setBitmap(mModelData.getOriginalBitmap());
            }
            else
            {
                setBitmap(mModelData.getBitmap());
            }
            autoFitMethod = 4;
        }
    }
    
    public boolean isShowingBefore()
    {
        return mShowBefore;
    }
    
    public void setMode(Mode newMode)
    {
        // The mode only affects later setEyeBitmap calls.
        mCurMode = newMode;
        invalidate();
    }

    public Mode getMode()
    {
        return mCurMode;
    }

    public void setEyeAlpha(int alpha)
    {
        // Only the eye bitmaps use mEyePaint, so the alpha (0..255) fades the eyes and not the
        // photo.
        mEyePaint.setAlpha(alpha);
        invalidate();
    }
    
    public int getEyeAlpha()
    {
        return mEyePaint.getAlpha();
    }
    
    /**
     * Removes (if present) an eye from the set current eyes. Used when pressing the edit button.
     * @param bmpPath The url of the desired eye to be removed
     * @return true if one of the eyes is the deleted one, false otherwise
     */
    public boolean removeEyeBitmap(String bmpPath)
    {
        boolean removed = false;
        
        // Both eyes are checked, so one path shared by both clears both.
        if(mLeftEye.isSet() && mLeftEye.bmpPath != null && mLeftEye.bmpPath.equalsIgnoreCase(bmpPath))
        {
            removed = true;
            mLeftEye.reset();
        }
        if(mRightEye.isSet() && mRightEye.bmpPath != null && mRightEye.bmpPath.equalsIgnoreCase(bmpPath))
        {
            removed = true;
            mRightEye.reset();
        }
        
        if(removed)
        {
            invalidate();
        }
        
        return removed;
    }
    
    /**
     * Resets the eyes.
     */
    public void resetEyeBitmaps()
    {
        mLeftEye.reset();
        mRightEye.reset();
        invalidate();
    }

    //$$ Draw the canvas on the screen, without the watermark.
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // The draw matrix is for a normal photograph, make sure that we are not showing before.
        if(!mShowBefore)
        {
            // Eye geometry is in bitmap coordinates, and this maps it into the view.
            canvas.concat(matrix);
            
            // Draw Left Draw
            drawEye(canvas, 1.0f, true /* isLeft  */);
            
            // Draw Right Eye
            drawEye(canvas, 1.0f, false /* isRight */);

            // This undoes the concat without save/restore. If the matrix could not be inverted,
            // inverse keeps its previous value.
            canvas.concat(inverse);
        }
    }
    
    @Override
    public void onMatrixChanged(Matrix newMatrix)
    {
        super.onMatrixChanged(newMatrix);
        
        matrix.set(newMatrix);
        matrix.invert(inverse);
    }
    
    /**
     * Draws the eyes in the given canvas.
     * @param canvas Canvas to write the observer representation.
     * @param scale The scaling to apply to the eye geometry.
     * @param isLeft Whether the left (true) or right (false) eye should be drawn.
     */
    private void drawEye(Canvas canvas, float scale, boolean isLeft)
    {
        // Requires mModelData whenever this eye is set.
        EyeBitmapInfo eye = isLeft ? mLeftEye : mRightEye;
        
        // Get Information of the eye, if the customer picked or not.
        if(eye.isSet())
        {
            // to make sure there is no corners hidden.
            mModelData.getEyeBox(mEyeRect, scale, isLeft);
            GeneralUtility.expandRectF(mEyeRect, 1.2f);
           
            // Iris path.
            mModelData.getEyePath(mEyePath, scale, isLeft);
            
            Vector2D eyeCenter = mModelData.getEyeCenter(isLeft);
            eyeCenter.scale(scale);
            // The iris rect is a square of side 2r around the centre. Centre (100, 80) with r 20
            // gives (80, 60)-(120, 100), and the eye bitmap is stretched into it.
            float eyeRadius = mModelData.getEyeRadius(isLeft) * scale;
            mIrisRect.left   = eyeCenter.x - eyeRadius;
            mIrisRect.right  = eyeCenter.x + eyeRadius;
            mIrisRect.top    = eyeCenter.y - eyeRadius;
            mIrisRect.bottom = eyeCenter.y + eyeRadius;
            
            // Draw a new eye image.
            mBitmapRect.set(0, 0, eye.bitmap.getWidth(), eye.bitmap.getHeight());

            // Start new drawing layer.
            int layerCount = canvas.saveLayer(mEyeRect, null, Canvas.ALL_SAVE_FLAG);
            
            // Draw eye
            canvas.drawBitmap(eye.bitmap, mBitmapRect, mIrisRect, mEyePaint);
            
            // Start mask layer
            int maskLayer = canvas.saveLayer(mEyeRect, mMaskPaint, Canvas.ALL_SAVE_FLAG);
            
            // Add masking.
            canvas.drawPath(mEyePath, mBlurPaint);
            
            // Bring Canvas to the normal state after mask was added.
            canvas.restoreToCount(maskLayer);
            
            // restore canvas. 
            canvas.restoreToCount(layerCount);
        }
    }

}
