/*
 * Tracks 20 facial landmark points across camera preview frames and repairs them when tracking
 * drifts. Calibration detects a face, stores reference points, templates and geometry ratios, and
 * then restarts tracking. Optical flow runs on the caller's thread for each frame, moving
 * mPointsPrevious into mPointsNext, and verifyPoints checks the result and may pull points back
 * with native template matching. One worker thread runs calibration and error tasks, which compare
 * current and reference correlations into mFaceTrackScores. The other runs face detection, which
 * feeds the face rectangle used by full resets. Points are kept in camera preview coordinates and
 * mapped to display coordinates only for listeners and checks, so the preview and display sizes
 * must be set before frames arrive.
 */
package com.ralreria.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.ralreria.libs.facedetector.drawables.PointsDrawable;
import com.ralreria.libs.facedetector.nativelink.JNIWrapper;
import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.utils.AssertUtils;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Performs optical flow and face tracking on worker threads.
 */
public class MFLocalFaceTrack {
    static final String       TAG                         = MFLocalFaceTrack.class.getSimpleName();

    /**
     * Divides the native optical flow error into the score that verifyPoints only prints in its
     * debug text; for example an error of 2.5 gives 0.05.
     */
    public static final double OPTICAL_FLOW_SCORE_CONSTANT = 50.0;

    /**
     * Starting reset threshold handed to the full native reset. MIN lowers it when the frame
     * countdown runs out, while BAD_POINTS and MAX raise it for bad points and forced resets; MAX
     * is also the cap that repeated failed resets push it towards.
     */
    public static final double DEFAULT_FACE_RESET_THRESHOLD  = 0.045;
    public static final double BAD_POINTS_RESET_THRESHOLD = 0.08;
    public static final double MIN_FACE_RESET_THRESHOLD   = 0.04;
    public static final double MAX_FACE_RESET_THRESHOLD   = 0.1;

    /**
     * Expansion factor around the feature bounding box in getFaceCoords, so 1.5 grows a 100 pixel
     * wide box to 150 before clamping to the frame.
     */
    public static final float FACE_TRACK_FACE_SCALE = 1.5f;

    /**
     * Face template is stored at half the calibrated face rectangle size, and the same factor goes
     * to the full native reset.
     */
    public static final float TEMPLATE_FACE_SCALE = 0.5f;
    /**
     * Target size in pixels of the larger side of the expanded face box; getFaceTrackingScale
     * divides it by the box size to size the small correlation bitmaps.
     */
    public static final int   FACE_TRACK_FACE_SIZE = 50;

    /**
     * Expansion factors for eye and mouth boxes when computing deformable correlation regions.
     */
    public static final float FACE_TRACK_EYE_SCALE   = 2.0f;
    public static final float FACE_TRACK_MOUTH_SCALE = 1.5f;

    /**
     * Length of every points array: 20 points stored as interleaved x,y floats, so even indices
     * are x and odd indices are y.
     */
    public static final int NUMBER_OF_FACEPOINTS = 40;
    /**
     * Number of error task samples averaged into each reference correlation before scoring begins.
     */
    public static final int NUMBER_OF_CORRELATION = 5;
    /**
     * Feature offsets below are array indices into the interleaved array, not point numbers: left
     * eye 4..11, right eye 12..19, outer mouth 20..31 and inner mouth 32..39; indices 0..3 belong
     * to no feature box.
     */
    public static final int POINT_LEFT_EYE_START = 4;
    public static final int POINT_RIGHT_EYE_START = 12;
    public static final int POINT_EYE_LENGTH = 8;
    public static final int POINT_INNER_MOUTH_START = 32;
    public static final int POINT_INNER_MOUTH_LENGTH = 8;
    public static final int POINT_OUTER_MOUTH_START = 20;
    public static final int POINT_OUTER_MOUTH_LENGTH = 12;

    /**
     * Frames of optical flow before the countdown in verifyPoints first expires; it is restored on
     * every optical flow reset.
     */
    public static final int    DEFAULT_NUM_FRAMES_UNTIL_RESET = 50;

    /** Current camera orientation. */
    CameraUtils.CameraOrientation mCameraOrientation;

    /** Reference face points. */
    float[] mPointsReference;

    /** Previous face points, which have been reset. */
    float[] mPointsPrevious;
    /**
     * Guards mPointsPrevious, which verifyPoints writes after each frame and
     * getDeformableCorrelation copies on the error worker thread.
     */
    final Object mPointsPreviousLock;

    /** Current face points, which may not be reset. */
    float[] mPointsNext;

    /** The average Red Green Blue color of reference image. */
    int[] mAverageRGBReference;

    /** Current correlation. */
    double[] mFaceCorrelations;
    /**
     * Eye and mouth sample arrays share the face array's length; the first five error task runs
     * fill one slot each.
     */
    double[] mLeftEyeCorrelations;
    double[] mRightEyeCorrelations;
    double[] mMouthCorrelations;

    /** Reference correlation. */
    double mFaceCorrelationRef;
    /**
     * Averages of the first five samples, which act as the baseline for mFaceTrackScores and the
     * lower and upper bounds in resetPartiallyDCC.
     */
    double mLeftEyeCorrelationRef;
    double mRightEyeCorrelationRef;
    double mMouthCorrelationRef;

    /** Face coordinates at the time of calibration. */
    float[] mCameraFaceCoordsRef;
    /** Portion of face obtained from face detector. */
    float[] mCameraFaceCoordsNext;
    /**
     * Guards mCameraFaceCoordsNext, written by the face detection task or a camera callback and
     * read as a clone by getCameraFaceCoordinates.
     */
    final Object mCameraFaceCoordsNextLock;

    /** Reference geometry ratios of the facial features. */
    float mGeometryELRatio;
    /**
     * These ratios are set in updateReference from display-oriented reference points;
     * doGeometryMakeSense and doPerspectiveMakeSense divide current values by them, so they must
     * be measured in the same orientation as the checks.
     */
    float mGeometryERRatio;
    float mGeometryMRatio;
    float mGeometryELMRatio;
    float mGeometryERMRatio;
    float mGeometryEMRatio;

    /** Local copies of face track scores. */
    double[] mFaceTrackScores;
    /**
     * Guards mFaceTrackScores, written by the error task and copied by the optical flow path and
     * the debug output.
     */
    final Object mFaceTrackScoreLock;

    /** Bitmaps for optical flow. */
    Bitmap mGrayPrevious;
    /**
     * mGrayPrevious and mGrayNext swap after each optical flow frame, so the converter reuses the
     * older bitmap for the next frame.
     */
    Bitmap mGrayNext;

    /** Bitmaps for face track. */
    Bitmap mRGBReferenceSmall;
    /**
     * Current frame resized to exactly the mRGBReferenceSmall size, so correlations compare
     * regions of the same scale.
     */
    Bitmap mRGBNextSmall;
    /**
     * Reusable conversion targets: each is passed back into the converter so it can fill the
     * existing bitmap.
     */
    Bitmap mRGBMemOpt;
    Bitmap mRGBMemOpt2;

    /** Reference Bitmaps for reset. */
    Bitmap mGrayLeftEyeTemplate;
    /**
     * Cut from the calibration gray frame in updateReference only when a face rectangle existed at
     * that time; canResetFace needs all four.
     */
    Bitmap mGrayRightEyeTemplate;
    Bitmap mGrayMouthTemplate;
    Bitmap mGrayFaceTemplate;

    /** Reset option */
    public int partialReset = 0;

    /** Dimension of camera preview. */
    int mCameraPreviewWidth;
    /**
     * Both sizes stay -1 until their setters run, and setCameraFaceCoordinates(Camera.Face)
     * ignores faces while the preview size is not positive.
     */
    int mCameraPreviewHeight;

    /** Dimension of display preview. */
    int mDisplayWidth;
    int mDisplayHeight;

    /**
     * Paint reused to draw the reference crop in resetPartiallyDCC.
     */
    Paint tmpPaint = new Paint();

    /** Workers for computer vision. */
    WorkerThread mCalibrateAndErrorThread;
    /**
     * Calibration and error tasks share one worker, so an error task never runs at the same time
     * as calibration; face detection has its own.
     */
    WorkerThread mFaceTrackingThread;

    /** Debug delegate. */
    DebugDelegate mDebugDelegate;

    /** Miscellaneous. */
    boolean   mResetOpticalFlow;
    /**
     * Set by calibration: mResetOpticalFlow makes the next optical flow frame its own previous
     * frame, mResetFaceTrack restarts error sampling, and mForceFullReset asks verifyPoints for a
     * full reset.
     */
    boolean   mResetFaceTrack;
    boolean   mForceFullReset;
    /**
     * True from calibrate() until the calibration task finishes; optical flow and error tracking
     * are skipped meanwhile.
     */
    boolean   mIsCalibrating;
    OnCalibrateListener mOnCalibrateListener;
    OnPointsUpdateListener  mOnPointsUpdateListener;
    OnFrameResetListener    mOnFrameResetListener;

