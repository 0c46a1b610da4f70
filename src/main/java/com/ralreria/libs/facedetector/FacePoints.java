package com.ralreria.libs.facedetector;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.ralreria.libs.data.PListParser;
import com.ralreria.math.MFRect;
import com.ralreria.math.Vector2D;
import com.ralreria.math.Vector2DUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds 25 face landmarks in one flat array plus two irises. The layout is left eye 0-3, right eye
 * 4-7, left brow 8-10, right brow 11-13, outer lip 14-20 and inner lip 21-24. The *_INDEX and
 * *_LENGTH constants must stay contiguous and sum to mTotalNumFacePoints.
 */
public class FacePoints implements Serializable {
	private static final long serialVersionUID = 1L;
	final String TAG = FacePoints.class.getSimpleName();

	// indexes to lists and arrays
	public static final int NUM_EYES = 2;
	public static final int LE_INDEX = 0;
	public static final int RE_INDEX = 4;
	public static final int LB_INDEX = 8;
	public static final int RB_INDEX = 11;
	public static final int OL_INDEX = 14;
	public static final int IL_INDEX = 21;
	// lengths
	public static final int EYE_LENGTH = 4;
	public static final int BROW_LENGTH = 3;
	public static final int OUTLIP_LENGTH = 7;
	public static final int INLIP_LENGTH = 4;

	private boolean mIsMouthOpen = false;
	private int mTotalNumFacePoints = IL_INDEX + INLIP_LENGTH; // Eyes, Eyebrows, Mouth
	private Vector2D[] mAllFacePoints = new Vector2D[mTotalNumFacePoints];
	private IrisData[] mIris;
	private int[] mDetectedFaceboxCoords;

	//==============================================================================================
	public FacePoints() {
		Vector2DUtils.allocate(mAllFacePoints);
		// allocate irises data
		mIris = new IrisData[NUM_EYES];
		mIris[0] = new IrisData();
		mIris[1] = new IrisData();
		mDetectedFaceboxCoords = new int[4];
		for (int i=0; i<mDetectedFaceboxCoords.length; i++) {
			mDetectedFaceboxCoords[i] = 0;
		}
	}

	//==============================================================================================
	/**
	 * Checks each point to see if X and Y exceed the boundaries of
	 * width and height. If X or Y exceeds its dimension boundary 
	 * it is set to the corresponding dimension boundary. 
	 * 
	 * @param width Boundary for width
	 * @param height Boundary for height
	 */
	public void clampPoints(int width, int height) {
		// Clamping is inclusive: x ends in [0, w] and y in [0, h], not [0, w-1]. Iris radii are
		// left unchanged.
		clampPoints(mAllFacePoints, width, height);
		clampPoint(mIris[0].center, width, height);
		clampPoint(mIris[1].center, width, height);
	}
	private static void clampPoint(Vector2D point, int w, int h) {
		if (point.x < 0f) {
			point.x = 0f;
		}
		if (point.y < 0f) {
			point.y = 0f;
		}
		if (point.x > w) {
			point.x = w;
		}
		if (point.y > h) {
			point.y = h;
		}
	}
	private static void clampPoints(Vector2D[] points, int w, int h) {
		int n = points.length;
		for (int i=0; i<n; i++) {
			clampPoint(points[i], w, h);
		}
	}
	
	//==============================================================================================
	/**
	 * Sets all inner lip points to zero.
	 */
	public void clearInnerLipPoints() {
		// getInnerLip fills a separate array, so zeroing it alone leaves the stored points
		// unchanged. The write-back below is required.
		Vector2D[] pointsIL = getInnerLip();
		for (int i = 0; i < pointsIL.length; i++) {
			pointsIL[i].set(0, 0);
		}
		setFacePoints(pointsIL, IL_INDEX, pointsIL.length);
	}

	//==============================================================================================
	/**
	 * Gets all face points
	 * 
	 * @return a copy of all face points
	 */
	public Vector2D[] getAllFacePoints() {
		Vector2D[] copyOfFacePoints = new Vector2D[mTotalNumFacePoints];
		Vector2DUtils.allocate(copyOfFacePoints);
		for (int i = 0; i < mTotalNumFacePoints; i++) {
			copyOfFacePoints[i].set(mAllFacePoints[i].x,mAllFacePoints[i].y);
		}
		return copyOfFacePoints;
	}

	//==============================================================================================
	public Vector2D getFacePoint(int index) {
		return new Vector2D(mAllFacePoints[index]);
	}

