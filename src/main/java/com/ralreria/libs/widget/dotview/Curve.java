/*
 * Builds an android Path of cubic Bézier segments through a series of points, open or closed.
 * Point i owns control slot 2i, leaving toward point i+1, and slot 2i-1, arriving from point i-1;
 * in a closed curve point 0's arriving slot wraps to 2N-1. Several strategies fill these slots
 * (x-averaged, tangent-based, lips, sharpened corners), and updatePath rebuilds the path from
 * points and controls when it is marked invalid. The static createPath helpers run in order:
 * construction, default controls, optional sharpening, then path output.
 */
package com.ralreria.libs.widget.dotview;

import android.graphics.Path;

import com.ralreria.math.Vector2D;
import com.ralreria.math.Vector2DUtils;
import com.ralreria.math.Vectord2D;

import java.util.Arrays;
import java.util.Comparator;

public class Curve {

	/**
	 * Two controls per segment: 2N slots when closed, 2(N-1) when open; slots 2i and 2i+1 shape
	 * the segment from point i to the next.
	 */
	public Vectord2D[] controlPoints;
	public Vectord2D[] points;
	public int id = 0;
	Path path = new Path();
	/**
	 * Set whenever points or controls are replaced; updatePath rebuilds only while it is set or
	 * when forced.
	 */
	boolean pathInvalidated = true;
	boolean closed;
	
  	/**
  	 * Scratch vectors reused by the control builders.
  	 */
  	Vectord2D           tangent = new Vectord2D();
  	Vector2D    	   prevTangent = new Vector2D();
  	LineIntersect         intersector = new LineIntersect();
  	
  	/**
  	 * Intersects two lines, each given as a point plus a direction; results are left in S1 and
  	 * intersectPoint.
  	 */
  	public class LineIntersect {
            public Vectord2D    p1 = new Vectord2D();
            public Vectord2D    p2 = new Vectord2D();
            public Vectord2D    t1 = new Vectord2D();
            public Vectord2D    t2 = new Vectord2D();
            public Vectord2D   intersectPoint = new Vectord2D();
            public double         S1;
            public double         S2;      
            
            Vectord2D    diff = new Vectord2D();
            Vectord2D    t2Mag = new Vectord2D();
            
            public void intersect(Vector2D p1, Vector2D t1, Vector2D p2, Vector2D t2)
            {
                this.p1.set(p1);
                this.p2.set(p2);
                this.t1.set(t1);
                this.t2.set(t2);

                intersect();
            }
            
            public void intersect()
            {
                // Solves p1 + t1*S1 = p2 + t2*s2 for S1 by eliminating s2,
                // then intersectPoint = p1 + t1*S1.
                
                this.diff.set(p2);
                this.diff.sub(p1);
                
                // divide by the larger component of t2 to reduce the risk of division by zero
                
                if (Math.abs(t2.y) > Math.abs(t2.x))
                {
                    // Worked example: p1 (0,0), t1 (1,1), p2 (2,0), t2 (0,1). Since |t2.y| >
                    // |t2.x|, S1 = (2 - 0) / (1 - 0) = 2, which gives intersectPoint (2,2).
                    S1 = (this.diff.x - this.t2.x / this.t2.y * this.diff.y);
				    S1 /= (this.t1.x - this.t1.y * this.t2.x / this.t2.y);
                }
                else
                {
                    S1 = (this.diff.y - this.t2.y * this.diff.x / this.t2.x);
				    S1 /= (this.t1.y - this.t2.y * this.t1.x / this.t2.x);
                }
                
                this.intersectPoint.set(this.t1);
                this.intersectPoint.scale(S1);
                this.intersectPoint.add(this.p1);
                
            }
                        
    
	};