    /** Error tracking members. */
    private int mNumErrorTrack;
    /**
     * Counts of dropped calls, logged and cleared when the next call is accepted.
     */
    private int mNumErrorTrackSkips;
    private int mNumFaceTrackSkips;
    /**
     * Frames since the last optical flow reset or successful full reset; verifyPoints uses it to
     * run partial resets every fourth frame and full resets every second frame.
     */
    private long mNumFramesSinceReset;
    /**
     * Countdown of frames until the periodic full reset check; rescheduled in verifyPoints from
     * the measured frame rate.
     */
    private long mNumFramesUntilReset;
    /**
     * Consecutive frames judged as lost face; compared against twenty seconds' worth of frames to
     * request recalibration.
     */
    private long mNumFramesWithNoFace;
    /**
     * Consecutive full resets that left the points unchanged; raises the reset threshold and,
     * above 100, requests recalibration.
     */
    private long mNumFailedReset;
    private final Timer mOpticalFlowTimer;
    /**
     * Exponential moving average of optical flow frames per second, used to turn seconds into
     * frame counts.
     */
    private double      mOpticalFlowFPS;
    /**
     * Restarted each time an error task is posted, so error tracking runs at most once per 500 ms.
     */
    private final Timer   mErrorTimer;

    /**
     * Initializes the tracker. The worker threads are registered with the signals
     * of the given activity and started.
     *
     * @param signalActivity signal activity linked with tracker primarily for threading.
     * @see SignalActivity for threading capabilities.
     */
    public MFLocalFaceTrack(final SignalActivity signalActivity) {
        // The registration and start calls depend on the worker threads being created first; the
        // threads run before any task is posted.
        int i;

        // Initialize points reference as 0.
        mPointsReference = new float[NUMBER_OF_FACEPOINTS];
        for (i = 0; i < NUMBER_OF_FACEPOINTS; i++) {
            mPointsReference[i] = 0.0f;
        }
        // Cloned so the three point arrays are separate buffers; later code copies between them
        // with System.arraycopy and never reassigns the previous and next arrays.
        mPointsPrevious = mPointsReference.clone();
        mPointsNext     = mPointsReference.clone();

        // Initialize RGB average as 0.
        mAverageRGBReference = new int[3];
        for (i = 0; i < 3; i++) {
            mAverageRGBReference[i] = 0;
        }

        // Initialize current correlations.

        mFaceCorrelations = new double[NUMBER_OF_CORRELATION];
        for (i = 0; i < NUMBER_OF_CORRELATION; i++) {
            mFaceCorrelations[i] = 0.0;
        }

        // Each sample array is a separate clone so writes for one feature do not alter another.
        mLeftEyeCorrelations  = mFaceCorrelations.clone();
        mRightEyeCorrelations = mFaceCorrelations.clone();
        mMouthCorrelations    = mFaceCorrelations.clone();

        // Initialize reference correlations.
        mFaceCorrelationRef     = 0.0;
        mLeftEyeCorrelationRef  = 0.0;
        mRightEyeCorrelationRef = 0.0;
        mMouthCorrelationRef    = 0.0;

        // Initialize camera preview and display dimension.
        mCameraPreviewWidth  = -1;
        mCameraPreviewHeight = -1;
        mDisplayWidth  = -1;
        mDisplayHeight = -1;

        // Face track coordinates will be set by setCameraFaceCoordinates().
        mCameraFaceCoordsNext = null;

        // Initialize the face track scores.
        mFaceTrackScores    = new double[FaceTrackScore.SIZE];
        for (i = 0; i < FaceTrackScore.SIZE; i++) {
            mFaceTrackScores[i] = 0.0;
        }

        // Initialize locks.
        mPointsPreviousLock     = new Object();
        mCameraFaceCoordsNextLock = new Object();
        mFaceTrackScoreLock     = new Object();

        // Initialize worker threads.
        mCalibrateAndErrorThread = new WorkerThread();
        mFaceTrackingThread      = new WorkerThread();

        // Register to signal activity.
        signalActivity.getSignals().registerAll(mCalibrateAndErrorThread);
        signalActivity.getSignals().registerAll(mFaceTrackingThread);

        // Start our worker threads.
        mCalibrateAndErrorThread.start();
        mFaceTrackingThread.start();

        // Calibrate set this to true when calibrating.
        mIsCalibrating = false;

        // Optical flow just started so let's reset.
        mResetOpticalFlow = true;

        // Face track needs to reset.
        mResetFaceTrack = true;

        // Default to no rotation and no flipping.
        mCameraOrientation = CameraUtils.CameraOrientation.ROTATE0_NOFLIP;

        // Initialize error tracking members.
        mNumErrorTrack = 0;
        mNumErrorTrackSkips = 0;
        mNumFaceTrackSkips  = 0;
        mNumFramesSinceReset = 0;
        mNumFramesUntilReset = DEFAULT_NUM_FRAMES_UNTIL_RESET;
        mNumFramesWithNoFace = 0;

        mNumFailedReset = 0;
        mOpticalFlowTimer = new Timer();
        mOpticalFlowFPS = 0.0;

        mErrorTimer = new Timer();

    }

    /** Set the camera orientation of incoming frames.  Default is no rotation and no flipping.
     *  @param orientation It assumes all frames are in the same orientation
     */
    public void setCameraOrientation(CameraUtils.CameraOrientation orientation) {
        mCameraOrientation = orientation;
    }

    /**
     * Set the OnCalibrateListener to be told when tracker calibration state changes.
     *
     * @param listener calibration event listener
     */
    public void setOnCalibrateListener(OnCalibrateListener listener) {
        mOnCalibrateListener = listener;
    }

    /**
     * Set the OnPointsUpdateListener to process points after optical flow updates.
     *
     * @param listener points update listener
     */
    public void setOnPointsUpdateListener(OnPointsUpdateListener listener) {
        mOnPointsUpdateListener = listener;
    }

    public void setOnFrameResetListener(OnFrameResetListener listener) {
        mOnFrameResetListener = listener;
    }

    public void setDebugDelegate(DebugDelegate delegate) {
        mDebugDelegate = delegate;
    }

    /**
     * Force a full reset the next time optical flow updates.
     */
    public void forceFullReset() {
        mForceFullReset = true;
    }

    /**
     * Determine if face tracking rectangles have been set.
     * @return true if both reference and current rectangles are set and available
     */
    public boolean isFaceTrackingCoordsAvailable() {
        // Both rectangles are needed: the reference from calibration and the latest detected one,
        // read as a clone under its lock.
        return mCameraFaceCoordsRef != null && getCameraFaceCoordinates() != null;
    }

    /**
     * Determine if the face can be reset, i.e. all reference templates and the face
     * tracking rectangles are available.
     */
    public boolean canResetFace() {
        // Full and partial resets in verifyPoints need every template and both rectangles, so this
        // guards those native calls.
        return mGrayFaceTemplate != null
                && mGrayLeftEyeTemplate != null && mGrayRightEyeTemplate != null
                && mGrayMouthTemplate != null && isFaceTrackingCoordsAvailable();
    }

    /**
     * Calibrate the tracker with a new frame.
     *
     * @param data      Camera preview data
     * @param width     Width of frame
     * @param height    Height of frame
     */
    public boolean calibrate(byte[] data, int width, int height) {
        // A second calibration is refused until the running task clears mIsCalibrating; the caller
        // sees false.
        if (mIsCalibrating) {
            Log.d(TAG, "Already calibrating");
            return false;
        }
        // Calibrate will set this to false when calibration finished.
        mIsCalibrating = true;
        // Pending error tasks are dropped so calibration runs next on the shared worker.
        mCalibrateAndErrorThread.clear();
        mCalibrateAndErrorThread.post(new CalibrateTask(data, width, height));
        return true;
    }

    /**
     * Find a face on the face tracking thread.
     *
     * @param data      Camera preview data
     * @param width     Width of frame
     * @param height    Height of frame
     */
    public void findFace(byte[] data, int width, int height) {
        // Frames are dropped rather than queued while detection is busy, so detection always works
        // on a recent frame.
        if (mFaceTrackingThread.isIdle()) {
            if (mNumFaceTrackSkips > 0) {
                Log.d(TAG, "We skipped " + mNumFaceTrackSkips + " face tracking calls");
                mNumFaceTrackSkips = 0;
            }
            mFaceTrackingThread.post(new FaceDetectTask(data, width, height));
        } else {
            ++mNumFaceTrackSkips;
            Log.d(TAG, "Skipping find face");
        }
    }