	//==============================================================================================
	public Vector2D[] getModelPoints() {
		// Only slots 1, 3 and 5 are computed. Slots 0, 2 and 4 stay at a default-constructed
		// Vector2D.
		Vector2D[] pointsSM = new Vector2D[6];
		pointsSM[0] = new Vector2D();
		pointsSM[2] = new Vector2D();
		pointsSM[4] = new Vector2D();
		Vector2D[] pointsLE = this.getLeftEye();
		Vector2D[] pointsRE = this.getRightEye();
		// Averages the x-span from point 0 to point 2 of both eyes. For example, eyes spanning
		// 100..140 and 200..240 give 40. Then slot 1 is (80, y+40), slot 5 is (260, y+40), and
		// slot 3 is (170, y+40-150).
		float interOrbital = ( (pointsLE[2].x - pointsLE[0].x + (pointsRE[2].x - pointsRE[0].x)) ) / 2f;
		float le_x, le_y, re_x, re_y;
		le_x = pointsLE[0].x - (0.5f * interOrbital);
		le_y = pointsLE[0].y + interOrbital;
		pointsSM[1] = new Vector2D(new float[] {le_x, le_y});
		re_x = pointsRE[2].x + (0.5f * interOrbital);
		re_y = pointsRE[2].y + interOrbital;
		pointsSM[5] = new Vector2D(new float[] {re_x, re_y});
		float ch_y = (le_y + re_y) / 2f;
		ch_y = ch_y - (1.6666666f * (re_x-le_x) / 2f );
		pointsSM[3] = new Vector2D(new float[] {(le_x+re_x)/2f, ch_y});
		return pointsSM;
	}

	//==============================================================================================
	/**
	 * Get iris center
	 * 
	 * @param isLeft Indicate which iris center to get. If true, it return iris
	 *               center of left eye, otherwise it return iris center of 
	 *               right eye.
	 * @return Center of iris
	 */
	public Vector2D getIrisCenter(boolean isLeft) {
		return isLeft ? mIris[0].center.newCopy() : mIris[1].center.newCopy();
	}

	//==============================================================================================
	/**
	 * Get iris radius
	 * 
	 * @param isLeft Indicate which iris radius to return. If it is true,
	 *               return left iris radius, otherwise it return right
	 *               iris radius.
	 * @return Iris radius
	 */
	public int getIrisRadius(boolean isLeft) {
		return isLeft ? mIris[0].radius : mIris[1].radius;
	}

	//==============================================================================================
	/**
	 * Gets the total number of points
	 * @return Total number of face points
	 */
	public int getLength() {
		return mTotalNumFacePoints;
	}

	//==============================================================================================
	/**
	 * Get left eye points
	 * @return left eye points in the array of Vector2D objects of length FacePoints.EYE_LENGTH
	 */
	public Vector2D[] getLeftEye() {
		Vector2D[] copyOfLeftEyePoints = new Vector2D[EYE_LENGTH];
		Vector2DUtils.allocate(copyOfLeftEyePoints);
		for (int i = 0; i < copyOfLeftEyePoints.length; i++) {
			copyOfLeftEyePoints[i].set(mAllFacePoints[i + LE_INDEX]);
		}
		return copyOfLeftEyePoints;
	}

	//==============================================================================================
	/**
	 * Get right eye points
	 * @return right eye points in the array of Vector2D objects of length FacePoints.EYE_LENGTH
	 */
	public Vector2D[] getRightEye() {
		Vector2D[] copyOfRightEyePoints = new Vector2D[EYE_LENGTH];
		Vector2DUtils.allocate(copyOfRightEyePoints);
		for (int i = 0; i < copyOfRightEyePoints.length; i++) {
			copyOfRightEyePoints[i].set(mAllFacePoints[i + RE_INDEX]);
		}
		return copyOfRightEyePoints;
	}

	//==============================================================================================
	/**
	 * Get left brow points
	 * @return left brow points in the array of Vector2D objects of length FacePoints.BROW_LENGTH
	 */
	public Vector2D[] getLeftBrow() {
		Vector2D[] copyOfLeftBrowPoints = new Vector2D[BROW_LENGTH];
		Vector2DUtils.allocate(copyOfLeftBrowPoints);
		for (int i = 0; i < copyOfLeftBrowPoints.length; i++) {
			copyOfLeftBrowPoints[i].set(mAllFacePoints[i + LB_INDEX]);
		}
		return copyOfLeftBrowPoints;
	}

	//==============================================================================================
	/**
	 * Get right brow points
	 * @return right brow points in the array of Vector2D objects of length FacePoints.BROW_LENGTH
	 */
	public Vector2D[] getRightBrow() {
		Vector2D[] copyOfRightBrowPoints = new Vector2D[BROW_LENGTH];
		Vector2DUtils.allocate(copyOfRightBrowPoints);
		for (int i = 0; i < copyOfRightBrowPoints.length; i++) {
			copyOfRightBrowPoints[i].set(mAllFacePoints[i + RB_INDEX]);
		}
		return copyOfRightBrowPoints;
	}

