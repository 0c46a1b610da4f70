/*
 * Draws a set of curves on a zoomable, scrollable canvas, shows each control point as a dot, and
 * lets one finger drag the dot nearest to it. Touches arrive through the ScrollZoomView parent.
 * closestPoint picks the dot, PointMover moves it by the gesture's displacement from where it
 * started, and curvesUpdated rebuilds the paths before invalidate redraws. The view matrix copied
 * in onMatrixChanged is shared by drawing, by the tolerance used to pick a dot and by the
 * stroke-width corrections. Two or more pointers cancel a drag and put the dot back where it
 * started. The optional Delegate can build curve paths, and the TouchDelegate is told of drag
 * progress in screen coordinates.
 */
package com.ralreria.libs.widget.dotview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.ralreria.libs.utils.events.TouchEvent;
import com.ralreria.libs.utils.events.TouchMoveAllGesture;
import com.ralreria.libs.widget.ScrollZoomView;
import com.ralreria.math.MatrixUtils;
import com.ralreria.math.Vector2D;
import com.ralreria.math.Vectord2D;
import com.ralreria.utils.DeviceInfo;

import java.util.ArrayList;

public class DotView extends ScrollZoomView {
    private static final String TAG = "DotView";

    private TouchDelegate touchDelegate;

    boolean isOnDot = false;

    /**
     * Wraps the argument in a Vector2D and uses the same search.
     */
    public Vectord2D closestPoint(Vectord2D v) {
        return closestPoint(new Vector2D(v));
    }

    /**
     * Asks each curve for the index of its own nearest point, then keeps the overall nearest; the
     * strict comparison means that on a tie the earlier curve wins. Returns null when there are no
     * curves or no dot lies within the starting bound. The result is the curve's own array
     * element, not a copy.
     */
    public Vectord2D closestPoint(Vector2D v) {
        Vectord2D cp = null;
        // The bound has no limit when easyTouch is on or a drag is active; otherwise the tolerance
        // in screen pixels is divided by the zoom to get content units. For example, a tolerance
        // of 126 px at scale 2 accepts dots within 63 units.
        double d = easyTouch || pointMover.point!=null? Double.MAX_VALUE : touchTolerance / getScaleAmount();
        for(int i=0; i<curves.size(); i++) {
            Curve curve = curves.get(i);
            Vectord2D p = curve.points[curve.closestPoint(v)];
            double d2 = Math.sqrt(p.dis2(v));
            if(d2 < d) {
                d = d2;
                cp = p;
            }
        }
        return cp;
    }

    /**
     * Checked in onDraw together with movePaint and the tracked point.
     */
    public boolean drawMoveLine = true;

    /**
     * If set to true, a touch always picks the closest dot, however far away it is.
     */
    public boolean easyTouch = true;
    /**
     * the touch tolerance (pixels) while detecting touching points. Only valid when EasyTouch is off.
     */
    double touchTolerance;
    /**
     * When true, curvesUpdated calls rearrange on every curve before rebuilding its path.
     */
    public boolean autoRearrange = true;
    /**
     * When true, the open-curve stroke width is divided by the zoom so it keeps its on-screen
     * width; otherwise it grows and shrinks with the content.
     */
    public boolean scaleOpenCurve = false;

    /**
     * When true, each move of a dragged point is clamped into the content area.
     */
    public boolean limitRange = false;

