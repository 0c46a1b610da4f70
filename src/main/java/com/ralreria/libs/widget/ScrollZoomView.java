/*
 * Android View that keeps one Matrix mapping content coordinates to screen pixels and lets the
 * user drag and pinch-zoom through it. Raw MotionEvents enter onTouchEvent, are wrapped in
 * TouchEvent objects, may be vetoed or overridden by an OnTouchEventListener, and then reach
 * TouchMSRGesture. Its onStarted callback snapshots the matrix, and each onUpdated rebuilds the
 * matrix from that snapshot, clamps the zoom and clamps the position with fixBounds. Layout size
 * (onSizeChanged) and fitContents choose the starting transform according to autoFitMethod. Matrix
 * changes are published through performMatrixChanged, which hands the inverse to passTouchEvent
 * and notifies the listener.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralreria.libs.utils.events.TouchEvent;
import com.ralreria.libs.utils.events.TouchMSRGesture;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.DeviceInfo;

public class ScrollZoomView extends View implements TouchMSRGesture.OnUpdatedListener,
    TouchMSRGesture.OnStartedListener
{
  private static final String TAG = "ScrollZoomView";

  public static final int AUTO_FIT_WIDTH = 1;
  public static final int AUTO_FIT_HEIGHT = 2;
  public static final int AUTO_FIT_ALL = 3;
  public static final int AUTO_FIT_FILL = 4;
  public static final int AUTO_FIT_TOP = 5;
  public static final int AUTO_FIT_NONE = 6;

  /**
   * Scratch array for getMatrixScale; being static, it is shared by every instance.
   */
  static float[] matrixValues_static = new float[9];

  /**
   * View size in pixels, stored by onSizeChanged; zero before the first layout, which makes
   * fitContents return early.
   */
  int dispW, dispH;

  private Matrix matrix = new Matrix();

  protected static final int NONE = 0;
  protected static final int DRAG = 1;
  protected static final int ZOOM = 2;

  protected int mode = NONE;
  /**
   * In fitContents this first holds the content-per-pixel ratio and then becomes the reference
   * that onUpdated uses as its lower zoom limit, 1/scaleFactor.
   */
  float scaleFactor;

  boolean needsInvalidate = false;

  /**
   * Cached copies of the matrix translation and scale; they are only current right after
   * makeTotVariablesMoreAccurate.
   */
  private float totX = 0;
  private float totY = 0;
  float totScale = 1;
  /**
   * -1 marks an unknown content size; isBounded needs both values above zero.
   */
  int original_bmpW = -1;
  int original_bmpH = -1;

  boolean hasMultiTouch = true;
  boolean touchEventEnabled = true;
  boolean moveEnabled = true;

  /**
   * Default upper zoom limit is 4 times DeviceInfo.ppc().
   */
  float maxZoom = (float)(4.0*DeviceInfo.ppc());
  /**
   * -1 means unset: fitContents only replaces scaleFactor with 1/minZoom when minZoom is not
   * negative (above zero for unbounded content).
   */
  float minZoom = -1;

  public int autoFitMethod = AUTO_FIT_FILL;
  /*
   * true if it keeps fitting the contents when the
   * view size is changed
   */

  public boolean alwaysAutoFited = false;

  /**
   * When true, fixBounds pulls content whose bottom edge is above the view's bottom back down,
   * unless the later top-edge check overrides it.
   */
  public boolean anchorBottom;

  TouchMSRGesture touchGesture = new TouchMSRGesture();
  TouchEvent touchEvent = new TouchEvent();
  Vector2D centerTouch = new Vector2D();

  public ScrollZoomView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public ScrollZoomView(Context context)
  {
    super(context);
    init();
  }

  private void init()
  {
    // Package manager queries and gesture listener wiring happen only at runtime, not in the
    // layout editor.
    if (!this.isInEditMode())
    {
      PackageManager manager = getContext().getPackageManager();

      hasMultiTouch = manager.hasSystemFeature(
          PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
      Log.d(TAG, "multitouch = " + hasMultiTouch);
      touchGesture.setOnStartedListener(this);
      touchGesture.setOnUpdatedListener(this);

      touchGesture.setResetable(true);
      touchEvent.setResetable(true);
      
    }
  }

  /**
   * Only a real change triggers onContentSizeChanged; this method does not refit the contents
   * itself.
   */
  public void setContentSize(int width, int height)
  {
    if (width != original_bmpW || height != original_bmpH)
    {
      original_bmpW = width;
      original_bmpH = height;
      onContentSizeChanged(width, height);
    }
  }

  public int getContentWidth()
  {
    return original_bmpW;
  }

  public int getContentHeight()
  {
    return original_bmpH;
  }

  public int getDisplayWidth()
  {
    return dispW;
  }

  public int getDisplayHeight()
  {
    return dispH;
  }

  /**
   * Reads scale from MSCALE_X alone, so it assumes uniform scaling without rotation.
   */
  private void makeTotVariablesMoreAccurate()
  {
    matrix.getValues(matrixValues);
    this.totScale = matrixValues[Matrix.MSCALE_X];
    this.totX = matrixValues[Matrix.MTRANS_X];
    this.totY = matrixValues[Matrix.MTRANS_Y];
  }

  @Deprecated
  public static float getMatrixScale(Matrix mat)
  {
    float[] values = matrixValues_static;
    mat.getValues(values);
    return values[Matrix.MSCALE_X];
  }

  /**
   * Adds the event's pointer count on any down action and subtracts it on any up action, clamping
   * the total at zero.
   */
  protected void countTouches(MotionEvent event)
  {
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_POINTER_DOWN:
      Log.d(TAG, "ACTION DOWN");
      numberOfTouches += event.getPointerCount();

      break;
    case MotionEvent.ACTION_UP:

    case MotionEvent.ACTION_POINTER_UP:
      Log.d(TAG, "ACTION UP");
      numberOfTouches -= event.getPointerCount();
      if (numberOfTouches <= 0)
      {
        numberOfTouches = 0;
      }
      break;
    }
  }

  public String eventName(int action)
  {
    String result = null;
    switch (action)
    {
    case MotionEvent.ACTION_DOWN:
      result = "ACTION_DOWN";
      break;
    case MotionEvent.ACTION_UP:
      result = "ACTION_UP";
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
      result = "ACTION_POINTER_DOWN";
      break;
    case MotionEvent.ACTION_POINTER_UP:
      result = "ACTION_POINTER_UP";
      break;
    case MotionEvent.ACTION_MOVE:
      result = "ACTION_MOVE";
      break;
    default:
      result = "ACTION=" + action + "?";
      break;
    }
    return result;
  }

  public void enableTouchEvent(boolean canTouch)
  {
    touchEventEnabled = canTouch;
  }

  public void setMoveEnabled(boolean m)
  {
    moveEnabled = m;
  }

  public boolean getMoveEnabled()
  {
    return moveEnabled;
  }

  public boolean isEnableTouchEvent()
  {
    return touchEventEnabled;
  }

  public void setMinTouches(int n)
  {
    minTouches = n;
  }

  /**
   * Subclass hook that receives passTouchEvent after the listener has run;
   * onTouchEvent(MotionEvent) ignores its return value.
   */
  public boolean onTouchEvent(TouchEvent event)
  {
    return false;
  }

  int numberOfTouches = 0;
  Vector2D newMid_touchEvent = new Vector2D();
  Vector2D start_reuse = new Vector2D();
  boolean resetTouches = false;
  int minTouches = -1;
  TouchEvent passTouchEvent = new TouchEvent();

  OnTouchEventListener touchEventl;

  /**
   * A listener's verdict on one event: doDefault false stops all further handling, and forceReturn
   * makes getReturn yield forceReturnValue instead of the computed result.
   */
  public static class TouchEventPass
  {
    public boolean forceReturnValue = false;
    public boolean forceReturn = false;
    public boolean doDefault = true;

    public void reset()
    {
      forceReturnValue = false;
      forceReturn = false;
      doDefault = true;
    }

    public boolean getReturn(boolean defReturn)
    {
      return forceReturn ? forceReturnValue : defReturn;
    }
  }

  /**
   * Used when there is no listener or it returns null; in its reset state it means run the default
   * handling and return the computed value.
   */
  static TouchEventPass defaultPass = new TouchEventPass();

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    TouchEventPass pass = null;
    // touchEvent must be updated from the raw event before passTouchEvent copies from it, and both
    // before the listener sees them.
    touchEvent.onTouchEvent(event);
    passTouchEvent.onTouchEvent(touchEvent);

    if (touchEventl != null)
    {
      pass = touchEventl.onTouchEvent(this, passTouchEvent);
    }
    if (pass == null)
    {
      pass = defaultPass;
    }

    if (!pass.doDefault)
    {
      return pass.getReturn(false);
    }

    // The subclass hook still runs when touches are disabled or alwaysAutoFited is set; only the
    // gesture is skipped.
    onTouchEvent(passTouchEvent);

    if (alwaysAutoFited)
    {
      return pass.getReturn(false);
    }

    if (!touchEventEnabled)
      return pass.getReturn(false);

    // With the default minTouches of -1, every pointer count passes.
    if (event.getPointerCount() < minTouches)
    {
      return pass.getReturn(false);
    }
    else
    {
      return pass.getReturn(touchGesture.onTouchEvent(touchEvent));
    }
  }

  public void setOnTouchEventListener(OnTouchEventListener l)
  {
    touchEventl = l;
  }

  public static interface OnTouchEventListener
  {
    public TouchEventPass onTouchEvent(ScrollZoomView view, TouchEvent event);
  }

  public void setMaxZoom(float max)
  {
    maxZoom = max;
  }

  /**
   * Applies the limit immediately by making 1/scaleFactor equal minZoom; with min 0 the float
   * division gives infinity, so the lower limit becomes zero.
   */
  public void setMinZoom(float min)
  {
    minZoom = min;
    scaleFactor = 1 / minZoom;
  }

  public float getMaxZoom()
  {
    return maxZoom;
  }

  public float getMinZoom()
  {
    return minZoom;
  }

  /**
   * Recomputes the inverse on each call, so passTouchEvent always holds the inverse of the current
   * matrix.
   */
  public void performMatrixChanged()
  {
    matrix.invert(tmpMatrix);
    passTouchEvent.setMatrix(tmpMatrix);
    onMatrixChanged(matrix);
  }

  public void onMatrixChanged(Matrix matrix)
  {
    if (mOnMatrixChangedListener != null)
    {
      mOnMatrixChangedListener.onMatrixChanged(this, matrix);
    }
  }

  public static interface OnMatrixChangedListener
  {
    public void onMatrixChanged(ScrollZoomView view, Matrix matrix);
  }

  OnMatrixChangedListener mOnMatrixChangedListener = null;

  public void setOnMatrixChangedListener(OnMatrixChangedListener listen)
  {
    mOnMatrixChangedListener = listen;
  }

  public OnMatrixChangedListener getOnMatrixChangedListener()
  {
    return mOnMatrixChangedListener;
  }

  public void onContentSizeChanged(int width, int height)
  {

  }

  public boolean isBounded()
  {
    return original_bmpH > 0 && original_bmpW > 0;
  }

  public boolean isUnbounded()
  {
    return !isBounded();
  }

  /**
   * Clamps the translation so the scaled content's left and top edges sit no further right or down
   * than the view centre, and its right and bottom edges no further left or up than it; returns
   * true if it translated. Example: dispW 1000, scaled width 400, totX 600 gives a shift of -100,
   * leaving the left edge at 500.
   */
  public boolean fixBounds()
  {
    boolean posted = false;

    makeTotVariablesMoreAccurate();

    if (isUnbounded())
    {
      return false;
    }

    // Scaled content size, truncated to whole pixels.
    final int bmpW = (int) (original_bmpW * totScale);
    final int bmpH = (int) (original_bmpH * totScale);

    // taken before the left edge check may change totX
    final float nTotX = -totX;

    /* fix dragged off the screen */
    if (totX > dispW / 2)
    {
      matrix.postTranslate(-totX + dispW / 2, 0);
      totX = dispW / 2;
      posted = true;
    }
    if (nTotX + dispW / 2 > bmpW)
    {
      matrix.postTranslate(nTotX + dispW / 2 - bmpW, 0);
      totX = dispW / 2 + bmpW;
      posted = true;
    }

    if (anchorBottom)
    {
      final int minY = dispH - bmpH;
      if (totY < minY)
      {
        matrix.postTranslate(0, minY - totY);
        totY = minY;
        posted = true;
      }
    }

    // These last two checks run after the anchorBottom one and win: dispH 1000, bmpH 300, totY 0
    // is first moved to 700, then back to 500.
    if ((-totY) + dispH / 2 > bmpH)
    {
      matrix.postTranslate(0, (-totY) + dispH / 2 - bmpH);
      totY = -(bmpH - dispH / 2);
      posted = true;
    }

    if (totY > dispH / 2)
    {
      matrix.postTranslate(0, (dispH / 2) - totY);
      totY = (dispH / 2);
      posted = true;
    }

    return posted;
  }

  public void ensurePointInView(Vector2D vec)
  {
    ensurePointInView(vec.x, vec.y);
  }

  /**
   * Maps the content point to the screen and shifts by the least amount that puts it on the
   * nearest view edge; a point landing at x=-30 gets +30 and ends at x=0.
   */
  public void ensurePointInView(float x, float y)
  {
    float[] touch = {x, y};
    boolean posted = false;
    matrix.mapPoints(touch);
    float px = touch[0];
    float py = touch[1];

    // screen viewport in new coordinate system
    final float g_x = 0;
    final float g_y = 0;
    final float bottomRightX = g_x + dispW;
    final float bottomRightY = g_y + dispH;

    Log.d(TAG, "viewport: " + g_x + ", " + g_y + ", " + bottomRightX
        + ", " + bottomRightY + "     " + px + ", " + py);

    if (px < g_x)
    {
      matrix.postTranslate(g_x - px, 0);
      Log.d(TAG, "viewport ensure in view: x < topLeftX");
      posted = true;
    }
    else if (px > bottomRightX)
    {
      matrix.postTranslate(bottomRightX - px, 0);
      posted = true;
      Log.d(TAG, "viewport ensure in view: x > bottomRightX");
    }

    if (py < g_y)
    {
      matrix.postTranslate(0, g_y - py);
      posted = true;
      Log.d(TAG, "viewport ensure in view: y < topLeftY");
    }
    else if (py > bottomRightY)
    {
      matrix.postTranslate(0, bottomRightY - py);
      posted = true;
      Log.d(TAG, "viewport ensure in view: y > bottomRightY");
    }

    if (posted)
    {
      performMatrixChanged();
    }
  }

  /**
   * Returns the cached scale, which changes only when makeTotVariablesMoreAccurate runs.
   */
  public float getZoom()
  {
    return this.totScale;
  }

  public void fitContents()
  {
    fitContents(extraScale);
  }

  float extraScale = 1f;

  public void setExtraScale(float extra)
  {
    extraScale = extra;
  }

  /**
   * The parameter shadows the extraScale field.
   */
  public void fitContents(final float extraScale)
  {

    if (dispW <= 0 || dispH <= 0)
    {
      return;
    }

    // Unknown content size: the matrix becomes a pure translation that puts content origin at the
    // view centre, with no scaling.
    if (isUnbounded())
    {// unbounded size?
      scaleFactor = extraScale;

      if (minZoom > 0)
      {
        scaleFactor = 1 / minZoom;
      }

      matrix.reset();
      matrix.preTranslate(dispW / 2, dispH / 2);
      needsInvalidate = false;
      performMatrixChanged();
      invalidate();
      return;
    }

    // Ratios for content 2000x500 in a 1000x1000 view are 2 and 0.5; FILL takes 0.5 (zoom 2, fills
    // height, crops width), ALL takes 2 (zoom 0.5, 1000x250, fully visible).
    float scaleFactorW = ((float) original_bmpW) / dispW;
    float scaleFactorH = ((float) original_bmpH) / dispH;

    if (autoFitMethod == AUTO_FIT_FILL)
    {
      scaleFactor = (scaleFactorW < scaleFactorH) ? scaleFactorW
          : scaleFactorH;
    }
    else if (autoFitMethod == AUTO_FIT_ALL)
    {
      scaleFactor = ((scaleFactorW > scaleFactorH) ? scaleFactorW
          : scaleFactorH);
    }
    else if (autoFitMethod == AUTO_FIT_WIDTH)
    {
      scaleFactor = (scaleFactorW);
    }
    else if (autoFitMethod == AUTO_FIT_HEIGHT)
    {
      scaleFactor = (scaleFactorH);
    }
    else if (autoFitMethod == AUTO_FIT_TOP)
    {
      scaleFactor = (scaleFactorW);
    }

    Log.d(TAG, "setUpScale scaleFactorW = " + scaleFactorW);
    Log.d(TAG, "setUpScale scaleFactorH = " + scaleFactorH);
    Log.d(TAG, "setUpScale scaleFactor = " + scaleFactor);

    boolean posted = false;

    // With AUTO_FIT_NONE the current matrix is left as it is.
    if (autoFitMethod != AUTO_FIT_NONE)
    {
      matrix.reset();

      matrix.postScale(1.0f / scaleFactor, 1.0f / scaleFactor);

      // TOP scales to the width but skips centring, so the content's top-left stays at the view
      // origin.
      if (autoFitMethod == AUTO_FIT_TOP)
      {
        matrix.postTranslate(0, 0);
      }
      else
      {
        // Centres the scaled content: for FILL in the example above, ((1000-4000)/2,
        // (1000-1000)/2) = (-1500, 0).
        matrix.postTranslate((dispW - original_bmpW / scaleFactor) / 2,
            (dispH - original_bmpH / scaleFactor) / 2);
      }

      posted = true;
    }

    /*
     * From here on scaleFactor is the reference scale that limits
     * how far the user can zoom out.
     */
    scaleFactor = (scaleFactorW > scaleFactorH) ? scaleFactorW
        : scaleFactorH;
    // With ratio 2 and extraScale 1 this gives 2.1, so the user can zoom out to about 0.476, a
    // little below the fit-all zoom of 0.5.
    scaleFactor *= 1.05 * extraScale;

    if (minZoom >= 0)
    {
      scaleFactor = 1 / minZoom;
    }

    if (fixBounds())
    {
      posted = true;
    }
    needsInvalidate = false;
    if (posted)
    {
      performMatrixChanged();
    }
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    if (!isInEditMode())
    {
      super.onSizeChanged(w, h, oldw, oldh);
      dispW = w;
      dispH = h;
      // The first valid size always fits once; later resizes refit only when alwaysAutoFited is
      // set.
      if (dispW > 0 && dispH > 0 && (!isFit || alwaysAutoFited))
      {
        isFit = true;
        fitContents();
      }
    }
  }

  boolean isFit = false;
  /**
   * Snapshot taken at gesture start; each update rebuilds from it, so the gesture's displacement
   * and scale apply relative to the start rather than piling up per event.
   */
  Matrix initialMatrix = new Matrix();

  public void getInnerTransformMatrix(Matrix mat)
  {
    mat.set(matrix);
  }

  /**
   * Centres the rect's midpoint in the view, raised by bottomPadding, scaled to fit the rect or
   * kept at the current scale. Example: rect 200x100 in a 1000x1000 view gives scales 5 and 10,
   * uses 5, and maps the midpoint (100,50) to (500,500).
   */
  public void showRect(RectF rect, boolean adjustScale, int bottomPadding)
  {
    Matrix mat = new Matrix();
    mat.reset();
    final float scaleW = ((float) dispW) / rect.width();
    final float scaleH = ((float) dispH) / rect.height();

    final float scale = scaleW > scaleH ? scaleH : scaleW;

    float currentScale;

    if (!adjustScale)
    {
      currentScale = getMatrixScale(this.matrix);
    }
    else
    {
      currentScale = scale;
    }

    final float x = (rect.left + rect.right) / 2;
    final float y = (rect.top + rect.bottom) / 2;
    mat.preTranslate(((float) dispW) / 2f, ((float) dispH) / 2f
        - bottomPadding);
    mat.preScale(currentScale, currentScale);
    mat.preTranslate(0 - x, 0 - y);
    setInnerTransformMatrix(mat);

  }

  /**
   * Acts only when the rect's bottom centre currently maps at or below dispH - bottomPadding; it
   * then puts that point horizontally centred on that line.
   */
  public void bottomShowRect(RectF rect, boolean adjustScale, int bottomPadding)
  {
    Matrix mat = new Matrix();
    float[] t = new float[2];
    t[0] = rect.centerX();
    t[1] = rect.bottom;
    matrix.mapPoints(t);

    if (t[1] >= dispH - bottomPadding)
    {
      mat.reset();
      final float scaleW = ((float) dispW) / rect.width();
      final float scaleH = ((float) dispH) / rect.height();

      final float scale = scaleW > scaleH ? scaleH : scaleW;

      float currentScale;

      if (!adjustScale)
      {
        currentScale = getMatrixScale(this.matrix);
      }
      else
      {
        currentScale = scale;
      }

      final float x = (rect.left + rect.right) / 2;
      final float y = (rect.top + rect.bottom) / 2;
      mat.preTranslate(((float) dispW) / 2f, ((float) dispH) - bottomPadding);
      mat.preScale(currentScale, currentScale);
      mat.preTranslate(0 - x, 0 - (rect.top + rect.height()));
      setInnerTransformMatrix(mat);
    }

  }

  /**
   * Skips equal matrices, so listeners and redraws fire only on real changes.
   */
  public void setInnerTransformMatrix(Matrix mat)
  {
    if (!this.matrix.equals(mat))
    {
      this.matrix.set(mat);

      performMatrixChanged();
      invalidate();
    }

  }

  @Override
  public void onStarted(TouchMSRGesture gesture)
  {
    if (!initialMatrix.equals(matrix))
    {
      initialMatrix.set(matrix);
      performMatrixChanged();
    }
  }

  @Override
  public void onUpdated(TouchMSRGesture gesture,
      final Vector2D displacement, double dscale, double rescale,
      final Vector2D centerpoint)
  {
    if (moveEnabled)
    {
      matrix.set(initialMatrix);
      makeTotVariablesMoreAccurate();
      double nscale = totScale * dscale;

      // keep the zoom within its limits
      if (nscale < 1.0 / scaleFactor)
      {
        dscale = 1.0 / (scaleFactor * totScale);
      }
      if (nscale > maxZoom)
      {
        dscale = maxZoom / totScale;
      }

      final float scaleDiminisherOrIncreaser = (float) dscale;

      // Scaling is about the gesture centre in screen coordinates; the translation follows, and
      // fixBounds then clamps the result.
      matrix.postScale(scaleDiminisherOrIncreaser, scaleDiminisherOrIncreaser,
          centerpoint.x, centerpoint.y);

      matrix.postTranslate(displacement.x, displacement.y);
      this.fixBounds();

      performMatrixChanged();
      invalidate();
    }
  }

  /**
   * Holds the inverse matrix passed to passTouchEvent; matrixValues is the scratch array for
   * makeTotVariablesMoreAccurate.
   */
  private Matrix tmpMatrix = new Matrix();
  float[] matrixValues = new float[9];

}