	//==============================================================================================
	/**
	 * Get outer lip points
	 * @return outer lip points in the array of Vector2D objects of length FacePoints.OUTLIP_LENGTH
	 */
	public Vector2D[] getOuterLip() {
		Vector2D[] copyOfMouthPoints = new Vector2D[OUTLIP_LENGTH];
		Vector2DUtils.allocate(copyOfMouthPoints);
		for (int i = 0; i < copyOfMouthPoints.length; i++) {
			copyOfMouthPoints[i].set(mAllFacePoints[i + OL_INDEX]);
		}
		return copyOfMouthPoints;
	}

	//==============================================================================================
	/**
	 * Get inner lip points
	 * @return inner lip points in the array of Vector2D objects of length FacePoints.INLIP_LENGTH
	 */
	public Vector2D[] getInnerLip() {
		Vector2D[] inLipPoints = new Vector2D[INLIP_LENGTH];
		Vector2DUtils.allocate(inLipPoints);
		for (int i = 0; i < inLipPoints.length; i++) {
			inLipPoints[i].set(mAllFacePoints[i + IL_INDEX]);
		}
		return inLipPoints;
	}

	//==============================================================================================
	public boolean getIsMouthOpen() {
		return mIsMouthOpen;
	}

	//==============================================================================================
	public void getBrowBox(RectF boxF, boolean isLeft) {
		Vector2D[] browPoints;
		if (isLeft) {
			browPoints = getLeftBrow();
		} else {
			browPoints = getRightBrow();
		}
		MFRect mfBrowBounds = new MFRect(browPoints);
		mfBrowBounds.convertTo(boxF);
	}

	//==============================================================================================
	public void getBrowPath(Path path, boolean isLeft) {
		Vector2D[] browPoints;
		if(isLeft) {
			browPoints = getLeftBrow();
		} else {
			browPoints = getRightBrow();
		}
		// rewind() clears any previous contents so repeated calls don't append segments.
		path.rewind();
		path.moveTo(browPoints[0].x, browPoints[0].y);
		// Each curve's control point sits midway in x between its end points. Its y is taken from
		// the middle brow point, so both halves peak at point 1's height.
		path.quadTo((browPoints[0].x+browPoints[1].x)/2.0f, browPoints[1].y, browPoints[1].x, browPoints[1].y);
		path.quadTo((browPoints[1].x+browPoints[2].x)/2.0f, browPoints[1].y, browPoints[2].x, browPoints[2].y);
	}

	//==============================================================================================
	public float getBrowWidth() {
		RectF boxF = new RectF();
		getEyeBox(boxF, true);
		// This is measured from the eye boxes. It gives a quarter of the smaller of the two eyes'
		// larger box side. For example, eye boxes 40x16 and 36x14 give 9.
		float lbx = Math.max(boxF.width(), boxF.height());
		getEyeBox(boxF, false);
		float rbx = Math.max(boxF.width(), boxF.height());
		return Math.min(lbx, rbx) / 4f;
	}
	
	//==============================================================================================
	public void getEyeBox(RectF boxF, boolean isLeft) {
		Vector2D[] eyePoints;
		if (isLeft) {
			eyePoints = this.getLeftEye();
		} else {
			eyePoints = this.getRightEye();
		}
		MFRect mfRegBounds = new MFRect(eyePoints);
		mfRegBounds.convertTo(boxF);
	}

	//==============================================================================================
	/**
	 * Get the box that cover both eye and corresponding brow.
	 * 
	 * @param boxF The box where the result is stored
	 * @param isLeft Indicate whether it is for left or right eye and brow.
	 */
	public void getEyeAndBrowBox(RectF boxF, boolean isLeft) {
		MFRect mfRegBounds = new MFRect();
		Vector2D[] eyePointsArray = isLeft ? this.getLeftEye() : this.getRightEye();
		// set() starts the bounds from the eye points; add() then widens them to include the brow.
		mfRegBounds.set(eyePointsArray);
		Vector2D[] browPointsArray = isLeft ? this.getLeftBrow() : this.getRightBrow();
		mfRegBounds.add(browPointsArray);
		mfRegBounds.convertTo(boxF);
	}
	
	//==============================================================================================
	public void getEyeRegion(RectF boxF) {
		MFRect mfRegBounds = new MFRect();
		mfRegBounds.set(this.getLeftEye());
		mfRegBounds.add(this.getRightEye());
		mfRegBounds.convertTo(boxF);
	}

	//==============================================================================================
	public void getEyePath(Path path, boolean isLeft) {
		Vector2D[] pointsArray;
		if (isLeft) {
			pointsArray = this.getLeftEye();
		} else {
			pointsArray = this.getRightEye();
		}
		path.rewind();
		path.moveTo(pointsArray[0].x, pointsArray[0].y);
		// The four segments end back at point 0, closing the outline without close(). The control
		// y alternates between point 1 and point 3.
		path.quadTo((pointsArray[0].x+pointsArray[1].x)/2.0f, pointsArray[1].y, pointsArray[1].x, pointsArray[1].y);
		path.quadTo((pointsArray[1].x+pointsArray[2].x)/2.0f, pointsArray[1].y, pointsArray[2].x, pointsArray[2].y);
		path.quadTo((pointsArray[2].x+pointsArray[3].x)/2.0f, pointsArray[3].y, pointsArray[3].x, pointsArray[3].y);
		path.quadTo((pointsArray[3].x+pointsArray[0].x)/2.0f, pointsArray[3].y, pointsArray[0].x, pointsArray[0].y);
	}
	