	/**
	 * Allocates storage for numPoints, copies points[startAt] through points[startAt+numPoints-1],
	 * and fills the controls with xAvgControls, which also builds the path.
	 */
	public Curve(Vector2D points[], int startAt, int numPoints, boolean closed)
	{
		setPoints(numPoints, closed);
		updatePoints(points, startAt, numPoints);
		
		xAvgControls();
	}

	public Curve(Vectord2D points[], int startAt, int numPoints, boolean closed)
	{
		setPoints(numPoints, closed);
		updatePoints(points, startAt, numPoints);
		
		xAvgControls();
	}
	
	/**
	 * Overwrites the x-averaged controls with tangent-based ones and writes into the caller's
	 * Path. That Path is rewound first, unless there are fewer than two points.
	 */
	public static void createPath(Vectord2D sortedPoints[], boolean closed, Path path)
	{
		Curve curve = new Curve(sortedPoints, 0, sortedPoints.length, closed);
		
		curve.defaultControls();
		curve.path = path;
		curve.updatePath(true);
	}

	public static void createPath(Vector2D sortedPoints[], boolean closed, Path path)
	{
		Curve curve = new Curve(sortedPoints, 0, sortedPoints.length, closed);
		
		curve.defaultControls();
		curve.path = path;
		curve.updatePath(true);
	}
	
	public static void createPath(Vector2D sortedPoints[], boolean closed, double maxAngle, Path path)
	{
		Curve curve = new Curve(sortedPoints, 0, sortedPoints.length, closed);
		
		curve.defaultControls();
		curve.makePointy(maxAngle);
		
		curve.path = path;
		curve.updatePath(true);
	}

	public void setPoints(int numPoints, boolean closed) {
		// New Vectord2D objects, so later set calls copy values instead of sharing the caller's
		// vectors.
		points = new Vectord2D[numPoints];
		
		for (int i = 0; i < numPoints; i++)
			points[i] = new Vectord2D();

		// An open curve with one point gets zero control slots.
		if (closed)
			controlPoints = new Vectord2D[numPoints * 2];
		else
			controlPoints = new Vectord2D[(numPoints - 1) * 2];
			
		for (int i = 0; i < controlPoints.length; i++)
			controlPoints[i] = new Vectord2D();

		this.closed = closed;
	}
	
	public int closestPoint(Vectord2D point)
	{
		return Vector2DUtils.closestTo(point, points);
	}

	public int closestPoint(Vector2D point)
	{
		return Vector2DUtils.closestTo(point, points);
	}
	
	public void updatePoints(Vector2D points[], int startAt, int numPoints)
	{
		// Copies values into the existing slots; numPoints must not exceed the count given to
		// setPoints.
		for (int i = startAt, countTo = startAt + numPoints; i < countTo; i++) {
			this.points[i- startAt].set(points[i]);
		}
		
		pathInvalidated = true;
	}
	
	public void updatePoints(Vectord2D points[], int startAt, int numPoints)
	{
		for (int i = startAt, countTo = startAt + numPoints; i < countTo; i++) {
			this.points[i - startAt].set(points[i]);
		}
		
		pathInvalidated = true;
	}

	/**
	 * Control points are copied into slots 0 to numPoints-1 in the order described for the slot
	 * layout.
	 */
	public void updateControlPoints(Vector2D points[], int startAt, int numPoints)
	{
		for (int i = startAt, countTo = startAt + numPoints; i < countTo; i++) {
			controlPoints[i - startAt].set(points[i]);
		}
		
		pathInvalidated = true;
	}	

	void updatePath()
	{
		updatePath(false);
	}