    /**
     * Find the errors with the current tracker points.
     *
     * @param data      Camera preview data
     * @param width     Width of frame
     * @param height    Height of frame
     */
    public void findError(byte[] data, int width, int height) {
        // Error tracking needs mRGBReferenceSmall from a successful calibration, because
        // ErrorTrackTask resizes frames to its size.
        if (mIsCalibrating) {
            // Can't find errors while calibrating.
            ++mNumErrorTrackSkips;
            Log.d(TAG, "Calibrating... skipping error tracking");
        } else if (mRGBReferenceSmall == null) {
            ++mNumErrorTrackSkips;
            Log.d(TAG, "Reference image not ready.  Must calibrate first.");
        } else if (mCalibrateAndErrorThread.isIdle()) {
            if (mNumErrorTrackSkips > 0) {
                Log.d(TAG, "We skipped " + mNumErrorTrackSkips + " error tracking calls");
                mNumErrorTrackSkips = 0;
            }
            // Limit error tracking to every 500ms.
            if (mErrorTimer.wentBy() >= 500) {
                mErrorTimer.start();
                mCalibrateAndErrorThread.post(new ErrorTrackTask(data, width, height));
            }
        } else {
            ++mNumErrorTrackSkips;
        }
    }

    /**
     * Find points with optical flow.
     *
     * @param data      Camera preview data
     * @param width     Width of frame
     * @param height    Height of frame
     */
    public void findNextPointsWithOpticalFlow(byte[] data, int width, int height) {
        // Runs on the caller's thread; each call is one frame that advances the tracked points and
        // then verifies them.
        if (mIsCalibrating) {
            Log.d(TAG, "Calibrating... skipping optical flow");
            return;
        }
        Timer timer = new Timer();

        // After calibration the first frame becomes its own previous frame, so optical flow starts
        // from zero motion, and all reset counters return to their start values.
        if (mResetOpticalFlow) {
            mGrayPrevious = CameraUtils.convertCameraPreviewToBitmap(
                    mGrayPrevious, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, true);
            mNumFramesSinceReset = 0;
            mNumFramesUntilReset = DEFAULT_NUM_FRAMES_UNTIL_RESET;
            mNumFramesWithNoFace = 0;
            mNumFailedReset      = 0;
            mResetOpticalFlow = false;
        }

        mGrayNext = CameraUtils.convertCameraPreviewToBitmap(
                mGrayNext, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, true);
        timer.printTime("findNextPointsWithOpticalFlow convert gray");

        timer.start();
        // Native optical flow reads both gray frames and the reference and previous points and
        // returns an error value; the moved points are read afterwards from mPointsNext.
        float error = JNIWrapper.jniOpticalFlow(mGrayPrevious, mGrayNext, mPointsReference, mPointsPrevious, mPointsNext);
        Log.d(TAG, "Optical flow success? " + error);
        timer.printTime("findNextPointsWithOpticalFlow jniOpticalFlow");

        timer.start();
        final double score = error / OPTICAL_FLOW_SCORE_CONSTANT;
        double[] scores = null;
        synchronized (mFaceTrackScoreLock) {
            // Scores are copied under the lock so the error worker can update them while
            // verification runs.
            scores = mFaceTrackScores.clone();
        }
        ++mNumFramesSinceReset;
        --mNumFramesUntilReset;

        // Smoothing with weight 0.05: at 20 FPS average and a new reading of 30, the average
        // becomes 20.5.
        mOpticalFlowFPS = 0.95 * mOpticalFlowFPS + 0.05 * mOpticalFlowTimer.fps();
        mOpticalFlowTimer.start();

        // mPointsNext is verified and may be changed in place by reset calls before it is copied
        // into mPointsPrevious.
        verifyPoints(mPointsNext, score, scores, mGrayNext, data, width, height);

        Log.d(TAG, "Face Tracking FPS " + mOpticalFlowFPS);

        timer.printTime("findNextPointsWithOpticalFlow verify");

        timer.start();
        // Swap gray.
        final Bitmap tempBitmap = mGrayPrevious;
        mGrayPrevious = mGrayNext;
        mGrayNext   = tempBitmap;
    }