	//==============================================================================================
	public void getFaceBox(RectF boxF) {
		MFRect mfFaceBounds = new MFRect();
		mfFaceBounds.set(this.getLeftEye());
		Vector2D[] vecBrow = this.getLeftBrow();
		// Brows for which isZero holds are left out of the box. The eyes and outer lip are always
		// included.
		if (!Vector2DUtils.isZero(vecBrow)) {
			mfFaceBounds.add(vecBrow);
		}
		mfFaceBounds.add(this.getRightEye());
		vecBrow = this.getRightBrow();
		if(!Vector2DUtils.isZero(vecBrow)) {
			mfFaceBounds.add(vecBrow);
		}
		mfFaceBounds.add(this.getOuterLip());
		mfFaceBounds.convertTo(boxF);
	}

	//==============================================================================================
	/**
	 * 
	 * @return The bounding box (in rectangle format) detected by face detector or matcher. 
	 */
	public Rect getFaceBoxDetected() {
		// Coordinates are stored as left, top, right, bottom, in Rect constructor order. They are
		// all zero until setDetectedFaceboxCoordinates is called.
		Rect rect = new Rect(mDetectedFaceboxCoords[0], mDetectedFaceboxCoords[1],
				mDetectedFaceboxCoords[2], mDetectedFaceboxCoords[3]);
		return rect;
	}

	//==============================================================================================
	public void getInnerLipBox(RectF boxF) {
		MFRect mfInnerLipBounds = new MFRect(getInnerLip());
		mfInnerLipBounds.convertTo(boxF);
	}

	//==============================================================================================
	public void getInnerLipPath(Path path) {
		Vector2D[] pointsArray = this.getInnerLip();
		path.rewind();
		path.moveTo(pointsArray[0].x, pointsArray[0].y);
		path.quadTo((pointsArray[0].x+pointsArray[1].x)/2.0f, pointsArray[1].y, pointsArray[1].x, pointsArray[1].y);
		path.quadTo((pointsArray[1].x+pointsArray[2].x)/2.0f, pointsArray[1].y, pointsArray[2].x, pointsArray[2].y);
		path.quadTo((pointsArray[2].x+pointsArray[3].x)/2.0f, pointsArray[3].y, pointsArray[3].x, pointsArray[3].y);
		path.quadTo((pointsArray[3].x+pointsArray[0].x)/2.0f, pointsArray[3].y, pointsArray[0].x, pointsArray[0].y);
	}

	//==============================================================================================
	public void getNoseBox(RectF boxF) {
		RectF leftEyeBox = new RectF(), rightEyeBox = new RectF(), outerLipBox = new RectF();
		getEyeBox(leftEyeBox, true);
		getEyeBox(rightEyeBox, false);
		getOuterLipBox(outerLipBox);
		// The nose spans from 40% into the left eye box to 60% into the right eye box. Vertically
		// it is inset by half the mean eye height below the mean eye top and above the outer lip
		// top.
		boxF.left = leftEyeBox.left + leftEyeBox.width()*0.4f;
		boxF.top = (leftEyeBox.top + rightEyeBox.top) / 2f + (leftEyeBox.height() + rightEyeBox.height()) / 2f * 0.5f;
		boxF.right = rightEyeBox.left + rightEyeBox.width()*0.6f;
		boxF.bottom = outerLipBox.top - (leftEyeBox.height() + rightEyeBox.height()) / 2f * 0.5f;
	}

	//==============================================================================================
	public void getOuterLipBox(RectF boxF) {
		MFRect mfOuterLipBounds = new MFRect(getOuterLip());
		mfOuterLipBounds.convertTo(boxF);
	}

	//==============================================================================================
	public void getOuterLipPath(Path path) {
		Vector2D[] pointsArray = this.getOuterLip();

		path.rewind();
		path.moveTo(pointsArray[0].x, pointsArray[0].y);

		// quadratic bezier: QuadTo	x1,y1,		x2,y2
		path.quadTo((pointsArray[0].x+pointsArray[1].x)/2.0f, pointsArray[1].y, pointsArray[1].x, pointsArray[1].y);
		// The control points for 1→2 and 2→3 sit at two thirds of the way toward point 2 in x.
		// This keeps the top center of the lip more pointed than a midpoint control would.
		path.quadTo( pointsArray[1].x*0.33333334f+pointsArray[2].x*0.6666667f, pointsArray[1].y, 	pointsArray[2].x, pointsArray[2].y);
		path.quadTo( pointsArray[2].x*0.6666667f+pointsArray[3].x*0.33333334f, pointsArray[3].y, 	pointsArray[3].x, pointsArray[3].y);
		path.quadTo((pointsArray[3].x+pointsArray[4].x)/2.0f, pointsArray[3].y, pointsArray[4].x, pointsArray[4].y);
		path.quadTo((pointsArray[4].x+pointsArray[5].x)/2.0f, pointsArray[5].y, pointsArray[5].x, pointsArray[5].y);
		// The bottom edge between points 5 and 6 is a straight segment.
		path.lineTo(pointsArray[6].x,pointsArray[6].y);
		path.quadTo((pointsArray[6].x+pointsArray[0].x)/2.0f, pointsArray[6].y, pointsArray[0].x, pointsArray[0].y);
	}