	public void pathInvalidated()
	{
		pathInvalidated = true;
	}
	
	
	void updatePath(boolean forceInvalidated)
	{
		if (forceInvalidated || pathInvalidated) {
			// Zero or one point produces no segments and leaves the Path's previous contents
			// untouched.
			if (points.length <= 1) {
				pathInvalidated = false;
				return;
			}
			
			path.rewind();
			path.moveTo((float) points[0].x, (float) points[0].y);
			
			int i;
			
			// The segment from point i-1 to point i uses slots 2i-2 and 2i-1; with 3 points that
			// is slots 0 and 1, then 2 and 3.
			for (i = 1; i < points.length; i++) {
				int		controlIdx = i * 2 - 2;
				
				path.cubicTo((float) controlPoints[controlIdx].x, (float) controlPoints[controlIdx].y, 
						     (float) controlPoints[controlIdx + 1].x, (float) controlPoints[controlIdx + 1].y, 
					         (float) points[i].x, (float) points[i].y);
			}
			
			// After the loop i equals N, so the closing segment back to point 0 uses slots 2N-2
			// and 2N-1, the last two slots of a closed curve.
			if (closed) {
				int		controlIdx = i * 2 - 2;
				
				path.cubicTo((float) controlPoints[controlIdx].x, (float) controlPoints[controlIdx].y, 
						     (float) controlPoints[controlIdx + 1].x, (float) controlPoints[controlIdx + 1].y, 
					         (float) points[0].x, (float) points[0].y);
			}

			pathInvalidated = false;
		}
	}
	
	/* Used for lips: points 0, 2 and 4 get straight-line controls, the others smooth tangents */
	public void lipsControls()
	{
		// Requires exactly 7 points in a closed curve; otherwise a RuntimeException is thrown
		// before any control changes.
		if (points.length != 7)
			throw new RuntimeException("designed for 7 points on lips");
			
		if (!closed)
			throw new RuntimeException("designed for closed points on lips");

		int cornerBit = 1;
		int k;
		int N = points.length;
		
		for (k = 0; k < N; k++) {
			int cur = k;
			int a = cur + 1;
			int b = cur - 1;
			int cpIdx = cur * 2;
			
			if (a >= points.length)
				a -= points.length;
				
			if (b < 0)
				b += points.length;
			
			int yp = a;
			
			if ((yp & 1) == 0)
				yp--;
			
			if (yp < 0)
				yp += points.length;
			
			// On pass k, cornerBit has only bit k set, so the mask 0x15 (binary 10101) picks k =
			// 0, 2 and 4.
			if ((cornerBit & 0x15) != 0) {					
				// At a corner, the outgoing control lies a third of the way toward the next point
				// and the incoming control a third of the way toward the previous one, so both
				// segments leave in straight lines. For example, cur (0,0) and next (3,0) give a
				// control at (1,0).
				controlPoints[cpIdx].set(points[a]);
				controlPoints[cpIdx].sub(points[cur]);
				controlPoints[cpIdx].divide(3);
				controlPoints[cpIdx].add(points[cur]);
				
				// For point 0, slot -1 wraps to the last slot, which is the control used by the
				// closing segment.
				cpIdx--;
				
				if (cpIdx < 0)
					cpIdx += controlPoints.length;
				
				controlPoints[cpIdx].set(points[b]);
				controlPoints[cpIdx].sub(points[cur]);
				controlPoints[cpIdx].divide(3);
				controlPoints[cpIdx].add(points[cur]);
			} else {				
				// At a smooth point, both controls lie on the tangent through the two neighbours,
				// a third of each neighbour's distance away, so the curve passes through without a
				// kink.
				getTangent(cur, tangent);
				double aa = Math.sqrt(points[cur].dis2(points[a]));
				double bb = Math.sqrt(points[cur].dis2(points[b]));
				tangent.normalize();
				
				controlPoints[cpIdx].set(tangent);
				controlPoints[cpIdx].scale(aa / 3);
				controlPoints[cpIdx].add(points[cur]);
				
				cpIdx--;
				
				if (cpIdx < 0)
					cpIdx += controlPoints.length;
				
				controlPoints[cpIdx].set(tangent);
				controlPoints[cpIdx].scale(-bb / 3);
				controlPoints[cpIdx].add(points[cur]);
			}
			
			cornerBit <<= 1;
		}

		pathInvalidated();
		updatePath();
	}
	