    /**
     * Builds the deformable correlation between the reference and current small RGB bitmaps for
     * one feature. The feature's expanded box is taken from the reference points and from a locked
     * copy of mPointsPrevious, in full preview coordinates, then scaled by getFaceTrackingScale to
     * match the small bitmaps. For example a box left of 100 with scale 0.2 becomes 20. Any type
     * other than the four FaceTrackScore feature values leaves the boxes unset.
     */
    private double getDeformableCorrelation(int type) {
        float[] coordsRef  = null;
        float[] coordsNext = null;
        final float[] pointsPrevious;
        // Copied under the lock because verifyPoints writes mPointsPrevious on the optical flow
        // thread.
        synchronized (mPointsPreviousLock) {
            pointsPrevious = mPointsPrevious.clone();
        }

        switch (type) {
            case FaceTrackScore.FACE:
                coordsRef = getFaceCoords(
                        mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                coordsNext = getFaceCoords(
                        pointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;
            case FaceTrackScore.LEFT_EYE:
                coordsRef = getLeftEyeCoords(
                        mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                coordsNext = getLeftEyeCoords(
                        pointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;
            case FaceTrackScore.RIGHT_EYE:
                coordsRef = getRightEyeCoords(
                        mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                coordsNext = getRightEyeCoords(
                        pointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;
            case FaceTrackScore.MOUTH:
                coordsRef = getMouthCoords(
                        mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                coordsNext = getMouthCoords(
                        pointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;
            default:
                Log.w(TAG, "Unsupported operation...");
                break;
        }

        double scale = getFaceTrackingScale();

        int[] coordsRefSmall  = new int[4];
        int[] coordsNextSmall = new int[4];

        for (int i = 0; i < 4; i++) {
            coordsRefSmall[i] = (int) (coordsRef[i] * scale);
            coordsNextSmall[i] = (int) (coordsNext[i] * scale);
        }

        return JNIWrapper.jniGetDeformableCorrelation(
                mRGBReferenceSmall, mRGBNextSmall, coordsRefSmall, coordsNextSmall);
    }

    /** Map points between current display and camera references. */
    public float[] mapFacePoints(float[] facePoints, float[] outputPoints, boolean cameraToDisplay) {
        // Callers may pass null to get a new array, or the input array itself for in-place
        // mapping.
        if (outputPoints == null) {
            outputPoints = facePoints.clone();
        }

        final boolean inPlace = facePoints == outputPoints;
        // For in-place mapping the input is kept and a clone is written, so CameraUtils never
        // reads a value it has already overwritten; the result is copied back afterwards.
        if (inPlace) {
            outputPoints = facePoints.clone();
        }

        // Camera to display uses half the camera preview size and the reverse uses half the
        // display size, so the matching size must be set first.
        if (cameraToDisplay) {
            CameraUtils.mapFacePoints(facePoints, outputPoints, mCameraOrientation,
                    mCameraPreviewWidth / 2.0f, mCameraPreviewHeight / 2.0f, true);
        } else {
            CameraUtils.mapFacePoints(facePoints, outputPoints, mCameraOrientation,
                    mDisplayWidth / 2.0f, mDisplayHeight / 2.0f, false);
        }

        if (inPlace) {
            System.arraycopy(outputPoints, 0, facePoints, 0, outputPoints.length);
        }

        return outputPoints;
    }

    /** Map face rects between current display and camera references. */
    public float[] mapFaceCoordinates(float[] faceCoords, float[] outputCoords, boolean cameraToDisplay) {
        // Same null and in-place handling as mapFacePoints, for 4-float left, top, right, bottom
        // rectangles.
        if (outputCoords == null) {
            outputCoords = faceCoords.clone();
        }

        final boolean inPlace = faceCoords == outputCoords;
        if (inPlace) {
            outputCoords = faceCoords.clone();
        }

        if (cameraToDisplay) {
            CameraUtils.mapFaceCoordinates(faceCoords, outputCoords, mCameraOrientation,
                    mCameraPreviewWidth / 2.0f, mCameraPreviewHeight / 2.0f, true);
        } else {
            CameraUtils.mapFaceCoordinates(faceCoords, outputCoords, mCameraOrientation,
                    mDisplayWidth / 2.0f, mDisplayHeight / 2.0f, false);
        }

        if (inPlace) {
            System.arraycopy(outputCoords, 0, faceCoords, 0, outputCoords.length);
        }

        return outputCoords;
    }

    /** Perform custom checks to verify if points make sense. */
    private boolean doPointsMakeSense(float[] pointsRaw) {
        // Transform points to display orientation.
        float[] points = pointsRaw.clone();
        CameraUtils.mapFacePoints(pointsRaw, points, mCameraOrientation,
                mCameraPreviewWidth / 2.0f, mCameraPreviewHeight / 2.0f, true);
        final boolean eyesLeftOnLeft = points[POINT_LEFT_EYE_START + 4] >
                                       points[POINT_LEFT_EYE_START + 0];
        final boolean eyesRightOnRight = points[POINT_LEFT_EYE_START + 7] >
                                         points[POINT_LEFT_EYE_START + 3];
        final boolean rightEyeRight = points[POINT_RIGHT_EYE_START + 4] >
                                      points[POINT_RIGHT_EYE_START + 0];
        final boolean rightEyeLeft = points[POINT_RIGHT_EYE_START + 7] >
                                     points[POINT_RIGHT_EYE_START + 3];
        final boolean mouthLeft = points[POINT_OUTER_MOUTH_START + 8] >
                                  points[POINT_OUTER_MOUTH_START + 0];
        final boolean mouthRight = points[POINT_OUTER_MOUTH_START + 11] >
                                   points[POINT_OUTER_MOUTH_START + 3];
        final boolean mouthTop = points[POINT_OUTER_MOUTH_START + 11] >
                                 points[POINT_OUTER_MOUTH_START + 5];
        final boolean mouthBottom = points[POINT_OUTER_MOUTH_START + 11] >
                                    points[POINT_OUTER_MOUTH_START + 7];
        final boolean mouthXWithin = points[POINT_RIGHT_EYE_START + 4] >
                                     points[POINT_LEFT_EYE_START + 0];

        final boolean geometryCheck   = doGeometryMakeSense(points);
        final boolean perspectiveCheck = doPerspectiveMakeSense(points);

        boolean boundingCheck = true;
        // Compares the box of the first two points with the calibrated face rectangle, whose two
        // corners are read as two points. For a 200x200 reference, a current box under 8000 square
        // pixels fails, for example 80x80.
        if (mCameraFaceCoordsRef != null) {
            RectF both   = getBoundRectF(points, 0, 4);
            RectF bothtt = getBoundRectF(mCameraFaceCoordsRef, 0, 4);
            if (both.width() * both.height() < 0.2f * (bothtt.width() * bothtt.height())) {
                boundingCheck = false;
            }
        }

        return (eyesLeftOnLeft && eyesRightOnRight && rightEyeRight && rightEyeLeft &&
                mouthLeft && mouthRight && mouthTop && mouthBottom && mouthXWithin &&
                geometryCheck && perspectiveCheck && boundingCheck);
    }

    /** Perform custom checks of relative sizes of facial features. */
    private boolean doGeometryMakeSense(float[] points) {
        RectF el = getLeftEyeBox(points);
        RectF er = getRightEyeBox(points);
        RectF mb = getMouthBox(points);

        boolean result = true;
        if (points != null) {
            float elcheck = el.width() / el.height() / mGeometryELRatio;
            float ercheck = er.width() / er.height() / mGeometryERRatio;
            float mcheck  = mb.width() / mb.height() / mGeometryMRatio;
            if (elcheck > 2.0f || elcheck < 0.5f) result = false;
            if (ercheck > 2.0f || ercheck < 0.5f) result = false;
            if (mcheck  > 2.0f || mcheck  < 0.5f) result = false;
            if (!result) Log.d(TAG, "Geometry ratio is wrong!");
        }
        if (result) {
            float elcheck = mb.width() * mb.height() / (el.width() * el.height()) / mGeometryELMRatio;
            float ercheck = mb.width() * mb.height() / (er.width() * er.height()) / mGeometryERMRatio;
            if (elcheck > 3.0f || elcheck < (1.0f / 3.0f) ) result = false;
            if (ercheck > 3.0f || ercheck < (1.0f / 3.0f) ) result = false;
            if (!result) Log.d(TAG, "Geometry ratio is wrong!");
        }
        if (result) {     // Mouth is between two eyes.
            float rx = (mb.centerX() - el.centerX()) / (er.centerX() - el.centerX());
            if (!(rx >= 0.1f && rx <= 0.9f)) {
                Log.d(TAG, "Mouth position is wrong!");
                result = false;
            }
        }
        return result;
    }

    /** Perform check on perspective. */
    private boolean doPerspectiveMakeSense(float[] points) {
        RectF el = getLeftEyeBox(points);
        RectF er = getRightEyeBox(points);
        RectF mb = getMouthBox(points);

        boolean result = true;
        float emr = (er.centerX() - el.centerX()) / ( mb.centerY() - (el.centerY() + er.centerY()) / 2.0f);
        if (points != null) {
            if (emr < mGeometryEMRatio * 0.5) {     // Side to side.
                result = false;
                Log.d(TAG, "Bad perspective (side-to-side)");
            } else if (emr > mGeometryEMRatio * 2.0f) {
                result = false;
                Log.d(TAG, "Bad perspective (top-to-bottom)");
            }
        }
        if (result) {
            // Left and right eye width and height ratios must stay within 0.67..1.5, unless emr is
            // below the reference ratio, in which case unequal eyes are accepted.
            float ewr = el.width() / er.width();
            float ehr = el.height() / er.height();
            if (!( (ewr <= 1.5 && ewr >= 0.67 && ehr <= 1.5 && ehr >= 0.67)
                         || emr < mGeometryEMRatio) ) {
                Log.d(TAG, "Bad eye sizes");
                result = false;
            }
        }

        return result;
    }

    /** Get the face tracking scale. */
    private double getFaceTrackingScale() {
        float[] coords = getFaceCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
        return FACE_TRACK_FACE_SIZE / Math.max(coords[2] - coords[0], coords[3] - coords[1]);
    }

    /** Set the face coordinates from android.hardware.Camera API. */
    public void setCameraFaceCoordinates(Camera.Face face) {
        // Camera.Face rectangles span -1000..1000 on each axis, so this maps them onto preview
        // pixels; a left of -500 with a 640 wide preview gives 500 / 2000 * 640 = 160.
        float[] coords = null;
        if (face != null && face.rect != null
                && getCameraPreviewWidth() > 0 && getCameraPreviewHeight() > 0) {
            coords = new float[4];
            coords[0] = (face.rect.left   + 1000.0f) / 2000.0f * getCameraPreviewWidth();
            coords[1] = (face.rect.top    + 1000.0f) / 2000.0f * getCameraPreviewHeight();
            coords[2] = (face.rect.right  + 1000.0f) / 2000.0f * getCameraPreviewWidth();
            coords[3] = (face.rect.bottom + 1000.0f) / 2000.0f * getCameraPreviewHeight();
        }
        setCameraFaceCoordinates(coords);
    }

    /** Set the coordinates so that we track this part of the face. */
    public void setCameraFaceCoordinates(float[] coords) {
        // Rectangles with any side outside the preview or zero width or height clear the tracked
        // rectangle instead of storing it.
        synchronized (mCameraFaceCoordsNextLock) {
            // Coordinates outside the camera preview or with empty size are dropped.
            final float w = getCameraPreviewWidth();
            final float h = getCameraPreviewHeight();
            if (coords == null
                    || coords[0] < 0 || coords[0] > w || coords[1] < 0 || coords[1] > h
                    || coords[2] < 0 || coords[2] > w || coords[3] < 0 || coords[3] > h
                    || coords[2] - coords[0] == 0 || coords[3] - coords[1] == 0) {
                mCameraFaceCoordsNext = null;
            } else {
                mCameraFaceCoordsNext = coords.clone();
            }
        }
        // The debug delegate gets the unfiltered rectangle mapped to display coordinates, or null.
        if (mDebugDelegate != null) {
            float[] coordsDisp = coords;
            if (coords != null) {
                coordsDisp = mapFaceCoordinates(coords, null, true);
            }
            mDebugDelegate.onCameraFaceCoordsUpdated(this, coordsDisp);
        }
    }

    /** Get the face coordinate rectangle that is tracked currently. */
    public float[] getCameraFaceCoordinates() {
        // Returns a clone, so callers can keep or change it without touching the shared rectangle.
        float[] coords = null;
        synchronized (mCameraFaceCoordsNextLock) {
            if (mCameraFaceCoordsNext != null) {
                coords = mCameraFaceCoordsNext.clone();
            }
        }
        return coords;
    }

    /** Update reference points and images. */
    private void updateReference(
            Bitmap rgbBitmapSmall,
            Bitmap grayBitmapSmall,
            int[] faceCoordinates,
            Bitmap rgbBitmapDisplay) {
        // Stores the reference state from a calibration frame. The detector's points come in
        // display orientation and are mapped back to camera coordinates, then copied into the
        // previous and next arrays so tracking starts at the reference. The small RGB reference,
        // its average colour, the geometry ratios and, when a face rectangle exists, the gray eye,
        // mouth and face templates are all derived from these points.
        int N = faceCoordinates.length;
        for (int i = 0; i < N; i++) {
            mPointsReference[i] = faceCoordinates[i];
        }
        // Display to camera mapping: the points were detected on the display-oriented bitmap.
        mPointsReference = mapFacePoints(mPointsReference, mPointsReference, false);
        System.arraycopy(mPointsReference, 0, mPointsPrevious, 0, mPointsReference.length);
        System.arraycopy(mPointsReference, 0, mPointsNext,     0, mPointsReference.length);

        // Must follow the reference point update, because the scale is derived from
        // mPointsReference.
        double scale = getFaceTrackingScale();

        int width  = (int) (rgbBitmapSmall.getWidth() * scale);
        int height = (int) (rgbBitmapSmall.getHeight() * scale);
        mRGBReferenceSmall = BitmapUtils.resize(rgbBitmapSmall, width, height, Bitmap.Config.ARGB_8888);
        JNIWrapper.jniGetRGBAverage(mRGBReferenceSmall, mAverageRGBReference);

        // Geometry ratios use display-oriented points, matching the orientation doPointsMakeSense
        // checks in.
        float[] pointsTemp = mapFacePoints(mPointsReference, null, true);
        RectF el = getLeftEyeBox(pointsTemp);
        RectF er = getRightEyeBox(pointsTemp);
        RectF mb = getMouthBox(pointsTemp);
        mGeometryELRatio   = el.width() / el.height();
        mGeometryERRatio   = er.width() / er.height();
        mGeometryMRatio    = mb.width() / mb.height();
        mGeometryELMRatio  = mb.width() * mb.height() / (el.width() * el.height());
        mGeometryERMRatio  = mb.width() * mb.height() / (er.width() * er.height());
        mGeometryEMRatio   = (er.centerX() - el.centerX()) / (mb.centerY() - (el.centerY() + er.centerY())/2.0f);

        // The reference rectangle is the latest detected face at calibration time; without one,
        // the templates are not rebuilt and canResetFace stays false unless earlier templates
        // exist.
        mCameraFaceCoordsRef = getCameraFaceCoordinates();
        if (mCameraFaceCoordsRef != null) {
            // Create bitmap and canvas with room for individual features of the face.
            Paint paint = new Paint();
            paint.setColor(0xFFFFFFFF);
            // Templates use camera coordinates, because grayBitmapSmall is unrotated; drawing at
            // minus the box corner copies that box into the bitmap's origin.
            el = getLeftEyeBox(mPointsReference);
            er = getRightEyeBox(mPointsReference);
            mb = getMouthBox(mPointsReference);
            // Save gray left eye bitmap.
            mGrayLeftEyeTemplate  = BitmapUtils.createBitmap(
                    (int) el.width(), (int) el.height(), Bitmap.Config.ALPHA_8);
            new Canvas(mGrayLeftEyeTemplate).drawBitmap(grayBitmapSmall, -el.left, -el.top, paint);
            // Save gray right eye bitmap.
            mGrayRightEyeTemplate = BitmapUtils.createBitmap(
                    (int) er.width(), (int) er.height(), Bitmap.Config.ALPHA_8);
            new Canvas(mGrayRightEyeTemplate).drawBitmap(grayBitmapSmall, -er.left, -er.top, paint);
            // Save gray mouth bitmap.
            mGrayMouthTemplate = BitmapUtils.createBitmap(
                    (int) mb.width(), (int) mb.height(), Bitmap.Config.ALPHA_8);
            new Canvas(mGrayMouthTemplate).drawBitmap(grayBitmapSmall, -mb.left, -mb.top, paint);
            // Save the half-sized gray face bitmap.
            Rect  src = new Rect(
                    (int) mCameraFaceCoordsRef[0], (int) mCameraFaceCoordsRef[1],
                    (int) mCameraFaceCoordsRef[2], (int) mCameraFaceCoordsRef[3]);
            RectF dst = new RectF(0, 0,
                    (int) ((mCameraFaceCoordsRef[2] - mCameraFaceCoordsRef[0]) * TEMPLATE_FACE_SCALE),
                    (int) ((mCameraFaceCoordsRef[3] - mCameraFaceCoordsRef[1]) * TEMPLATE_FACE_SCALE));
            mGrayFaceTemplate = BitmapUtils.createBitmap((int) dst.width(), (int) dst.height(), Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(mGrayFaceTemplate);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(grayBitmapSmall, src, dst, paint);
        }

        if (mDebugDelegate != null) {
            mDebugDelegate.onReferenceUpdated(this, rgbBitmapDisplay, pointsTemp);
        }
    }

    /** Verify points and check if they are bad. */
    private void verifyPoints(
            float[] newPoints, double opticalFlowScore, double[] faceTrackScores,
            Bitmap grayBitmap, byte[] rawData, int rawDataWidth, int rawDataHeight) {
        // Sanity check
        AssertUtils.assertOn(newPoints.length == NUMBER_OF_FACEPOINTS,
                "Number of points must be " + NUMBER_OF_FACEPOINTS + " instead of " + newPoints.length);

        // Keep a copy to detect whether a reset changed the points.
        float[] newPointsRaw = newPoints.clone();

        // Initialize threshold to default value.
        double threshold = DEFAULT_FACE_RESET_THRESHOLD;

        // Check whether the frame budget until the next reset is used up.
        boolean shouldReset = mNumFramesUntilReset > 0;
        if (!shouldReset) {
            threshold = Math.min(threshold, MIN_FACE_RESET_THRESHOLD);
            // Schedule the next check in about three seconds.
            mNumFramesUntilReset = (int)(mOpticalFlowFPS * 3);
        }

        // Checks for goodness of points in an absolute and relative geometric manner.
        boolean personableCheck = doPointsMakeSense(newPoints);
        boolean personablePoints = false;
        // personablePoints marks the points as bad, either from failed geometric checks here or
        // from large correlation errors below.
        if (!personableCheck) {
            // Allow a full reset here.
            threshold = Math.max(threshold, MAX_FACE_RESET_THRESHOLD);
            // Easier to reset and is already bad tracking.
            personablePoints = true;
        }

        boolean dccLeftGood  = true;
        boolean dccRightGood = true;
        boolean dccMouthGood = true;
        boolean faceTrackPossible = true;
        // Scores at or above 1 mark a feature as drifted; the mouth counts half towards the total.
        // Scores of left 1.2, right 1.0 and mouth 2 give 3.2, which blocks partial resets. A total
        // of 8 with a face score above 2 also marks the points bad, as does any total above 10.
        if (faceTrackScores != null) {
            if (faceTrackScores[1] < 1) { dccLeftGood  = true; } else {dccLeftGood  = false;}
            if (faceTrackScores[2] < 1) { dccRightGood = true; } else {dccRightGood = false;}
            if (faceTrackScores[3] < 1) { dccMouthGood = true; } else {dccMouthGood = false;}

            double totalError = faceTrackScores[1] + faceTrackScores[2] + 0.5 * faceTrackScores[3];
            if (totalError >= 3) {      // Combined DCC error is too large.
                faceTrackPossible = false;
                if (totalError > 10) {  // A major shift. Reset immediately.
                    personablePoints = true;
                } else if (totalError > 6 && faceTrackScores[0] > 2) {    // Also allow for a global error.
                    personablePoints = true;
                }
            }
        }

        if (personablePoints) {
            // Allow a medium reset here.
            threshold = Math.max(threshold, BAD_POINTS_RESET_THRESHOLD);
        }
        if (mForceFullReset) {
            // Do a full reset here.
            threshold = Math.max(threshold, MAX_FACE_RESET_THRESHOLD);
        }
        // Raise the threshold towards the maximum as resets keep failing.
        threshold = Math.min((MAX_FACE_RESET_THRESHOLD - threshold) * mNumFailedReset / 10.0 + threshold,
                MAX_FACE_RESET_THRESHOLD);

        List<RectF> resetFaceRects = new ArrayList<RectF>();
        float[] nextCamera = getCameraFaceCoordinates();
        if (canResetFace() && nextCamera != null) {
            Log.d(TAG, "Verify points, yes we can reset");

            // Partial resets need good geometry, acceptable correlation, an unexpired countdown
            // and no forced reset; any other case takes the full reset branch.
            if (personableCheck && faceTrackPossible && shouldReset && !mForceFullReset) { // A partial reset is possible.
                // Partial resets run only every fourth frame since the last reset, and scale is
                // the current to reference face width ratio, for example 120 / 100 = 1.2.
                if (mNumFramesSinceReset % 4 == 0) {
                    final float scale = (nextCamera[2] - nextCamera[0]) /
                            (mCameraFaceCoordsRef[2] - mCameraFaceCoordsRef[0]);
                    // Mode 0 uses colour DCC resets for drifted eyes and always runs a gray
                    // template reset on the mouth, while mode 1 uses gray template resets only for
                    // drifted features; other mode values do no partial reset. The RGB frame is
                    // converted only when a DCC reset will run.
                    if (partialReset % 3 == 0) {
                        if (!dccLeftGood || !dccRightGood || !dccMouthGood) {
                            mRGBMemOpt2 = CameraUtils.convertCameraPreviewToBitmap(
                                    mRGBMemOpt2, rawData, rawDataWidth, rawDataHeight,
                                    CameraUtils.CameraOrientation.ROTATE0_NOFLIP, false);
                        }
                        if (!dccLeftGood) {
                            resetPartiallyDCC(mRGBMemOpt2, 0, newPoints, scale);
                            resetFaceRects.add(getBoundRectF(newPoints, POINT_LEFT_EYE_START,
                                    POINT_LEFT_EYE_START + POINT_EYE_LENGTH));
                        }
                        if (!dccRightGood) {
                            resetPartiallyDCC(mRGBMemOpt2, 1, newPoints, scale);
                            resetFaceRects.add(getBoundRectF(newPoints, POINT_RIGHT_EYE_START,
                                    POINT_RIGHT_EYE_START + POINT_EYE_LENGTH));
                        }
                        JNIWrapper.jniResetPointsPartially(
                                grayBitmap, mGrayMouthTemplate, newPoints,
                                2, scale, 1.0f, 0.05);
                        resetFaceRects.add(getBoundRectF(newPoints, POINT_OUTER_MOUTH_START,
                                POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH));
                    }
                    else if (partialReset % 3 == 1) {
                        if (!dccLeftGood) {
                            JNIWrapper.jniResetPointsPartially(
                                    grayBitmap, mGrayLeftEyeTemplate, newPoints,
                                    0, scale, 1.0f, 0.05);
                            resetFaceRects.add(getBoundRectF(newPoints, POINT_LEFT_EYE_START,
                                    POINT_LEFT_EYE_START + POINT_EYE_LENGTH));
                        }
                        if (!dccRightGood) {
                            JNIWrapper.jniResetPointsPartially(
                                    grayBitmap, mGrayRightEyeTemplate, newPoints,
                                    1, scale, 1.0f, 0.05);
                            resetFaceRects.add(getBoundRectF(newPoints, POINT_RIGHT_EYE_START,
                                    POINT_RIGHT_EYE_START + POINT_EYE_LENGTH));
                        }
                        if (!dccMouthGood) {
                            JNIWrapper.jniResetPointsPartially(
                                    grayBitmap, mGrayMouthTemplate, newPoints,
                                    2, scale, 1.0f, 0.05);
                            resetFaceRects.add(getBoundRectF(newPoints,
                                    POINT_OUTER_MOUTH_START,
                                    POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH));
                        }
                    }
                }
            } else {  // Does full reset
                // Full resets run every second frame since the last reset and match all templates
                // against the current face rectangle.
                if (mNumFramesSinceReset % 2 == 0) {
                    JNIWrapper.jniResetPointsFully(grayBitmap,
                            mGrayFaceTemplate, mGrayLeftEyeTemplate, mGrayRightEyeTemplate, mGrayMouthTemplate,
                            mPointsReference, newPoints,
                            mCameraFaceCoordsRef, nextCamera, TEMPLATE_FACE_SCALE, threshold);
                    resetFaceRects.add(getBoundRectF(newPoints,
                            POINT_LEFT_EYE_START,
                            POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH));

                    // Only resets triggered by bad points, bad correlation or a forced reset are
                    // judged: unchanged points count as a failure, while moved points clear the
                    // failure count and restart the frame count.
                    if (!personableCheck || !faceTrackPossible || mForceFullReset) {
                        if (equalPoints(newPoints, newPointsRaw)) {
                            ++mNumFailedReset;
                        } else {
                            mNumFailedReset   = 0;
                            mNumFramesSinceReset = 0;
                        }
                    }
                    // The forced reset is cleared after one full reset attempt, even if it left
                    // the points unchanged.
                    mForceFullReset = false;
                }
            }
        } else {
            Log.d(TAG, "Verify points, no we cannot reset " + canResetFace() + " next " + (nextCamera != null));
        }

        boolean lostFace = false;
        // A face is lost when the points were judged bad and no reset moved them.
        if (personablePoints && equalPoints(newPoints, newPointsRaw)) {
            lostFace = true;
        }
        if (lostFace) {
            ++mNumFramesWithNoFace;
        } else {
            mNumFramesWithNoFace = 0;
        }

        boolean recalibrate = false;
        // Recalibrate after 20 seconds of getting no face.
        if (mNumFramesWithNoFace > (int) (20 * mOpticalFlowFPS)) {
            recalibrate = true;
        }
        else if (mNumFailedReset > 100) {
            recalibrate = true;
        }

        // Copy the proper points, bounded by the camera preview width and height.
        synchronized (mPointsPreviousLock) {
            // Points are clamped to the preview bounds so later boxes and crops stay inside the
            // frame; a point at x -5 is stored as 0.
            for (int i = 0; i < NUMBER_OF_FACEPOINTS; i += 2) {
                mPointsPrevious[i+0] = Math.min(Math.max(newPoints[i+0], 0), mCameraPreviewWidth);
                mPointsPrevious[i+1] = Math.min(Math.max(newPoints[i+1], 0), mCameraPreviewHeight);
            }
        }
        // mPointsNext restarts from the verified points for the next optical flow call.
        System.arraycopy(mPointsPrevious, 0, mPointsNext, 0,  mPointsPrevious.length);

        float[] mapPoints = mapFacePoints(mPointsPrevious, null, true);
        if (mOnPointsUpdateListener != null) {
            mOnPointsUpdateListener.onPointsUpdated(this, mapPoints, lostFace, recalibrate);
        }

        if (mDebugDelegate != null) {
            // Plot the points we care about and the state
            PointsDrawable.Points left = new PointsDrawable.Points();
            left.setData(Arrays.copyOfRange(mapPoints, POINT_LEFT_EYE_START,
                    POINT_LEFT_EYE_START + POINT_EYE_LENGTH));
            if (dccLeftGood) {
                left.setColor(Color.GREEN);
            } else {
                left.setColor(Color.RED);
            }
            if (lostFace) left.setColor(Color.GRAY);

            PointsDrawable.Points right = new PointsDrawable.Points();
            right.setData(Arrays.copyOfRange(mapPoints, POINT_RIGHT_EYE_START,
                    POINT_RIGHT_EYE_START + POINT_EYE_LENGTH));
            if (dccRightGood) {
                right.setColor(Color.GREEN);
            } else {
                right.setColor(Color.RED);
            }
            if (lostFace) right.setColor(Color.GRAY);

            PointsDrawable.Points inner = new PointsDrawable.Points();
            inner.setData(Arrays.copyOfRange(mapPoints, POINT_OUTER_MOUTH_START,
                    POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH));
            if (dccMouthGood) {
                inner.setColor(Color.GREEN);
            } else {
                inner.setColor(Color.RED);
            }
            if (lostFace) inner.setColor(Color.GRAY);

            List<PointsDrawable.Points> ptsList = new ArrayList<PointsDrawable.Points>();
            ptsList.add(left);
            ptsList.add(right);
            ptsList.add(inner);

            mDebugDelegate.onPointsUpdated(this, ptsList);

            // Rectangles touched by resets are flattened as left, top, right, bottom quadruples in
            // display coordinates.
            float[] faceRectsFloat = new float[resetFaceRects.size() * 4];
            for (int i = 0; i < resetFaceRects.size(); i++) {
                RectF r = resetFaceRects.get(i);
                float[] temp = new float[4];
                temp[0] = r.left;   temp[1] = r.top;
                temp[2] = r.right;  temp[3] = r.bottom;
                mapFaceCoordinates(temp, temp, true);
                faceRectsFloat[i * 4 + 0] = temp[0];
                faceRectsFloat[i * 4 + 1] = temp[1];
                faceRectsFloat[i * 4 + 2] = temp[2];
                faceRectsFloat[i * 4 + 3] = temp[3];
            }
            mDebugDelegate.onVerified(this,
                    String.format("Points? %b, face? %b, frame? %b, bad? %b, lost? %b MODE %d",
                            personableCheck, faceTrackPossible, shouldReset, personablePoints, lostFace, (partialReset % 3)),
                    String.format("Optical Flow error %.4f FPS %.2f thresh %f \n nUntilReset %d, nSinceReset %d, nFailedReset %d",
                            opticalFlowScore, mOpticalFlowFPS, threshold, mNumFramesUntilReset, mNumFramesSinceReset, mNumFailedReset),
                    faceRectsFloat);
        }

    }

    /**
     * Colour correlation reset for one feature. Points and reference are scaled by the face
     * tracking scale into the small bitmap's coordinates, and the current RGB frame is resized by
     * the same factor so it must match mRGBReferenceSmall. A template is cut from the reference
     * around the expanded feature box, and the native call adjusts the scaled points within bounds
     * taken from the reference correlation. The points are then scaled back into pts in place, so
     * the caller sees the change.
     */
    private void resetPartiallyDCC(
            Bitmap rgbBitmap, int type,
            float[] pts, float scale) {
        double ratio = getFaceTrackingScale();

        float[] bestfit = pts.clone();
        float[] reference = mPointsReference.clone();
        for (int i = 0; i < pts.length; i++) {
            bestfit[i]    *= ratio;
            reference[i]  *= ratio;
        }

        Bitmap nextBitmap = BitmapUtils.resize(
                rgbBitmap, (int) (rgbBitmap.getWidth() * ratio),
                (int) (rgbBitmap.getHeight() * ratio), rgbBitmap.getConfig());
        // Sizes match only when the frame has the calibration frame's size, because both resizes
        // use the same scale.
        AssertUtils.assertOn(
                nextBitmap.getWidth() == mRGBReferenceSmall.getWidth() &&
                nextBitmap.getHeight() == mRGBReferenceSmall.getHeight(),
                "NOT SAME SIZE");

        RectF temp;
        double lower = 0.0;
        double upper = 0.0;
        if (type == 0) {
            // Reset left eye
            temp = getLeftEyeBox(reference);
            expandRectF(temp, 1.5f, 1.5f);
            Log.d(TAG, "Reset left eye " + temp.width() + " " + temp.height());

            // Search bounds come from the baseline: a reference of 0.8 gives 0.4..1.0 for an eye;
            // the mouth's upper bound is 1.5 times instead.
            lower = mLeftEyeCorrelationRef * 0.5;
            upper = mLeftEyeCorrelationRef * 1.25;
        }else if (type == 1) {
            // Reset right eye
            temp = getRightEyeBox(reference);
            expandRectF(temp, 1.5f, 1.5f);
            Log.d(TAG, "Reset right eye " + temp.width() + " " + temp.height());

            lower = mRightEyeCorrelationRef * 0.5;
            upper = mRightEyeCorrelationRef * 1.25;
        }else if (type == 2) {
            // Reset mouth
            temp = getMouthBox(reference);
            expandRectF(temp, 1.25f, 1.25f);
            Log.d(TAG, "Reset mouth " + temp.width() + " " + temp.height());

            lower = mMouthCorrelationRef * 0.5;
            upper = mMouthCorrelationRef * 1.5;
        }
        else {
            Log.e(TAG, "Unsupported!!!!!!!!!");
            return;
        }

        // An empty box would make an empty bitmap, so the reset is skipped.
        if (temp.width() <= 0 || temp.height() <= 0) {
            Log.e(TAG, "Too small!!!!!!!!");
            return;
        }
        Bitmap template  = BitmapUtils.createBitmap((int) temp.width(), (int) temp.height(), mRGBReferenceSmall.getConfig());
        new Canvas(template).drawBitmap(mRGBReferenceSmall, -temp.left, -temp.top, tmpPaint);

        JNIWrapper.jniResetPointsPartiallyDCC(
                nextBitmap, template, bestfit, type, scale, 1.0f, lower, upper);

        // Dividing by the scale undoes the earlier multiply; 20 at scale 0.2 returns to 100.
        for (int i = 0; i < pts.length; i++) {
            pts[i]    = (float) (bestfit[i] / ratio);
        }
    }

    /** Set camera preview size. */
    public void setCameraPreviewSize(int width, int height) {
        mCameraPreviewWidth  = width;
        mCameraPreviewHeight = height;
    }

    /** Set display preview size. */
    public void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    /** Camera preview width. */
    public int getCameraPreviewWidth() {
        return mCameraPreviewWidth;
    }

    /** Camera preview height. */
    public int getCameraPreviewHeight() {
        return mCameraPreviewHeight;
    }

    /** Display preview width. */
    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    /** Display preview height. */
    public int getDisplayHeight() {
        return mDisplayHeight;
    }

    /** An interface for full debug purposes. */
    public interface DebugDelegate {
        void onReferenceUpdated(MFLocalFaceTrack tracker, Bitmap bitmap, float[] points);
        void onCameraFaceCoordsUpdated(MFLocalFaceTrack tracker, float[] coords);
        void onPointsUpdated(MFLocalFaceTrack tracker, List<PointsDrawable.Points> pointsList);
        void onDifferenceObtained(MFLocalFaceTrack tracker, String faceText, String leftText, String rightText, String mouthText);
        void onVerified(MFLocalFaceTrack tracker, String verifications, String debugTexts, float[] faceRects);
    }

    /** An interface for calibration events. */
    public interface OnCalibrateListener {
        /**
         * onCalibrateStarted receives the display-oriented frame, and onCalibrateFinished runs
         * after the calibrating flag is cleared.
         */
        void onCalibrateStarted(MFLocalFaceTrack tracker, Bitmap bitmap);
        void onCalibrateFinished(MFLocalFaceTrack tracker, boolean success);
    }

    /** An interface for processing tracked points. */
    public interface OnPointsUpdateListener {
        /**
         * trackedPoints are display coordinates; recalibrate is set after long face loss or
         * repeated failed full resets.
         */
        void onPointsUpdated(MFLocalFaceTrack tracker,
                             float[] trackedPoints, boolean lostFace, boolean recalibrate);
    }

    /** An interface for processing reference frame instances. */
    public interface OnFrameResetListener {
        /**
         * Called after a successful calibration with the display frame and the reference points
         * mapped to display coordinates.
         */
        void onFrameReset(MFLocalFaceTrack tracker, Bitmap rgb, float[] trackedPoints);
    }

    /**
     * Values match the feature type codes passed to resetPartiallyDCC and the native partial
     * reset: 0 left eye, 1 right eye, 2 mouth.
     */
    public static class ResetFeature {
        public static final int LEFT_EYE = 0;
        public static final int RIGHT_EYE = 1;
        public static final int MOUTH = 2;
        public static final int ALL = 3;
    }

    /**
     * Indexes into mFaceTrackScores; SIZE is the array length.
     */
    public static class FaceTrackScore {
        public static final int FACE = 0;
        public static final int LEFT_EYE = 1;
        public static final int RIGHT_EYE = 2;
        public static final int MOUTH = 3;
        public static final int SIZE = 4;
    }

    // Methods to get specific bounding boxes.
    public static RectF getFaceBox(float[] points) {
        // Face box covers left eye, right eye and outer mouth, indices 4..31, but not the inner
        // mouth or the first two points.
        return getBoundRectF(points, POINT_LEFT_EYE_START, POINT_OUTER_MOUTH_START+POINT_OUTER_MOUTH_LENGTH);
    }

    public static RectF getLeftEyeBox(float[] points) {
        return getBoundRectF(points,
                POINT_LEFT_EYE_START,
                POINT_LEFT_EYE_START + POINT_EYE_LENGTH);
    }

    public static RectF getRightEyeBox(float[] points) {
        return getBoundRectF(points,
                POINT_RIGHT_EYE_START,
                POINT_RIGHT_EYE_START + POINT_EYE_LENGTH);
    }

    public static RectF getMouthBox(float[] points) {
        return getBoundRectF(points,
                POINT_OUTER_MOUTH_START,
                POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH);
    }


    /**
     * start and end are array indices with end exclusive, and the span must hold whole x,y pairs.
     * Starting from the largest and smallest floats means an empty span yields an inverted
     * rectangle.
     */
    public static RectF getBoundRectF(float[] points, int start, int end) {
        int length = end - start;
        AssertUtils.assertOn(length % 2 == 0, "Length must be multiple of two: " + length);
        float minx = Float.MAX_VALUE;
        float miny = Float.MAX_VALUE;
        float maxx = -Float.MAX_VALUE;
        float maxy = -Float.MAX_VALUE;
        for (int i = start; i < end; i += 2) {
            float x = points[i+0];
            float y = points[i+1];
            if (x < minx) minx = x;
            if (x > maxx) maxx = x;
            if (y < miny) miny = y;
            if (y > maxy) maxy = y;
        }
        RectF rect = new RectF(minx, miny, maxx, maxy);
        return rect;
    }

    // Methods to get specific bounding coordinates, clamped to the given size.
    public static float[] getFaceCoords(float[] points, int w, int h) {
        return getBoundCoords(points, POINT_LEFT_EYE_START, POINT_OUTER_MOUTH_START+POINT_OUTER_MOUTH_LENGTH,
                FACE_TRACK_FACE_SCALE, FACE_TRACK_FACE_SCALE, w, h);
    }

    public static float[] getLeftEyeCoords(float[] points, int w, int h) {
        return getBoundCoords(points,
                POINT_LEFT_EYE_START,
                POINT_LEFT_EYE_START + POINT_EYE_LENGTH,
                FACE_TRACK_EYE_SCALE, FACE_TRACK_EYE_SCALE, w, h);
    }

    public static float[] getRightEyeCoords(float[] points, int w, int h) {
        return getBoundCoords(points,
                POINT_RIGHT_EYE_START,
                POINT_RIGHT_EYE_START + POINT_EYE_LENGTH,
                FACE_TRACK_EYE_SCALE, FACE_TRACK_EYE_SCALE, w, h);
    }

    public static float[] getMouthCoords(float[] points, int w, int h) {
        return getBoundCoords(points,
                POINT_OUTER_MOUTH_START,
                POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH,
                FACE_TRACK_MOUTH_SCALE, FACE_TRACK_MOUTH_SCALE, w, h);
    }

    public static float[] getBoundCoords(float[] points, int start, int end,
                                         float widthScale, float heightScale, int w, int h) {
        // Callers must pass a full 40-float points array even when only one feature's range is
        // used.
        AssertUtils.assertOn( (points.length == NUMBER_OF_FACEPOINTS) ,
                "Number of points must be " + NUMBER_OF_FACEPOINTS + " not " + points.length);
        RectF rect = getBoundRectF(points, start, end);
        expandRectF(rect, widthScale, heightScale);
        float[] coords = new float[] {
                Math.max(Math.min(rect.left, w),  0.0f),
                Math.max(Math.min(rect.top, h),   0.0f),
                Math.max(Math.min(rect.right, w), 0.0f),
                Math.max(Math.min(rect.bottom, h),0.0f) };
        return coords;
    }

    /**
     * Grows the rectangle about its centre: a 10 wide rectangle at scale 1.5 gets 2.5 added on
     * each side and becomes 15 wide.
     */
    public static void expandRectF(RectF rect, float xScale, float yScale) {
        float widthPad  = (xScale - 1.0f) * rect.width()  / 2.0f;
        float heightPad = (yScale - 1.0f) * rect.height() / 2.0f;
        rect.left   -= widthPad;
        rect.top    -= heightPad;
        rect.right  += widthPad;
        rect.bottom += heightPad;
    }

    /**
     * Exact float comparison; null arrays or differing lengths count as not equal, even when both
     * are null.
     */
    public static boolean equalPoints(float[] p1, float[] p2) {
        boolean equal = false;
        if (p1 != null && p2 != null && p1.length == p2.length) {
            equal = true;
            int N = p1.length;
            for (int i = 0; i < N; i++) {
                if (p1[i] != p2[i]) equal = false;
            }
        }
        return equal;
    }

    /**
     * Collects error tracking methods into one method.
     */
    class ErrorTrackTask implements Runnable {
        /**
         * One task per posted frame, keeping its own frame data and size.
         */
        final byte[] data;
        final int width;
        final int height;

        ErrorTrackTask(byte[] data, int width, int height) {
            this.data   = data;
            this.width  = width;
            this.height = height;
        }

        @Override
        public void run() {
            // After calibration the sample counter restarts, so the baseline correlations are
            // measured again.
            if (mResetFaceTrack) {
                // Reset some stuff.
                mNumErrorTrack = 0;
                mResetFaceTrack = false;
            }
            mRGBMemOpt = CameraUtils.convertCameraPreviewToBitmap(
                    mRGBMemOpt, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, false);
            mRGBNextSmall = BitmapUtils.resize(
                    mRGBMemOpt, mRGBReferenceSmall.getWidth(), mRGBReferenceSmall.getHeight(), Bitmap.Config.ARGB_8888);
            int[] averageRGB = mAverageRGBReference.clone();
            JNIWrapper.jniGetRGBAverage(mRGBNextSmall, averageRGB);
            int[] lightFactor = new int[3];
            for (int i = 0; i < 3; i++) {
                lightFactor[i] = mAverageRGBReference[i] - averageRGB[i];
            }

            // Each correlation reads mPointsPrevious as left by the latest optical flow frame.
            double f = getDeformableCorrelation(FaceTrackScore.FACE);
            double l = getDeformableCorrelation(FaceTrackScore.LEFT_EYE);
            double r = getDeformableCorrelation(FaceTrackScore.RIGHT_EYE);
            double m = getDeformableCorrelation(FaceTrackScore.MOUTH);

            // Runs 1 to 5 store samples, run 6 averages them into the baseline without scoring,
            // and later runs score relative deviation. For example a baseline of 0.8 and a current
            // value of 0.6 give |0.6 - 0.8| / 0.8 = 0.25.
            if (mNumErrorTrack < NUMBER_OF_CORRELATION) {
                mFaceCorrelations[mNumErrorTrack]     = f;
                mLeftEyeCorrelations[mNumErrorTrack]  = l;
                mRightEyeCorrelations[mNumErrorTrack] = r;
                mMouthCorrelations[mNumErrorTrack]    = m;
            } else if (mNumErrorTrack == NUMBER_OF_CORRELATION) {
                // Average the first correlations into the reference.
                double faceSum = 0, leftEyeSum = 0, rightEyeSum = 0, mouthSum = 0;
                for (int i = 0; i < NUMBER_OF_CORRELATION; i++) {
                    faceSum     += mFaceCorrelations[i];
                    leftEyeSum  += mLeftEyeCorrelations[i];
                    rightEyeSum += mRightEyeCorrelations[i];
                    mouthSum    += mMouthCorrelations[i];
                }
                mFaceCorrelationRef     = faceSum / NUMBER_OF_CORRELATION;
                mLeftEyeCorrelationRef  = leftEyeSum / NUMBER_OF_CORRELATION;
                mRightEyeCorrelationRef = rightEyeSum / NUMBER_OF_CORRELATION;
                mMouthCorrelationRef    = mouthSum / NUMBER_OF_CORRELATION;
            }
            else {
                synchronized (mFaceTrackScoreLock) {
                    mFaceTrackScores[FaceTrackScore.FACE]      = Math.abs(f - mFaceCorrelationRef)     / mFaceCorrelationRef;
                    mFaceTrackScores[FaceTrackScore.LEFT_EYE]  = Math.abs(l - mLeftEyeCorrelationRef)  / mLeftEyeCorrelationRef;
                    mFaceTrackScores[FaceTrackScore.RIGHT_EYE] = Math.abs(r - mRightEyeCorrelationRef) / mRightEyeCorrelationRef;
                    mFaceTrackScores[FaceTrackScore.MOUTH]     = Math.abs(m - mMouthCorrelationRef)    / mMouthCorrelationRef;
                }
            }
            ++mNumErrorTrack;
            // Wrapping to 6 keeps the counter in the scoring range instead of overflowing into
            // negative values, which would refill samples.
            if (mNumErrorTrack == Integer.MAX_VALUE) {
                mNumErrorTrack = NUMBER_OF_CORRELATION + 1;
                Log.d(TAG, "Reset error tracking counter");
            }

            if (mDebugDelegate != null) {
                double[] scores;
                synchronized (mFaceTrackScoreLock) {
                    scores = mFaceTrackScores.clone();
                }
                mDebugDelegate.onDifferenceObtained(MFLocalFaceTrack.this,
                        String.format("FACE: ref %.4f cur %.4f pDiff %.4f",
                                mFaceCorrelationRef, f, scores[FaceTrackScore.FACE]),
                        String.format("LEFT EYE: ref %.4f cur %.4f pDiff %.4f",
                                mLeftEyeCorrelationRef, l, scores[FaceTrackScore.LEFT_EYE]),
                        String.format("RIGHT EYE: ref %.4f cur %.4f pDiff %.4f",
                                mRightEyeCorrelationRef, r, scores[FaceTrackScore.RIGHT_EYE]),
                        String.format("MOUTH: ref %.4f cur %.4f pDiff %.4f",
                                mMouthCorrelationRef, m, scores[FaceTrackScore.MOUTH]));
            }
        }
    }

    /**
     * Runs face detection on a single frame.
     */
    class FaceDetectTask implements Runnable {
        final byte[] data;
        final int width;
        final int height;

        FaceDetectTask(byte[] data, int width, int height) {
            this.data   = data;
            this.width  = width;
            this.height = height;
        }

        @Override
        public void run() {
            Log.d(TAG, "Find face called");
            float[] coords = JNIWrapper.jniFaceDetectionWithOpenCV(data, width, height,
                    mCameraOrientation.getId());
            // An all-zero rectangle from the detector means no face, which clears the tracked
            // rectangle.
            if (coords == null || (coords[0] == 0 && coords[1] == 0 && coords[2] == 0 && coords[3] == 0) ) {
                coords = null;
            } else {
                // The detector works on the oriented frame, so the rectangle is mapped back to
                // camera preview coordinates before storing.
                coords = mapFaceCoordinates(coords, null, false);
            }
            setCameraFaceCoordinates(coords);
        }
    }

    /**
     * Collects calibration functionality into one method.
     *
     * Data, width and height correspond to a single frame.
     */
    class CalibrateTask implements Runnable {
        final byte[] data;
        final int width;
        final int height;
        CalibrateTask(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
        @Override
        public void run() {
            // The display-oriented bitmap is used for detection and listeners, and the unrotated
            // RGB and gray bitmaps for reference data in camera coordinates.
            Bitmap rgbBitmapDisplay = CameraUtils.convertCameraPreviewToBitmap(
                    null, data, width, height, mCameraOrientation, false);
            if (mOnCalibrateListener != null) {
                mOnCalibrateListener.onCalibrateStarted(MFLocalFaceTrack.this, rgbBitmapDisplay);
            }
            Bitmap rgbBitmapSmall  = CameraUtils.convertCameraPreviewToBitmap(
                    null, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, false);
            Bitmap grayBitmapSmall = CameraUtils.convertCameraPreviewToBitmap(
                    null, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, true);
            int[] faceCoordinates = MFLocalFaceDetect.detect(rgbBitmapDisplay);
            boolean success = true;
            if (faceCoordinates == null) {
                Log.e(TAG, "Face detection failed");
                success = false;
            } else {
                Log.d(TAG, "Face detection success");
                updateReference(rgbBitmapSmall, grayBitmapSmall, faceCoordinates, rgbBitmapDisplay);
            }
            // Flags are set whether or not detection succeeded, so tracking restarts from the
            // current reference. mIsCalibrating is cleared before onCalibrateFinished, so a
            // listener can start another calibration.
            mResetOpticalFlow = true;
            mResetFaceTrack   = true;
            mIsCalibrating    = false;
            mForceFullReset   = true;
            if (mOnCalibrateListener != null) {
                mOnCalibrateListener.onCalibrateFinished(MFLocalFaceTrack.this, success);
            }
            if (success && mOnFrameResetListener != null) {
                mOnFrameResetListener.onFrameReset(MFLocalFaceTrack.this,
                        rgbBitmapDisplay, mapFacePoints(mPointsReference, null, true));
            }
        }
    };

}