	//==============================================================================================
	public void scalePoints(float s) {
		Vector2DUtils.scale(mAllFacePoints, s);
		// Iris radii are truncated to int after scaling (see IrisData.scale).
		mIris[0].scale(s);
		mIris[1].scale(s);
	}
	
	//==============================================================================================
	public void set(FacePoints newFacePoints) {
		// This always holds between FacePoints instances, since every instance has 25 points.
		if (mTotalNumFacePoints != newFacePoints.mTotalNumFacePoints) {
			throw new IllegalArgumentException("Total number of face points should be the same.");
		}
		for (int i=0; i<mTotalNumFacePoints; i++) {
			mAllFacePoints[i].set(newFacePoints.mAllFacePoints[i]);
		}
		mIsMouthOpen = newFacePoints.mIsMouthOpen;
		// The detected face box coordinates are not copied, so copy() returns zeros for
		// getFaceBoxDetected.
		mIris[0].set(newFacePoints.mIris[0]);
		mIris[1].set(newFacePoints.mIris[1]);
	}

	//==============================================================================================
	public void setFacePoints(String[] strPoints) {
		// Exactly 25 strings are required. Each is parsed into the point with the same index.
		if (strPoints.length != mTotalNumFacePoints) {
			throw new RuntimeException("FacePoints object expects "+mTotalNumFacePoints+" face points but received "+strPoints.length);
		}
		for(int i=0; i<mTotalNumFacePoints; i++) {
			mAllFacePoints[i].fromString(strPoints[i]);
		}
	}

	//==============================================================================================
	/**
	 * Set string point vector2d values at given index to mAllPoints
	 * 
	 * @param strPoint delimited string of two float values
	 * @param index index of point
	 */
	public void setFacePoints(String strPoint,int index) {
		mAllFacePoints[index].fromString(strPoint);
	}

	//==============================================================================================
	/**
	 * Set the face point at the given index.
	 * 
	 * @param point new point value
	 * @param index index of point
	 */
	public void setFacePoint(Vector2D point,int index) {
		mAllFacePoints[index].set(point);
	}

	//==============================================================================================
	public void setFacePoints(Vector2D[] points, int offset, int length) {
		// No bounds are checked. offset+length must not exceed 25, and points must hold at least
		// length entries.
		for(int i=0; i<length; i++) {
			setFacePoint(points[i],offset+i);
		}
	}

	//==============================================================================================
	public void setIsMouthOpen(boolean isMouthOpen)
	{
		mIsMouthOpen = isMouthOpen;
	}

	//==============================================================================================
	/**
	 * Set corresponding iris center and radius for left or right eye.
	 * 
	 * @param center Iris center
	 * @param rad Iris Radius
	 * @param isLeft Indicate whether it is left or right eye.
	 */
	public void setIris(Vector2D center, int rad, boolean isLeft) {
		setIris(center.x, center.y, rad, isLeft);
	}

	//==============================================================================================
	/**
	 * Set corresponding iris center and radius for left or right eye.
	 * 
	 * @param centerX Center x for left or right iris
	 * @param centerY Center y for left or right iris
	 * @param rad Radius of left or right iris
	 * @param isLeft Indicate whether it is left or right eye.
	 */
	public void setIris(float centerX, float centerY, int rad, boolean isLeft) {
		setIrisRadius(rad, isLeft);
		setIrisCenter(centerX, centerY, isLeft);
	}

	//==============================================================================================
	/**
	 * Set left or right iris center.
	 * 
	 * @param x Center value of X
	 * @param y Center value of Y
	 * @param isLeft whether it is left or right eye
	 */
	public void setIrisCenter(float x, float y, boolean isLeft) {
		if (isLeft) {
			mIris[0].center.x = x;
			mIris[0].center.y = y;
		} else {
			mIris[1].center.x = x;
			mIris[1].center.y = y;
		}
	}

	//==============================================================================================
	/**
	 * Set left or right iris radius.
	 * 
	 * @param rad Radius of iris
	 * @param isLeft Whether it is left or right eye.
	 */
	public void setIrisRadius(int rad, boolean isLeft) {
		if (isLeft) {
			mIris[0].radius = rad;
		} else {
			mIris[1].radius = rad;
		}
	}

