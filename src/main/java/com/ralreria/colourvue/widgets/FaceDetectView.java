/*
 * Runs face detection on a photo and fills the eye and iris points of a weakly held ModelData.
 * detect() starts a background search for face boxes; one box goes straight to detectFacePoints,
 * while none or several are reported to the Delegate, which then calls useGuessedFace or
 * showFacePicker. detectFacePoints first writes offline default points, then, for a real box,
 * sends a cropped bitmap to MFServerFaceDetect, whose callback replaces the eye points. The picker
 * shows the boxes over the photo, and a tap chooses the box under the finger.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.vision.face.Face;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.data.MFServerFaceDetect;
import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.drawable.MultiRectDrawable;
import com.ralreria.libs.widget.BitmapView;
import com.ralreria.math.MFRect;
import com.ralreria.math.MatrixUtils;
import com.ralreria.math.NumberUtils;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FaceDetectorUtils;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

public class FaceDetectView extends RelativeLayout
        implements MFServerFaceDetect.Delegate {
    private final String TAG = "FaceDetectLayout";
    /**
     * Product of two DeviceInfo.dpToPixels(10) values, compared with squared distances in
     * touchMoved so no square root is needed; if that call gave 30, the tolerance is 900 and a
     * drift of (20, 20) squares to 800, which still counts as a tap.
     */
    private static final float JITTER_TOLERANCE = DeviceInfo.dpToPixels(10) * DeviceInfo.dpToPixels(10);
    /**
     * Static, so every instance shares it; init resets it to 10, and FaceDetectionTask passes it
     * to findFaceBoxes.
     */
    public static int mMaxNumFaces;
    SpotsDialog spotsDialog;
    private Bitmap mBitmap;
    private BitmapView mBitmapView;
    private WeakReference<ModelData> mModelDataRef;
    private boolean mHandleTouchUp;
    private Matrix mTempMatrix;
    private Matrix mInvMatrix;
    private Vector2D mPoint;
    private MFRect[] mFaceboxMFs;
    /**
     * Crop sent to the server, in full-bitmap pixels; it must stay unchanged until the server
     * callback, which clamps to its size and shifts points by its origin.
     */
    Rect mCropRect;
    private MFServerFaceDetect mFaceDetectTask;
    Delegate delegate;
    Bitmap bitmap;

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setDelegate(Delegate del) {
        delegate = del;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_face_detect, this);
        mMaxNumFaces = 10;
        mBitmap = null;
        mModelDataRef = null;
        mFaceboxMFs = null;
        mCropRect = new Rect();
        mFaceDetectTask = null;
        mHandleTouchUp = false;
        mTempMatrix = new Matrix();
        mInvMatrix = new Matrix();
        mPoint = new Vector2D();

        formatViews();

        mBitmapView = findViewById(R.id.vm_bv_facedetect_photo);
        mBitmapView.setOnTouchListener(new BitmapTouchListener());

        spotsDialog = new SpotsDialog(getContext(), "Detecting Eyes...Please wait");
        spotsDialog.setCancelable(false);

        setVisibility(GONE);
    }


    /**
     * If the server task reports that it was cancelled, the delegate is still told points are
     * ready, so the caller finishes with the offline defaults that detectFacePoints wrote before
     * starting the task.
     */
    public boolean cancel() {
        boolean ret = false;
        if (mFaceDetectTask != null) {
            ret = mFaceDetectTask.cancel(false);
            if (ret && delegate != null) delegate.onFacePointsDetected(this);
        }
        return ret;
    }

    public void detect(Bitmap bmp, ModelData modelData) {
        bitmap = bmp;
        mCropRect.setEmpty();
        mModelDataRef = new WeakReference<>(modelData);
        // The string argument is not read by doInBackground, which works on the bitmap field set
        // just above.
        new FaceDetectionTask().execute("");
    }


    private void detectFacePoints(Bitmap bmp, MFRect faceboxMF) {
        delegate.onFaceDetectionStarted(this);

        // Offline defaults are written first in both branches, so ModelData holds usable eye
        // points even if the server call later fails or is cancelled.
        if (faceboxMF == null) {
            detectFacePointsOffline(guessFaceBox(bmp));
        } else {
            detectFacePointsOffline(faceboxMF);
        }

        if (faceboxMF != null) {
            // Only one server request is live at a time; a new selection cancels the one before.
            if (mFaceDetectTask != null) mFaceDetectTask.cancel(false);

            mFaceDetectTask = new MFServerFaceDetect();
            mFaceDetectTask.setDelegate(this);

            float w = bmp.getWidth();
            float h = bmp.getHeight();

            faceboxMF.stretchBy(0.5f, 0.5f, 0.5f, 0.5f, w, h);
            // The crop rectangle comes from the stretched box, with the bitmap size passed to
            // stretchBy.
            faceboxMF.convertTo(mCropRect);

            int cropW = mCropRect.width();
            int cropH = mCropRect.height();
            if (cropW <= 0 || cropH <= 0) {
                throw new RuntimeException("MDFC - Bad bitmap size " + cropW + " x " + cropH + " | maxW = " + w + " maxH = " + h);
            }
            mFaceDetectTask.execute(Bitmap.createBitmap(bmp, mCropRect.left, mCropRect.top, cropW, cropH));
            return;
        }
        // Only reached with no box: the guessed centre box is all there is, so the delegate is
        // told at once.
        onFacePointsDetected(bmp, faceboxMF);
    }

    private void formatViews() {
        int h = DeviceInfo.getScreenHeight();
        double ppc = DeviceInfo.ppc();
        int itemH = (int) NumberUtils.clamp(h * 0.10, 1.0 * ppc, 0.5 * ppc);
        float textSize = itemH * 0.5f;

        TextView titleTV = findViewById(R.id.vm_tv_facedetect_title);

        ViewGroup.LayoutParams lp = titleTV.getLayoutParams();
        lp.height = itemH;
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private ModelData getModelData() {
        return (mModelDataRef != null) ? mModelDataRef.get() : null;
    }

    // Index of the face box containing the point whose centre is closest, or -1
    private int hitTest(Vector2D value) {
        int face = -1;
        if (mFaceboxMFs != null && mFaceboxMFs.length != 0) {
            float bestDSqr = Float.MAX_VALUE;
            for (int i = 0; i < mFaceboxMFs.length; i++) {
                MFRect r = mFaceboxMFs[i];
                if (r.contains(value)) {
                    float cx = r.centerx();
                    float cy = r.centery();
                    float dSqr = (value.x - cx) * (value.x - cx) + (value.y - cy) * (value.y - cy);
                    // Strict comparison, so when two containing boxes have centres at the same
                    // distance, the lower index wins.
                    if (dSqr < bestDSqr) {
                        bestDSqr = dSqr;
                        face = i;
                    }
                }
            }
        } else {
            face = -1;
        }
        return face;
    }

    private boolean touchMoved(float x, float y) {
        boolean moved = false;
        if (mPoint != null) {
            float dx = x - mPoint.x;
            float dy = y - mPoint.y;
            float dSqr = (dx * dx + dy * dy);
            if (dSqr > JITTER_TOLERANCE) {
                moved = true;
            }
        }
        return moved;
    }

    private MFRect guessFaceBox(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        MFRect r = new MFRect();
        r = new MFRect();
        // A box a third of each side, centred; for a 900 x 600 bitmap it is 300 x 200 at (300,
        // 200).
        r.width = w / 3;
        r.height = h / 3;
        r.x = (w - r.width) / 2.0f;
        r.y = (h - r.height) / 2.0f;
        return r;
    }

    public void detectFacePointsOffline(MFRect faceboxMF) {
        ModelData data = getModelData();
        data.setDefaultEye(faceboxMF, true);
        data.setDefaultIris(true);

        data.setDefaultEye(faceboxMF, false);
        data.setDefaultIris(false);
    }

    /**
     * A tap outside every box gives -1 and is ignored, so the picker stays up; the chosen box is
     * read before mBitmap and mFaceboxMFs are cleared.
     */
    public void onFaceSelected(int faceIndex) {
        if (faceIndex >= 0) {
            setVisibility(GONE);
            detectFacePoints(mBitmap, mFaceboxMFs[faceIndex]);
            mBitmap = null;
            mFaceboxMFs = null;
            mBitmapView.setDrawable(null);
        }
    }

    public void setZoomRange(float minZoom, float maxZoom) {
        mBitmapView.setMinZoom(minZoom);
        mBitmapView.setMaxZoom(maxZoom);
    }

    /** No face found: default points from the guessed centre box. */
    public void useGuessedFace() {
        detectFacePoints(bitmap, null);
    }

    /** Several faces found: the picker, whose tap goes to onFaceSelected. */
    public void showFacePicker() {
        showMultipleFaces(bitmap, mFaceboxMFs);
    }

    private void showMultipleFaces(Bitmap bmp, MFRect[] faceboxMFs) {
        mBitmap = bmp;
        mFaceboxMFs = faceboxMFs;
        mBitmapView.setDrawable(new LayerDrawable(new Drawable[]{
                new BitmapDrawable(getResources(), bmp),
                new MultiRectDrawable(faceboxMFs)
        }));
        mBitmapView.setContentSize(bmp.getWidth(), bmp.getHeight());
        setVisibility(VISIBLE);
    }


    @Override
    public void onFacePointsDetected(MFServerFaceDetect caller, int[] outputIntArray) {
        // A missing or short server reply still notifies the delegate, leaving the offline
        // defaults in place.
        if ((outputIntArray == null) || (outputIntArray.length < 32)) {
            if (delegate != null) delegate.onFacePointsDetected(this);
            return;
        }

        ModelData data = getModelData();
        if (data == null) {
            Log.e(TAG, "ModelData cannot be found...");
        } else {
            data.setEyePoints(Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(outputIntArray, 4, 8)), true);
            data.setEyePoints(Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(outputIntArray, 12, 8)), false);
            // The returned points are relative to the crop, so they are clamped to its size before
            // being shifted by its origin into full-bitmap coordinates; shifting first would clamp
            // against the wrong bounds.
            data.clampPoints(mCropRect.width(), mCropRect.height());
            data.setDefaultIris(true);
            data.setDefaultIris(false);
            data.shiftAllPoints(mCropRect.left, mCropRect.top);

            if (delegate != null) delegate.onFacePointsDetected(this);
        }
    }

    public void onFacePointsDetected(Bitmap bmp, MFRect faceboxMF) {
        ModelData data = getModelData();
        if (data == null) {
            Log.e(TAG, "ModelData cannot be found...");
        } else {
            if (delegate != null) delegate.onFacePointsDetected(this);
        }
    }

    private void drawFaceAnnotations(SparseArray<Face> faces, double scale) {
        if (delegate != null)
            delegate.onFacePointsDetected(this);
    }


    public void showProgress() {
        spotsDialog.show();
    }

    public void hideProgress() {
        spotsDialog.dismiss();
    }


    public interface Delegate {
        void onFaceDetectionStarted(FaceDetectView faceDetectView);

        void onFaceNotDetected(FaceDetectView del);

        void onMultiFaceDetected(FaceDetectView faceDetectView);

        void onFacePointsDetected(FaceDetectView del);
    }

    /**
     * Turns a touch on the picker into a tap: DOWN arms it, and a move past JITTER_TOLERANCE, a
     * second pointer or a cancel disarms it.
     */
    class BitmapTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();

            if (action == MotionEvent.ACTION_DOWN) {
                mHandleTouchUp = true;
                mPoint.set(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (mHandleTouchUp && touchMoved(x, y)) {
                    mHandleTouchUp = false;
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                mHandleTouchUp = false;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                mHandleTouchUp = false;
            } else if (action == MotionEvent.ACTION_UP && mHandleTouchUp) {
                mPoint.set(x, y);

                // The tap is in view pixels; inverting the BitmapView's inner transform maps it
                // back into bitmap pixels, the space the face boxes use.
                BitmapView bv = (BitmapView) v;
                bv.getInnerTransformMatrix(mTempMatrix);
                mTempMatrix.invert(mInvMatrix);
                MatrixUtils.mapPoint(mInvMatrix, mPoint);

                mHandleTouchUp = false;
                onFaceSelected(hitTest(mPoint));
            }

            // Returning false leaves the event unconsumed, so the BitmapView's own touch handling
            // still runs.
            return false;
        }
    }

    private final class FaceDetectionTask extends AsyncTask<String, Void, MFRect[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected MFRect[] doInBackground(String... strings) {
            // Runs off the UI thread; onPreExecute and onPostExecute run on the UI thread, which
            // is why the dialog and delegate calls sit there.
            MFRect[] faceboxMFs = FaceDetectorUtils.findFaceBoxes(bitmap, mMaxNumFaces);
            return faceboxMFs;
        }

        @Override
        protected void onPostExecute(MFRect[] faceboxMFs) {
            super.onPostExecute(faceboxMFs);

            hideProgress();

            // Only an array of length one skips the delegate; any other non-null result is kept in
            // mFaceboxMFs for showFacePicker.
            if (faceboxMFs == null) {
                delegate.onFaceNotDetected(FaceDetectView.this);
            } else if (faceboxMFs.length == 1) {
                detectFacePoints(bitmap, faceboxMFs[0]);
            } else {
                mFaceboxMFs = faceboxMFs;
                delegate.onMultiFaceDetected(FaceDetectView.this);
            }
        }
    }
}