	/**
	 * Each segment cur to next gets controls built from the endpoints' midpoint, with its y
	 * replaced by that of point yp, and then averaged with that segment's own start or end. yp is
	 * next when next is odd, otherwise next-1, with -1 wrapping to the last point. Example: cur
	 * (0,0), next index 1 at (4,2): yp = 1, the midpoint (2,1) becomes (2,2), giving controls
	 * (1,1) and (3,2).
	 */
	public void xAvgControls()
	{
		int N = points.length;
		
		// An open curve has one segment fewer than it has points.
		if (!closed)
			N -= 1;
		
		int k;
		
		for (k = 0; k < N; k++) {
			int cur = k;
			int next = cur + 1;
			int cpIdx = k * 2;
			
			if (next >= points.length)
				next -= points.length;
				
			int yp = next;
			
			if ((yp & 1) == 0)
				yp--;
			
			if (yp < 0)
				yp += points.length;
						
			controlPoints[cpIdx].set(points[cur]);
			controlPoints[cpIdx].add(points[next]);
			controlPoints[cpIdx].divide(2);
			controlPoints[cpIdx].y = points[yp].y;
			controlPoints[cpIdx].add(points[cur]);
			controlPoints[cpIdx].divide(2);
			
			cpIdx++;
			
			if (cpIdx >= controlPoints.length)
				break;
			
			controlPoints[cpIdx].set(points[cur]);
			controlPoints[cpIdx].add(points[next]);
			controlPoints[cpIdx].divide(2);
			controlPoints[cpIdx].y = points[yp].y;
			controlPoints[cpIdx].add(points[next]);
			controlPoints[cpIdx].divide(2);
		}

		// This builder rebuilds the path immediately, as lipsControls does; defaultControls and
		// makePointy leave that to their caller.
		pathInvalidated();
		updatePath();
	}
	
  	/**
  	 * Returns a direction that is not normalized. An open curve's end points use the one-sided
  	 * difference to their single neighbour; every other point uses next minus previous, wrapping
  	 * when closed. Example: for points (0,0), (1,1), (3,1), the tangent at index 1 is (3,1).
  	 */
  	public void getTangent(int idx, Vectord2D tan)
  	{
  		int a = idx + 1, b = idx - 1;
  		
		if (!this.closed) {			
			if (idx == 0) {
				tan.set(points[1]);
				tan.sub(points[0]);
				return;
			} else if ((a) == points.length) {
				tan.set(points[idx]);
				tan.sub(points[idx - 1]);
				return;
			}				
		}

  		if (a >= points.length)
  			a -= points.length;
  		
  		if (b < 0)
  			b += points.length;
  		
  		tan.set(points[a]);
  		tan.sub(points[b]);
  	}
  	
  	/**
  	 * Places each point's two controls along its normalized tangent, a third of the distance to
  	 * each neighbour: outgoing in slot 2k, incoming in slot 2k-1. At the ends of an open curve a
  	 * missing neighbour leaves that length at -1, so its slot is skipped and the array bounds
  	 * hold.
  	 */
  	public void defaultControls() {
  		int N = points.length;
  		
  		
  		// A single point has no segment to shape.
  		if (N == 1)
  			return;
  		
		for (int k = 0; k < N; k++) {			
			int cur = k;
			int cpIdx = k * 2;
			
			if (cur >= points.length)
				cur -= points.length;
			
			getTangent(cur, tangent);
						
			tangent.normalize();
			
			float length_a = -1, length_b = -1;
				
			if (cur + 1 < points.length)
				length_a = (float) Math.sqrt(points[cur].dis2(points[cur + 1]));

			if (cur > 0)
				length_b = (float) Math.sqrt(points[cur].dis2(points[cur - 1]));
			
			// In a closed curve the last point's next neighbour is point 0, and the first point's
			// previous neighbour is point N-1.
			if (closed) {
				if (length_a < 0)
					length_a = (float) Math.sqrt(points[cur].dis2(points[0]));

				if (length_b < 0)
					length_b = (float) Math.sqrt(points[cur].dis2(points[N - 1]));
			}
			
			
			if (length_a > 0) {
				controlPoints[cpIdx].set(tangent);
				controlPoints[cpIdx].scale(length_a / 3);
				controlPoints[cpIdx].add(points[cur]);
			}
			
			if (length_b > 0) {
				// Only a closed curve reaches here with cpIdx 0; point 0's incoming control is
				// then slot 2N-1, used by the closing segment.
				if (cpIdx == 0)
					cpIdx = N * 2;
				
				controlPoints[cpIdx - 1].set(tangent);
				controlPoints[cpIdx - 1].scale(-length_b / 3);
				controlPoints[cpIdx - 1].add(points[cur]);
			}
		}
	}