	//==============================================================================================
	/**
	 * Crop points within rect.
	 * 
	 * @param rect The rect to crop the points to.
	 */
	public void cropTo(Rect rect) {
		// move all points by the left and top of the rect
		shiftAllPoints(-rect.left, -rect.top);
		// clamp all points within the width and height
		clampPoints(rect.width(), rect.height());
	}

	//==============================================================================================
	/**
	 * Shift all face points for dx and dy.
	 * 
	 * @param dx The movement in x
	 * @param dy The movement in y
	 */
	public void shiftAllPoints(float dx, float dy) {
		// vectors of facepoints
		Vector2D[] pointsArray = mAllFacePoints; 
		int length = pointsArray.length;
		for(int i=0; i<length; i++) {
			Vector2D v = pointsArray[i];
			v.move(dx, dy);
		}
		// iris
		mIris[0].move(dx, dy);
		// Only iris centers move; radii are unaffected by a translation.
		mIris[1].move(dx, dy);
	}

	//==============================================================================================
	/**
	 * Save face points in a binary format file 
	 * 
	 * @param dout The stream of file where the face points are saved to.
	 * @param scale Scale before saving
	 * @throws IOException If cannot write to the file such as 
	 * 		   running out storage or the file
	 * 		   does not exist or inaccessible.
	 */
	public void save(DataOutputStream dout, float scale) throws IOException
	{
		if (dout == null)
		{
			throw new NullPointerException("Output Data stream is null.");
		}

		// Each record is 25 float pairs (200 bytes), one boolean (1 byte) and two irises of float,
		// float, int (12 bytes each), so 225 bytes in all. The detected face box is not part of
		// the record.
		Log.d(TAG, "Save face points " + mAllFacePoints[0].x + " x " + mAllFacePoints[0].y);
		
		// face points
		for(int i=0; i<mAllFacePoints.length; i++) {
			dout.writeFloat(mAllFacePoints[i].x*scale);
			dout.writeFloat(mAllFacePoints[i].y*scale);
		}
		// is mouth open
		dout.writeBoolean(mIsMouthOpen);
		// left iris center and radius
		dout.writeFloat(mIris[0].center.x*scale);dout.writeFloat(mIris[0].center.y*scale);
		// The radius is rounded after scaling, unlike IrisData.scale, which truncates. For
		// example, radius 5 at scale 1.5 is saved as 8.
		dout.writeInt(Math.round(mIris[0].radius*scale));
		// right iris center and radius
		dout.writeFloat(mIris[1].center.x*scale); dout.writeFloat(mIris[1].center.y*scale);
		dout.writeInt(Math.round(mIris[1].radius*scale));
	}

	//==============================================================================================
	/**
	 * Load face points from file.
	 * 
	 * @param din The file where the points load from.
	 * @throws IOException If cannot read the file.
	 */
	public void load(DataInputStream din) throws IOException {
		if (din == null) {
			throw new IOException("Input Data stream is null.");
		}

		// face points
		for(int i=0; i<mTotalNumFacePoints; i++) {
			// Java evaluates arguments left to right, so x is read before y. This matches the
			// order save() writes them.
			mAllFacePoints[i].set(din.readFloat(),din.readFloat());
		}

		// is mouth open
		mIsMouthOpen = din.readBoolean();
		// left iris center and radius
		setIris(din.readFloat(), din.readFloat(), din.readInt(), true);
		// right iris center and radius
		setIris(din.readFloat(), din.readFloat(), din.readInt(), false);
	}

	//==============================================================================================
	/**
	 * Loads face points from a plist file (apple property list)
	 * @param plistFilePath full path file to .plist (apple property list)
	 * @param modelIndex index of model
	 * @return true if the face points were loaded
	 * */
	public boolean load(String plistFilePath, int modelIndex) {
		boolean loaded = false;

		// A negative index only logs and returns false.
		if (modelIndex < 0) {
			Log.e(TAG, "Model index out of bound: "+modelIndex);
			
		} else {
			ArrayList<Object> dataArray = PListParser.parseToArray(plistFilePath);
			if (dataArray == null) {
				Log.e(TAG, "Could not parse plist: "+plistFilePath);
			} else {
				setupFacePointsFromPlistData((ArrayList<Object>)dataArray.get(modelIndex));
				loaded = true;
			}
		}
		
		return loaded;
	}
	
	//==============================================================================================
	private void setupFacePointsFromPlistData(ArrayList<Object> data) {
		// get all 25 points (stored at indexes 1 to 25 in data)
		for(int i=1; i<=25; i++) {
			String point = data.get(i).toString();
			// Drops the first and last character of the entry's text before parsing.
			point = point.substring(1,point.length()-1); // remove brackets
			setFacePoints(point,i-1);
		}
		setIsMouthOpen(Boolean.parseBoolean(data.get(26).toString()));

		// A closed mouth gets inner lip points derived from the outer lip instead of the stored
		// ones. The irises are always reset from the eye boxes.
		if (!mIsMouthOpen) {
			setDefaultInnerLip();
		}

		// set defaults for left and right iris
		setDefaultIris(true);
		setDefaultIris(false);
	}