    /**
     * Copy of the parent's view matrix, concatenated onto the canvas in onDraw; inv is its inverse
     * and is handed to touchEvent.
     */
    Matrix matrix = new Matrix();
    Matrix inv = new Matrix();

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDotView();
    }

    public DotView(Context context) {
        super(context);
        initDotView();
    }

    /**
     * radius and highlightRadius are screen-pixel sizes. The scaled fields hold them divided by
     * the zoom and are recomputed on every onDraw, so dots keep a constant size on screen.
     */
    float radius;
    float highlightRadius;
    float scaledRadius;
    float scaledHighlightRadius;

    /**
     * Does nothing in the layout editor. Otherwise it removes the background, forces a software
     * layer on API 11 and later, resets the radii, sets the parent's minimum touch count to 2 and
     * installs the default paints.
     */
    @TargetApi(11)
    public void initDotView() {
        if(isInEditMode()) return;
        setBackgroundDrawable(null);
        if(DeviceInfo.getAPILevel() >= 11)
            setLayerType(LAYER_TYPE_SOFTWARE, null);

        setRadiiToDefault();
        setDrawingCacheEnabled(false);
        setMinTouches(2);

        autoFitMethod = 6;

        setDefaultPaints();
    }

    /**
     * A paint set to null turns off the part it draws; each drawing branch checks for null before
     * using it.
     */
    Paint dotStrokePaint = new Paint();
    Paint dotStrokeHighlightPaint = new Paint();
    Paint dotFillPaint = new Paint();
    Paint dotFillHighlightPaint = new Paint();
    Paint closeStrokePaint = new Paint();
    Paint closeFillPaint = new Paint();
    Paint openPaint = new Paint();
    Paint movePaint = new Paint();

    /**
     * You have to set all paints when using custom paints setter here.
     * Paints that are null will not be applied.
     */
    public void setCustomPaints(Paint dotStroke, Paint dotStrokeHightlight,
                                Paint dotFill, Paint dotFillHighlight,
                                Paint closeStroke, Paint closeFill,
                                Paint open, Paint move){
        // The given Paint objects are stored, not copied. Drawing changes their stroke width for a
        // moment and then restores it.
        dotStrokePaint = dotStroke;
        dotStrokeHighlightPaint = dotStrokeHightlight;
        dotFillPaint = dotFill;
        dotFillHighlightPaint = dotFillHighlight;
        closeStrokePaint = closeStroke;
        closeFillPaint = closeFill;
        openPaint = open;
        movePaint = move;
    }

    /**
     * Changes the existing Paint objects in place, except the two fill paints, which are set to
     * null so dots are drawn as outlines only. A stroke width of 0 gives Android's one-pixel
     * hairline.
     */
    public void setDefaultPaints(){
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setColor(Color.parseColor("#9E9E9E"));
        dotStrokePaint.setStrokeWidth(0);
        dotStrokePaint.setAntiAlias(true);

        dotStrokeHighlightPaint.setStyle(Paint.Style.STROKE);
        dotStrokeHighlightPaint.setColor(Color.parseColor("#ffffff"));
        dotStrokeHighlightPaint.setStrokeWidth(0);
        dotStrokeHighlightPaint.setAntiAlias(true);

        dotFillPaint = null;

        dotFillHighlightPaint = null;

        closeStrokePaint.setStyle(Paint.Style.STROKE);
        closeStrokePaint.setColor(Color.parseColor("#ffffff"));
        closeStrokePaint.setStrokeWidth(0);
        closeStrokePaint.setAntiAlias(true);

        closeFillPaint.setStyle(Paint.Style.FILL);
        closeFillPaint.setColor(0x32AAF8FF);
        closeFillPaint.setStrokeWidth(0);
        closeFillPaint.setAntiAlias(true);

        openPaint.setStyle(Paint.Style.STROKE);
        openPaint.setColor(0x5F00FFFF);
        // This width is in content units unless scaleOpenCurve divides it by the zoom.
        openPaint.setStrokeWidth(9);
        openPaint.setStrokeCap(Paint.Cap.ROUND);

        movePaint.setStyle(Paint.Style.FILL);
        movePaint.setColor(Color.parseColor("#ffffff"));
        movePaint.setStrokeWidth(0);
        movePaint.setAntiAlias(true);
    }

    /**
     * Logs instead of throwing when the open paint has been set to null.
     */
    public void setOpenPaintStrokeWidth(float width){
        if(openPaint==null)
            Log.e(TAG, "OpenPaint is null.");
        else
            openPaint.setStrokeWidth(width);
    }


    /**
     * The delegate is told when a drag starts, when the dragged point moves and when the drag
     * ends.
     */
    public void setupTouchDelegate(TouchDelegate td){
        touchDelegate = td;
    }

    /**
     * removes all curves
     */
    public void clear() {
        // Ends any drag the delegate knows about and sends a canceled event to pointMover, which
        // puts a dragged point back and releases it, all before the curves are dropped. Nothing is
        // invalidated here.
        if (touchDelegate!=null)
            touchDelegate.onEnded();
        touchEvent.cancel();
        pointMover.onEvent(touchEvent);

        curves.clear();
    }

    /**
     * updates (recreates) all curve's paths
     */
    public void updatePaths() {
        for(int i=0; i<curves.size(); i++) {
            updatePath(i);
        }
    }

    /**
     * updates (recreates) a curve's path
     * @param i the curves index
     */
    public void updatePath(int i) {
        // Resets the curve's controls, then marks its path stale so the curve.updatePath call in
        // drawCurve can rebuild it.
        curves.get(i).defaultControls();
        curves.get(i).pathInvalidated();
    }

    /**
     * Adds a curve
     * @param points The curves control points
     * @param closed should the curve be closed? (i.e. first and last points be connected)
     */
    public void addCurve(Vector2D[] points, boolean closed) {
        addCurve(points, 0, points.length, closed);
    }

    /**
     * Add a curve
     * @param points The curves control points
     * @param start the start index of the group inside of points
     * @param count the number of items in the group
     * @param closed should the curve be closed? (i.e. first and last points be connected)
     */
    public void addCurve(Vector2D[]points, int start, int count, boolean closed) {
        // curvesUpdated then runs over every curve, not only the new one, so rearranging and
        // delegate callbacks repeat for all curves.
        curves.add(new Curve(points, start, count, closed));
        curvesUpdated();
    }

    public void addCurve(Vectord2D[]points, int start, int count, boolean closed) {
        curves.add(new Curve(points, start, count, closed));
        curvesUpdated();
    }

    /**
     * A closed curve is filled and then stroked; an open curve gets one stroke. Dots are drawn
     * last so they sit on top. Stroke widths are divided by the zoom and then restored, so a
     * shared Paint is unchanged afterwards. For example, width 2 at scale 4 draws 0.5 content
     * units, which is 2 screen pixels.
     */
    public void drawCurve(Canvas canvas, Curve curve, int i) {
        curve.updatePath(); // curve path is auto updated if possible
        // draw the curve
        if(curve.closed) {
            if(closeFillPaint != null)
                canvas.drawPath(curve.path, closeFillPaint);
            if(closeStrokePaint != null) {
                float backup = closeStrokePaint.getStrokeWidth();
                closeStrokePaint.setStrokeWidth(backup / getScaleAmount());
                canvas.drawPath(curve.path, closeStrokePaint);
                closeStrokePaint.setStrokeWidth(backup);
            }
        }
        else if(openPaint != null){
            if(scaleOpenCurve){
                float backup = openPaint.getStrokeWidth();
                openPaint.setStrokeWidth(backup / getScaleAmount());
                canvas.drawPath(curve.path, openPaint);
                openPaint.setStrokeWidth(backup);
            }else{
                canvas.drawPath(curve.path, openPaint);
            }
        }
        drawDots(canvas, curve, i);
    }

    private void drawDots(Canvas canvas, Curve curve, int i) {
        // draw the dots
        for (int j = 0; j < curve.points.length; j++) {
            // The match is by identity: the tracked point is the same object as the curve's array
            // element that closestPoint returned.
            boolean highlight = pointMover.point == curve.points[j];
            drawDot(canvas, curve, i, j, highlight);
        }
    }

    /**
     * Holds the value computed by the last onDraw.
     */
    public double getScaledRadius(){
        return scaledRadius;
    }

    /**
     * Gives the dot stroke width in content units at the current zoom.
     */
    public float getDotStrokeWidth(){
        return dotStrokePaint.getStrokeWidth()/getScaleAmount();
    }

    /**
     * A highlighted dot uses the larger highlight radius and the highlight paints. The fill is
     * drawn before the stroke so the outline stays visible.
     */
    public void drawDot(Canvas canvas, Curve curve, int i, int j, boolean highlight){
        float sc = getScaleAmount();
        Vectord2D p = curve.points[j];
        if (highlight) {
            if(dotFillHighlightPaint!=null)
                canvas.drawCircle((float) p.x, (float) p.y, scaledHighlightRadius, dotFillHighlightPaint);
            if(dotStrokeHighlightPaint!=null) {
                float backup =dotStrokeHighlightPaint.getStrokeWidth();
                dotStrokeHighlightPaint.setStrokeWidth(backup / sc);
                canvas.drawCircle((float) p.x, (float) p.y, scaledHighlightRadius, dotStrokeHighlightPaint);
                dotStrokeHighlightPaint.setStrokeWidth(backup);
            }
        } else {
            if(dotFillPaint !=null) {
                canvas.drawCircle((float) p.x, (float) p.y, scaledRadius, dotFillPaint);
            }
            if(dotStrokePaint!=null){
                float backup = dotStrokePaint.getStrokeWidth();
                dotStrokePaint.setStrokeWidth(backup/sc);
                canvas.drawCircle((float) p.x, (float) p.y, scaledRadius, dotStrokePaint);
                dotStrokePaint.setStrokeWidth(backup);
            }
        }
    }

    /**
     * Gets the control points of a curve.
     * @param i  The curves index
     */
    public Vectord2D[] getPoints(int i) {
        // Returns the curve's own array, so changing its elements changes the curve directly.
        return curves.get(i).points;
    }

    /**
     * @return the number of curves
     */
    public int getCurvesCount() {
        return curves.size();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Everything drawn after this is in content coordinates.
        canvas.concat(matrix);

        float sc = getScaleAmount();
        // For example, a highlight radius of 21 px at scale 3 becomes 7 content units, which is
        // drawn back as 21 px on screen.
        scaledHighlightRadius= highlightRadius/sc;
        scaledRadius= radius/sc;

        for(int i=0; i<curves.size(); i++) {
            drawCurve(canvas, curves.get(i), i);
        }

        Vectord2D p = pointMover.point;
        if(drawMoveLine && movePaint!=null && p!=null) {
        }
    }

    /**
     * Scales all points
     * @param s
     */
    public void scalePoints(double s) {
        // Each curve scales its own points; curvesUpdated then rearranges the curves and rebuilds
        // their paths.
        for(int i=0; i<curves.size(); i++) {
            curves.get(i).scale(s);
        }
        curvesUpdated();
    }

    /**
     * Gets the current scale amount of the View
     */
    public float getScaleAmount() {
        // Only the vertical scale factor is read, and it is used for every zoom correction in this
        // view.
        return MatrixUtils.getValue(matrix, Matrix.MSCALE_Y);
    }

    /**
     * Sets dotRadius and dotHighlightRadius to default values
     */
    public void setRadiiToDefault() {
        // At a density of 3 this gives 15 px and 21 px, which makes the touch tolerance 126 px.
        radius = DeviceInfo.dpToPixels(5);
        highlightRadius = DeviceInfo.dpToPixels(7);
        scaledRadius = radius;
        scaledHighlightRadius = highlightRadius;
        touchTolerance = highlightRadius * 6f;
    }

    /**
     * @return the current drawn radius of each dot
     */
    public float getRadius() {
        return radius;
    }

    /**
     * @return the current drawn radius of a highlighted dot
     */
    public float getHighlightRadius() {
        return highlightRadius;
    }

    /**
     * Resets the scaled copy; the next onDraw divides it by the zoom again. There is no redraw
     * here.
     */
    public void setRadius(float r) {
        radius = r;

        scaledRadius = radius;
    }

    /**
     * Also moves the touch tolerance, keeping it at six times the highlight radius.
     */
    public void setHighlightRadius(float r) {
        highlightRadius = r;
        scaledHighlightRadius = highlightRadius;
        touchTolerance = highlightRadius * 6f;
    }

    /**
     * Gets the bounding box for all loaded points.
     */
    public RectF getRectF() {
        return getRectF(new RectF());
    }

    /**
     * Gets the bounding box for all loaded points.
     * @param f The RectF to use
     */
    public RectF getRectF(RectF f) {
        // With no curves, the result is an all-zero rectangle.
        if(curves.size() ==0) {
            f.set(0, 0, 0, 0);
            return f;
        }
        // The first control point seeds all four edges, so the min and max start from real values;
        // the first curve needs at least one control point. top takes the smallest y and bottom
        // the largest.
        f.left = (float)curves.get(0).controlPoints[0].x;
        f.right = f.left;
        f.top = (float)curves.get(0).controlPoints[0].y;
        f.bottom = f.top;
        for(int a=0; a<curves.size(); a++) {
            Vectord2D[] ps = curves.get(a).controlPoints;
            for(Vectord2D p : ps) {
                if(f.left > p.x)
                    f.left = (float)p.x;
                if(f.right < p.x)
                    f.right = (float)p.x;
                if(p.y < f.top)
                    f.top = (float)p.y;
                if(p.y > f.bottom)
                    f.bottom = (float)p.y;
            }
        }
        return f;
    }

    /**
     * Gets the bounding box for a given curve
     */
    public RectF getRectF(int curve) {
        return getRectF(new RectF(), curve);
    }

    public RectF getRectF(RectF f, int curve) {
        // An out-of-range curve index, or a curve with no control points, throws.
        Vectord2D[] ps = curves.get(curve).controlPoints;
        f.left = (float)ps[0].x;
        f.right = f.left;
        f.top = (float)ps[0].y;
        f.bottom = f.top;
        for(Vectord2D p : ps) {
            if(f.left > p.x)
                f.left = (float)p.x;
            if(f.right < p.x)
                f.right = (float)p.x;
            if(p.y < f.top)
                f.top = (float)p.y;
            if(p.y > f.bottom)
                f.bottom = (float)p.y;
        }
        return f;
    }

    /**
     * called whenever a curve is updated. If curve rearrangement is enabled, does that and updates curve's path
     */
    public void curvesUpdated() {
        // The delegate, if set, gets the curve's path rewound to empty and may fill it. If it
        // returns true, its path is kept; if it returns false, or there is no delegate, updatePath
        // rebuilds the default path.
        for(int a=0; a<curves.size(); a++) {
            Curve curve = curves.get(a);
            if(autoRearrange) curve.rearrange();
            boolean updated = false;
            if(delegate!=null) {
                Path p = curve.path;
                p.rewind();
                updated = delegate.curveUpdated(this, a, curve, p);
                curve.pathInvalidated();
            }
            if(!updated) updatePath(a);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent is skipped in the layout editor, as in initDotView.
        if(isInEditMode()) return;
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }
    @Override
    public void onContentSizeChanged(int width, int height){
        super.onContentSizeChanged(width, height);
        // Redraws only when there is something to draw.
        if(curves.size()!=0)
            invalidate();
    }
    @Override
    public void onMatrixChanged(Matrix m){
        super.onMatrixChanged(m);
        // Keeps a local copy and its inverse. touchEvent, which is used for the cancel events
        // built in this class, receives the inverse.
        matrix.set(m);
        matrix.invert(inv);
        touchEvent.setMatrix(inv);
    }

    /**
     * Holds the dragged point by reference and remembers where it started. Each gesture update
     * sets the point to its start plus the total displacement, so updates never build on each
     * other. A non-null point means a drag is active.
     */
    public static class PointMover implements TouchMoveAllGesture.OnStartedListener, TouchMoveAllGesture.OnUpdatedListener {
        Vectord2D point;
        Vector2D startPoint=new Vector2D();
        Vector2D startPos=new Vector2D();
        Vector2D mMovedTo=new Vector2D();
        Vector2D displacement = new Vector2D();
        boolean bounded = false;
        boolean isMoving = false;
        Vector2D smallestValues = new Vector2D();
        Vector2D largestValues = new Vector2D();

        TouchMoveAllGesture touchMove = new TouchMoveAllGesture();
        int pointsGot=0;

        public PointMover(){
            touchMove.setOnStartedListener(this);
            touchMove.setOnUpdatedListener(this);
            touchMove.setResetable(false);
        }
        /**
         * Starts tracking p and records its current position as the place to return to on cancel.
         */
        public void setTrackingPoint(Vectord2D p){
            point = p;
            startPoint.set(point);
            pointsGot = 0;
            isMoving = true;
        }
        public Vectord2D getTrackingPoint(){
            return point;
        }
        public void onEvent(TouchEvent e){
            // The gesture runs first, so any update in the same event is applied before a cancel
            // puts the point back.
            touchMove.onTouchEvent(e);

            // a canceled gesture puts the point back where it started
            if(e.getCanceled() && point !=null){
                point.set(startPoint);
                point = null;
            }
        }

        public void cancel(){
            touchMove.cancel();
            point.set(startPoint);
            point = null;
            isMoving = false;
        }

        /**
         * Releases the point without restoring it, so the moved position stays.
         */
        public void done(){
            point = null;
            isMoving = false;
        }

        @Override
        public void onUpdated(TouchMoveAllGesture v, Vector2D displacement) {
            // For a start of (10,20) and a displacement of (5,-3) the point goes to (15,17); a
            // later update of (6,-3) gives (16,17), not (21,14).
            point.set(startPoint);
            point.add(displacement);
        }

        @Override
        public void onStarted(TouchMoveAllGesture v) {
            // Records the point's position at the moment the gesture begins.
            startPoint.set(point);
        }
    }
    /**
     * Besides dragging, its point marks the dot to highlight and lifts the tolerance limit in
     * closestPoint.
     */
    PointMover pointMover =new PointMover();
    Vector2D curPoint = new Vector2D();
    /**
     * The list that drawing, hit-testing, bounds and updates all read.
     */
    public ArrayList<Curve> curves = new ArrayList<Curve>();
    public Delegate delegate;
    /**
     * A delegate that returns true has built the curve's path itself; returning false makes
     * DotView build the default path.
     */
    public interface Delegate {
        public boolean curveUpdated(DotView v, int i, Curve curve, Path path);
    }

    public boolean transferTouches = false;
    /**
     * Reused event, copied from an incoming one where needed and marked canceled to end a drag.
     */
    TouchEvent touchEvent = new TouchEvent();
    Vector2D touchPoint = new Vector2D();

    /**
     * Handles three cases: two or more pointers cancel any drag; one pointer near a dot drags it;
     * one pointer with no dot in reach cancels a drag in progress. Returns true when one of these
     * acted.
     */
    @Override
    public boolean onTouchEvent(TouchEvent e) {
        boolean consumed = false;

        // The parent sees every event first, whatever this method does.
        super.onTouchEvent(e);

        if(e.getPointerCount()>=2){
            if(touchDelegate!=null)
                touchDelegate.onEnded();
            // The copy is marked canceled so pointMover puts the dragged point back before the
            // curves are rebuilt.
            touchEvent.set(e);
            touchEvent.cancel();
            pointMover.onEvent(touchEvent);
            curvesUpdated();
            invalidate();
            consumed = true;
        }else {
            e.getPoint(0, touchPoint);
            Vectord2D cp = closestPoint(touchPoint);
            if(cp!=null) {
                if(e.getLastAction()==MotionEvent.ACTION_DOWN) {
                    // The point is set here directly; its start position is recorded by
                    // PointMover.onStarted when the gesture begins, not by setTrackingPoint.
                    pointMover.point = cp;
                    if (touchDelegate!=null){
                        tempTouch.set(touchPoint);
                        tempMove.set(pointMover.point);
                        // Both positions are mapped from content back to screen coordinates for
                        // the delegate.
                        MatrixUtils.mapPoint(matrix, tempTouch);
                        MatrixUtils.mapPoint(matrix, tempMove);
                        touchDelegate.onStarted(tempMove,
                                tempTouch);
                    }
                }

                curPoint.set(touchPoint);
                pointMover.onEvent(e);
                if(limitRange && pointMover.point!=null) {
                    // For 800 by 600 content the limits are 0 to 799 and 0 to 599, so a point
                    // dragged to (-5,650) ends at (0,599).
                    pointMover.point.clamp(0, 0, getContentWidth() - 1, getContentHeight() - 1);
                }

                if(e.getLastAction()==MotionEvent.ACTION_MOVE &&
                        touchDelegate!=null&&
                        pointMover.point!=null){
                    tempTouch.set(touchPoint);
                    tempMove.set(pointMover.point);
                    MatrixUtils.mapPoint(matrix, tempTouch);
                    MatrixUtils.mapPoint(matrix, tempMove);
                    touchDelegate.onChanged(tempMove,
                            tempTouch);
                }

                if(e.getLastAction()==MotionEvent.ACTION_UP) {
                    // Lifting the finger releases the point without restoring it, so the new
                    // position is kept.
                    pointMover.point = null;
                    if(touchDelegate!=null)
                        touchDelegate.onEnded();
                }
                // Every handled single-pointer event rebuilds the paths and redraws.
                curvesUpdated();
                invalidate();
                consumed = true;
            } else {
                if(pointMover.point!=null) {
                    if(touchDelegate!=null)
                        touchDelegate.onEnded();
                    touchEvent.set(e);
                    touchEvent.cancel();
                    pointMover.onEvent(touchEvent);
                    curvesUpdated();
                    invalidate();
                    consumed = true;
                }
            }
        }

        return consumed;
    }

    /**
     * Does the same as the multi-touch branch, but uses the stored touchEvent as it is instead of
     * copying an incoming one.
     */
    public void performTouchCancel(){
        if(touchDelegate!=null)
            touchDelegate.onEnded();
        touchEvent.cancel();
        pointMover.onEvent(touchEvent);
        curvesUpdated();
        invalidate();
    }

    /**
     * Runs only when touch is enabled and there are curves. The parent's return value is ignored,
     * and only single-pointer events report as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean consumed = false;

        if(isEnableTouchEvent() && curves.size()!=0){
            super.onTouchEvent(e);

            if(e.getPointerCount()<2)
                consumed = true;
        }

        return consumed;
    }

    /**
     * Both vectors are in screen coordinates: pos is the dragged point and touched is where the
     * finger is.
     */
    public interface TouchDelegate {
        void onStarted(Vector2D pos, Vector2D touched);
        void onChanged(Vector2D pos, Vector2D touched);
        void onEnded();
    }
    /**
     * Scratch vectors reused for each call to the touch delegate.
     */
    Vector2D tempTouch = new Vector2D();
    Vector2D tempMove = new Vector2D();
}