	/**
	 * Sharpens corners: for each point that has two neighbours (every point when the curve is
	 * closed), it compares the angle between the directions to its neighbours with the angle
	 * argument, in radians. An angle of π means the three points lie on a straight line, so
	 * smaller values are tighter turns.
	 */
	public void makePointy(double angle) {
		int N = points.length, i, rightIter, leftIter;
		Vectord2D left, right, center, offleft = new Vectord2D(), offright = new Vectord2D();
		
		for (i = 0; i < points.length; i++) {			
			leftIter = i - 1;
			rightIter = i + 1;
			
			if (closed) {
				if (leftIter < 0)
					leftIter += N;
				
				if (rightIter >= N)
					rightIter -= N;
			} else if (leftIter < 0 || rightIter >= N)
				continue;
			
			left = points[leftIter];
			right = points[rightIter];
			center = points[i];
			offleft.set(left); offleft.sub(center);
			offright.set(right); offright.sub(center);
			
			// A neighbour that coincides with the point makes this NaN; the comparison below is
			// then false and that point is left unchanged.
			double entryAngle = offleft.dot(offright) / (offleft.length() * offright.length());
			entryAngle = Math.acos(entryAngle);
			
			// For example, a right angle (π/2) with angle 2.0 is sharpened: a neighbour offset
			// (5,0) puts its control at center + (1,0), one fifth of the way.
			if (entryAngle < angle)
			{
				offleft.scale(0.2);
				offright.scale(0.2);
				offleft.add(center);
				offright.add(center);
				
				// Slot leftIter*2+1 is the incoming control of the segment from the left
				// neighbour, and slot i*2 is the outgoing one. The path is not marked invalid
				// here; createPath forces the rebuild afterwards.
				controlPoints[leftIter * 2 + 1].set(offleft);
				controlPoints[i * 2].set(offright);
			}
		}		
	}
	
	/**
	 * Orders by x only. Equal x compares as 0, and Arrays.sort on objects is stable, so such
	 * points keep their order.
	 */
	class XComparator implements Comparator <Vectord2D> {  
	    public int compare(Vectord2D f1, Vectord2D f2) { 
	    	double result;
	    	
	    	result = (f1.x - f2.x);
	    	
	    	if (result > 0) 
	    		return 1;
	    	if (result < 0) 
	    		return -1;
	    	
	    	return 0;
	    } 
	};
	
	/**
	 * Reorders only the point objects. Controls and the path flag are not updated, so the controls
	 * still belong to the old order.
	 */
	public void rearrange()
	{
		if (closed)
			Vector2DUtils.arrangeCircular(points);
		else
			Arrays.sort(points, this.new XComparator());
	}

	/**
	 * Scales points and controls about the origin without marking the path invalid.
	 */
	public void scale(double scale)
	{		
		for (Vectord2D pt :points) {
			pt.scale(scale);
		}
		
		for (Vectord2D pt :controlPoints) {
			pt.scale(scale);
		}
	}
}