	//==============================================================================================
	/**
	 * Set default points to left or right brow 
	 * 
	 * @param isLeft Indicate whether to set defaults for left or right brow.
	 */
	public void setDefaultBrow(boolean isLeft) {
		Vector2D[] pointsBrow, pointsEye;
		int index;
		if(isLeft) {
			pointsBrow = this.getLeftBrow(); // 3 points
			pointsEye = this.getLeftEye(); // 4 points
			index = LB_INDEX;
		} else {
			pointsBrow = this.getRightBrow(); // 3 points
			pointsEye = this.getRightEye(); // 4 points
			index = RB_INDEX;
		}
		// need an anchor (like the current left or right eye points)
		if( (pointsEye[0].x+pointsEye[0].y) == 0f ) {
			throw new RuntimeException("Cannot find default brow points without valid eye points");
		}
		MFRect mfrRegBounds = new MFRect(pointsEye);
		float x, y;
		// The outer brow points sit 10% of the eye box width beyond the eye corners and half the
		// box width above them. The middle point sits 0.75 of the box height above eye point 1.
		// For a box 40 wide and 16 high, the offsets are x±4 and y-20, and y-12 for the middle.
		x = pointsEye[0].x - (0.1f * mfrRegBounds.width);
		y = pointsEye[0].y - (0.1f * mfrRegBounds.width * 5f);
		pointsBrow[0].set(x, y);
		
		x = pointsEye[1].x;
		y = pointsEye[1].y - (0.15f * mfrRegBounds.height * 5f);
		pointsBrow[1].set(x,y);
		
		x = pointsEye[2].x + (0.1f * mfrRegBounds.width);
		y = pointsEye[2].y - (0.1f * mfrRegBounds.width * 5f);
		pointsBrow[2].set(x,y);
		
		this.setFacePoints(pointsBrow, index, pointsBrow.length);
	}

	//==============================================================================================
	public void setDefaultEye(MFRect boundsFacebox, boolean isLeft) {
		int index; Vector2D[] pointsEye;
		if (isLeft) {
			index = LE_INDEX;
			pointsEye = getLeftEye();
		} else {
			index = RE_INDEX;
			pointsEye = getRightEye();
		}
		float radius = 0;
		// Both eyes sit at 40% of the face box height. The left eye spans from a tenth of the
		// width in from the left edge to an eighth short of the center. The right eye mirrors
		// this.
		float centery = boundsFacebox.y + (boundsFacebox.height * 4f / 10f);
		if (isLeft) {
			pointsEye[0].set(boundsFacebox.x+(boundsFacebox.width/10f), centery);
			pointsEye[2].set(boundsFacebox.centerx()-(boundsFacebox.width/8f), centery);
		} else { // do right eye
			pointsEye[0].set(boundsFacebox.centerx()+(boundsFacebox.width/8f), centery);
			pointsEye[2].set(boundsFacebox.right()-(boundsFacebox.width/10f), centery);
		}
		pointsEye[1].set(pointsEye[0]);
		pointsEye[1].add(pointsEye[2]);
		pointsEye[1].scale(0.5f);
		pointsEye[3].set(pointsEye[1]);
		// This is negative when point 0 lies left of point 2, so point 1 moves by -|r| in y and
		// point 3 by +|r|. For a face box at (0,0) of width 200, the left eye spans x 20..75 at y
		// 80. That gives r = -16.5, point 1 = (47.5, 63.5) and point 3 = (47.5, 96.5).
		radius = (float)((pointsEye[0].x - pointsEye[2].x) * 0.3);
		pointsEye[1].move(0,radius);
		pointsEye[3].move(0,-radius);
		this.setFacePoints(pointsEye, index, pointsEye.length);
	}

	//==============================================================================================
	/**
	 * Set default for inner lip.
	 */
	public void setDefaultInnerLip() {
		Vector2D[] outLip = getOuterLip();
		Vector2D[] inLip = getInnerLip();
		// width = 80% outer lip's width
		float width  = (float)((outLip[4].x - outLip[0].x) * 0.8);
		// outerLip[] = { (0:LeftMost), (1:TopLeft), (2:TopCenter), (3:TopRight),
		//                (4:RightMost), (5:BottomRight), (6:BottomLeft) }
		float height = (float)((outLip[5].y - outLip[2].y) * 0.5);
		// center point of mouth
		Vector2D center = getCenterPoint(outLip, 0, outLip.length);
		float cx = center.x;
		float cy = center.y;
		// set four points: left, top, right, bottom
		inLip[0].set(cx - (width/2f), cy);
		inLip[1].set(cx, cy - (height/2f));
		inLip[2].set(cx + (width/2f), cy);
		inLip[3].set(cx, cy + (height/2f));
		// save points
		setFacePoints(inLip, IL_INDEX, inLip.length);
	}

	//==============================================================================================
	public void setDefaultIris(boolean isLeft) {
		Vector2D[] eyeRegionArray;
		if(isLeft) {
			eyeRegionArray = this.getLeftEye();
		} else{
			eyeRegionArray = this.getRightEye();
		}

		MFRect mfrRegBounds = new MFRect();
		mfrRegBounds.set(eyeRegionArray);
		// The radius is a quarter of the eye box's larger side, truncated. For example, a 40x16
		// box gives 10.
		int radius = (int)(Math.max(mfrRegBounds.width, mfrRegBounds.height) / 4f);

		setIris(mfrRegBounds.centerx(), mfrRegBounds.centery(), radius, isLeft);
	}

	//==============================================================================================
	public void setDefaultOuterLip(MFRect boundsFacebox) {
		Vector2D[] pointsMouth = this.getOuterLip();
		float width, height, left, top;
		// For a face box at (0,0) sized 200x200, the mouth is 80x25 with left 60 and top 165. The
		// bottom edge lands at 190, which is 95% of the height.
		width = boundsFacebox.width * 0.4f;
		height = boundsFacebox.height / 8f;
		// position so it is centered horizontally on face and 95% down vertically
		left = boundsFacebox.x + ( (boundsFacebox.width - width) / 2f );
		top = boundsFacebox.y + (boundsFacebox.height * 0.95f) - height;
		pointsMouth[0].x = left; 						pointsMouth[0].y = top + (height/2f); // leftmost
		pointsMouth[1].x = left + (width/3f); 			pointsMouth[1].y = top; // TopLeft
		pointsMouth[2].x = left + (width/2f); 			pointsMouth[2].y = top + (height/6f); // TopCenter
		pointsMouth[3].x = left + (width*0.6666667f); 	pointsMouth[3].y = pointsMouth[1].y; // TopRight
		pointsMouth[4].x = left + (width); 				pointsMouth[4].y = pointsMouth[0].y; // Rightmost
		pointsMouth[5].x = pointsMouth[3].x;			pointsMouth[5].y = top + (height); // BottomRight
		pointsMouth[6].x = pointsMouth[1].x;			pointsMouth[6].y = pointsMouth[5].y; // BottomLeft
		this.setFacePoints(pointsMouth, OL_INDEX, pointsMouth.length);
	}

	//==============================================================================================
	public void setDetectedFaceboxCoordinates(int coords[]) {
		// Only the first four elements are used; any extras are ignored.
		if (coords.length < 4) {
			throw new IllegalArgumentException("Coordinates must contain 4 elements or more");
		}
		for (int i=0; i<4; i++) {
			this.mDetectedFaceboxCoords[i] = coords[i];
		}
	}

	//==============================================================================================
	public static double calculateSeparation(Vector2D points[], int start, int length) {
		double separation = 0f;
		Vector2D ave = getCenterPoint(points, start, length); // get center point
		float dist;
		for(int i=start; i<start+length; i++) {
			dist = ave.dis2(points[i]);
			separation += dist;
		}
		// The result is the mean of dis2 from the centroid over points[start, start+length).
		separation = separation / length;
		return separation;
	}

	//==============================================================================================
	public static Vector2D getCenterPoint(Vector2D[] points, int start, int length) {
		Vector2D ave = new Vector2D(); // 0,0
		// get average of the points
		int indexTo = start + length;
		for (int i=start; i<indexTo; i++) {
			ave.add(points[i]);
		}
		ave.divide(length);
		return ave;
	}

	//==============================================================================================
	public FacePoints copy() {
		FacePoints out = new FacePoints();
		out.set(this);
		return out;
	}

	//==============================================================================================
	//==============================================================================================
	public static class IrisData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public Vector2D center;
		public int radius;

		public IrisData()
		{
			// The center starts at the origin with radius 0 until setIris or load fills it.
			this(0,0,0);
		}

		public IrisData(int x, int y, int ra)
		{
			center = new Vector2D(x,y);
			radius = ra;
		}

		/**
		 * Sets iris which includes center and radius
		 * @param other other iris to set data
		 */
		public void set(IrisData other)
		{
			center.set(other.center);
			radius = other.radius;
		}

		public void scale(float s)
		{
			center.scale(s);
			// Compound assignment narrows back to int, truncating toward zero. For example, 5 *
			// 1.5 becomes 7.
			radius *= s;
		}

		public void move(float dx, float dy)
		{
			center.move(dx,dy);
		}

		public IrisData copy()
		{
			IrisData out = new IrisData();
			out.set(this);
			return out;
		}
	}
}
