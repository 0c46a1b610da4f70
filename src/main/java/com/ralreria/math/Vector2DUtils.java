/*
 * Utilities over arrays of the float Vector2D and double Vectord2D types, with one overload per
 * type plus mixed ones that work in double through Vectord2D.dis2(Vector2D). Most methods change
 * the given arrays or their elements in place. set needs destination elements that already exist,
 * which allocate provides. The angle helpers build on each other: getAngle maps a direction into
 * [0, 2π), getSmallAngle folds that into (−π, π], anglesRelative rebases a list on its first
 * entry, and arrangeCircular uses all three to sort points around a center.
 */
package com.ralreria.math;

import com.ralreria.libs.utils.AssertUtils;

public class Vector2DUtils {
	
	/**
	 * Returns the index with the smallest squared distance to point, or -1 for an empty array. The
	 * strict comparison keeps the first of equal candidates. An element whose squared distance is
	 * NaN, or not below the start value, is never picked.
	 */
	public static int closestTo(Vector2D point, Vector2D[] inArray) {
		float distance = Float.MAX_VALUE;
		int best_i = -1;
		for (int i = 0; i < inArray.length; ++i) {
			float d = inArray[i].dis2(point);
			if (d < distance) {
				distance = d;
				best_i = i;
			}
		}
		return best_i;
	}
	
	public static int closestTo(Vectord2D point, Vectord2D[] inArray) {
		double distance = Double.MAX_VALUE;
		int best_i = -1;
		for (int i = 0; i < inArray.length; ++i) {
			double d = inArray[i].dis2(point);
			if (d < distance) {
				distance = d;
				best_i = i;
			}
		}
		return best_i;
	}
	
	/**
	 * In this mixed overload, distances come from Vectord2D.dis2(Vector2D), so the comparison is
	 * done in double.
	 */
	public static int closestTo(Vector2D point, Vectord2D[] inArray) {
		double distance = Double.MAX_VALUE;
		int best_i = -1;
		for (int i = 0; i < inArray.length; ++i) {
			double d = inArray[i].dis2(point);
			if (d < distance) {
				distance = d;
				best_i = i;
			}
		}
		return best_i;
	}

	
	public static void scale(Vector2D[] points, float scale) {
		for (Vector2D v : points)
			v.scale(scale);
	}
	
	public static void scale(Vectord2D[] points, double scale) {
		for (Vectord2D v : points)
			v.scale(scale);
	}

	
	/**
	 * Overwrites every slot with a new vector from the no-argument constructor and drops whatever
	 * was there; call it before set, which writes into existing elements.
	 */
	public static void allocate(Vector2D[] points) {
		for (int i=0; i<points.length; ++i)
			points[i] = new Vector2D();
	}
	
	public static void allocate(Vectord2D[] points) {
		for (int i=0; i<points.length; ++i)
			points[i] = new Vectord2D();
	}

	/**
	 * Returns true for an empty array; the comparison is exact, so -0.0 counts as zero and NaN
	 * does not.
	 */
	public static boolean isZero(Vector2D[] points) {
		for (Vector2D point : points)
			if (point.x != 0 || point.y != 0)
				return false;
		return true;
	}
	
	public static boolean isZero(Vectord2D[] points) {
		for (Vectord2D point : points)
			if (point.x != 0 || point.y != 0)
				return false;
		return true;
	}

	/**
	 * Mean squared distance of the points from their centroid: for (0,0) and (2,0) the centroid is
	 * (1,0), each squared distance is 1, and the result is 1.
	 */
	public static float averageRadius2(Vector2D[] points) {
		Vector2D center = new Vector2D();
		center.set(0, 0);
		for (Vector2D add : points)
			center.add(add);
		center.divide(points.length);

		float rad = 0;
		for (Vector2D add : points)
			rad += center.dis2(add);
		
		return rad / points.length;
	}
	
	public static double averageRadius2(Vectord2D[] points) {
		Vectord2D center = new Vectord2D();
		center.set(0, 0);
		for (Vectord2D add : points)
			center.add(add);
		center.divide(points.length);

		double rad = 0;
		for (Vectord2D add : points)
			rad += center.dis2(add);
		
		return rad / points.length;
	}

	
	/**
	 * Sums squared distances between elements at the same index: a={(0,0),(1,1)} and
	 * b={(3,4),(1,1)} give 25 + 0 = 25.
	 */
	public static double getSquareDistance(Vector2D[] a, Vector2D[] b) {
		double e = 0;
		AssertUtils.assertOn(a.length == b.length, "a & b must be same length");
		for (int i=0; i<a.length; ++i) 
			e += a[i].dis2(b[i]);
		return e;
	}
	
	public static double getSquareDistance(Vectord2D[] a, Vectord2D[] b) {
		double e = 0;
		AssertUtils.assertOn(a.length == b.length, "a & b must be same length");
		for (int i=0; i<a.length; ++i) 
			e += a[i].dis2(b[i]);
		return e;
	}
	
	public static double getSquareDistance(Vector2D[] a, Vectord2D[] b) {
		double e = 0;
		AssertUtils.assertOn(a.length == b.length, "a & b must be same length");
		for (int i=0; i<a.length; ++i) 
			e += b[i].dis2(a[i]);
		return e;
	}
	
	/**
	 * Squared distance is symmetric, so this swaps the arguments and reuses the Vector2D/Vectord2D
	 * overload.
	 */
	public static double getSquareDistance(Vectord2D[] a, Vector2D[] b) {
		return getSquareDistance(b, a);
	}


	/**
	 * Copies values into dst's existing objects, so src and dst share no elements afterwards;
	 * differing lengths throw before anything is written.
	 */
	public static void set(Vector2D[] src, Vector2D[] dst) {
		if (src.length != dst.length)
			throw new RuntimeException("Length of array does not match. " + src.length + " vs " + dst.length);
		int N = src.length;
		for (int i=0; i<N; ++i) {
			dst[i].set(src[i]);
		}
	}
	
	public static void set(Vectord2D[] src, Vectord2D[] dst) {
		if (src.length != dst.length)
			throw new RuntimeException("Length of array does not match. " + src.length + " vs " + dst.length);
		int N = src.length;
		for (int i=0; i<N; ++i) {
			dst[i].set(src[i]);
		}
	}

	
	/**
	 * Each element is duplicated through newCopy, so changing the copy leaves src untouched; a
	 * null element throws.
	 */
	public static Vector2D[] getDeepCopy(Vector2D[] src) {
		int size = src.length;
		Vector2D[] copy = new Vector2D[size];
		for (int i=0; i<size; ++i) {
			copy[i] = src[i].newCopy();
		}
		return copy;
	}
	
	public static Vectord2D[] getDeepCopy(Vectord2D[] src) {
		int size = src.length;
		Vectord2D[] copy = new Vectord2D[size];
		for (int i=0; i<size; ++i) {
			copy[i] = src[i].newCopy();
		}
		return copy;
	}
	
	/**
	 * Normalizes the direction, then picks an inverse-trig form by quadrant, so (-1,0) gives 0,
	 * (0,1) π/2, (1,0) π and (0,-1) 3π/2, with results in [0, 2π). An axis-aligned input meets
	 * more than one condition and takes the first. A zero vector normalizes to NaN, reaches the
	 * last branch and returns NaN.
	 */
	public static double getAngle(double x, double y) {
		double mag = Math.sqrt(x * x + y * y);
		x /= mag;
		y /= mag;
		double angle = 0;
		if (x >= 0 && y >= 0) angle = Math.PI - Math.acos(x); 
		else if (x <= 0 && y >= 0) angle = Math.asin(y);
		else if (x <= 0 && y <= 0) angle = 2 * Math.PI - Math.asin(-y);
		else if (!(x < 0) && !(y > 0)) angle = Math.PI + Math.asin(-y);
		return angle;
	}
	
	/**
	 * Subtracts 2π from angles above π to give (−π, π]: (0,-1) becomes 3π/2 − 2π = −π/2, while
	 * (1,0) stays π.
	 */
	public static double getSmallAngle(double x, double y) {
		double angle = getAngle(x, y);
		if (angle > Math.PI) angle -= 2 * Math.PI;
		return angle;
	}
	
	public static double getAngle(Vector2D vect) {
		return getAngle(vect.x, vect.y);
	}
	
	public static double getSmallAngle(Vector2D vec) {
		return getSmallAngle(vec.x, vec.y);
	}
	
	public static double getSmallAngle(Vectord2D vec) {
		return getSmallAngle(vec.x, vec.y);
	}
	
	/**
	 * Rewrites each entry as its forward offset from angles[0], wrapped into [0, 2π), and sets
	 * angles[0] to 0. Inputs should be in getSmallAngle's (−π, π], and the array must not be
	 * empty.
	 */
	public static void anglesRelative(double[] angles) {
		double ref = angles[0];
		for (int i=1; i<angles.length; ++i) {
			double theta = angles[i];
			
			// Negative angles are lifted by 2π before subtracting the reference: with ref 0.5 and
			// theta −1 this gives −1 + 2π − 0.5 ≈ 4.78.
			if (ref > 0) {
				if (theta < 0) theta += 2 * Math.PI;
				theta -= ref;
			} else {
				if (theta < ref) theta += 2 * Math.PI;
				theta -= ref;
			}
			// Catches values still below the reference: ref 0.5 and theta 0.2 give −0.3, stored as
			// about 5.98.
			if (theta < 0) theta += 2 * Math.PI;
			angles[i] = theta;
		}
		angles[0] = 0;
	}
	
	public static void arrangeCircular(Vector2D[] array) {
		arrangeCircular(array, 0, array.length, CenterMethod.RECTANGLE);
	}
	
	public static void arrangeCircular(Vectord2D[] array) {
		arrangeCircular(array, 0, array.length, CenterMethod.RECTANGLE);
	}
	
	public static void arrangeCircular(Vector2D[] array, int start, int length) {
		arrangeCircular(array, start, length, CenterMethod.RECTANGLE);
	}
	
	public static void arrangeCircular(Vectord2D[] array, int start, int length) {
		arrangeCircular(array, start, length, CenterMethod.RECTANGLE);
	}
	
	/**
	 * Chooses arrangeCircular's center: AVERAGE uses the centroid of the range, RECTANGLE the
	 * midpoint of its bounding box.
	 */
	public enum CenterMethod {
		AVERAGE, RECTANGLE, 
	}
	
	/**
	 * Reorders array[start, start+length) in place by angle around the center, beginning with the
	 * element most nearly in the −x direction. Points at (-1,0), (0,1), (1,0), (0,-1) around the
	 * origin come out as (-1,0), (0,-1), (1,0), (0,1). length must be at least 1, because
	 * anglesRelative reads angles[0].
	 */
	public static void arrangeCircular(Vector2D[] array, int start, int length, CenterMethod centerMethod) {
		Vector2D center = new Vector2D();
		center.zero();
		
		int end = start + length;
		
		// Bounds are seeded from the first element of the range, so points outside [start, end)
		// never widen the box.
		float left = array[start].x, right = array[start].x;
		float top = array[start].y, bottom = array[start].y;
		
		for (int i=start; i<end; ++i) {
			if (array[i].x < left) left = array[i].x;
			if (array[i].x > right) right = array[i].x;
			if (array[i].y < bottom) bottom = array[i].y;
			if (array[i].y > top) top = array[i].y;

			center.add(array[i]);
		}

		// The centroid is always accumulated; with RECTANGLE it is then replaced by the box
		// midpoint, so x from 0 to 4 and y from 1 to 3 give (2, 2).
		center.divide(length);
		if (centerMethod == CenterMethod.RECTANGLE) {
			center.x = left + right;
			center.y = top + bottom;
			center.divide(2);
		}
		
		// angles is indexed from 0 while array uses absolute indices, hence the i - start offsets
		// below.
		double[] angles = new double[length];
		Vector2D diff = new Vector2D();

		for (int i=0; i<length; ++i) {
			diff.diff(array[start + i], center);
			// Negating y is what makes the order run from −x toward −y rather than toward +y.
			diff.y = -diff.y;

			angles[i] = getSmallAngle(diff);
		}
		
		//Find array item with minimum absolute angle
	    int zero_min = start;
	    // Ties keep the earlier element; a point exactly at the center gets NaN, which never
	    // compares smaller.
	    for(int i=start; i<end; ++i) {
		   if(Math.abs(angles[i-start]) < Math.abs(angles[zero_min-start])) {
			   zero_min = i;
	     	}
	    }
	    
	    //Swap minimum into 0
	    if(zero_min != start) { //only if index different
	    	// The reference must sit at angles[0] before anglesRelative runs, because that entry
	    	// defines offset zero; array and angles are swapped together to stay aligned.
	    	Vector2D tmpV = array[start];
			array[start] = array[zero_min];
			array[zero_min] = tmpV;
	
			double tmp = angles[0];
			angles[0] = angles[zero_min - start];
			angles[zero_min - start] = tmp;
	    }
	    
	    // After this the reference has offset 0 and every other entry lies in [0, 2π), so the
	    // reference stays first.
	    anglesRelative(angles);
	    
	    /* Selection sort phase */
	    for(int i = start; i < end; i++)
	    {
		    //Find array item with minimum relative angle
		    int min = i;		
		    // This selection sort is O(length²): it finds the smallest remaining offset (the first
		    // one found wins ties) and swaps both arrays so they stay paired.
		    for(int j = i; j < end; j++) {
			    if(angles[j-start] < angles[min-start]) {
			       min = j;
		        }
		    }
		    //Swap minimum into i
		    if(i != min) { //only if index different
		    	Vector2D tmpV = array[i];
				array[i] = array[min];
				array[min] = tmpV;
		
				double tmp = angles[i - start];
				angles[i - start] = angles[min - start];
				angles[min - start] = tmp;
		    }
	    }
	}
	
	
	/**
	 * Double-precision twin of the Vector2D version, with the same ordering and preconditions.
	 */
	public static void arrangeCircular(Vectord2D[] array, int start, int length, CenterMethod centerMethod) {
		Vectord2D center = new Vectord2D();
		center.zero();
		
		int end = start + length;
		
		double left = array[start].x, right = array[start].x;
		double top = array[start].y, bottom = array[start].y;
		
		for (int i=start; i<end; ++i) {
			if (array[i].x < left) left = array[i].x;
			if (array[i].x > right) right = array[i].x;
			if (array[i].y < bottom) bottom = array[i].y;
			if (array[i].y > top) top = array[i].y;

			center.add(array[i]);
		}

		center.divide(length);
		if (centerMethod == CenterMethod.RECTANGLE) {
			center.x = left + right;
			center.y = top + bottom;
			center.divide(2);
		}
		
		double[] angles = new double[length];
		Vectord2D diff = new Vectord2D();

		for (int i=0; i<length; ++i) {
			diff.diff(array[start + i], center);
			diff.y = -diff.y;

			angles[i] = getSmallAngle(diff);
		}
		
		//Find array item with minimum absolute angle
	    int zero_min = start;
	    for(int i=start; i<end; ++i) {
		   if(Math.abs(angles[i-start]) < Math.abs(angles[zero_min-start])) {
			   zero_min = i;
	     	}
	    }
	    
	    //Swap minimum into 0
	    if(zero_min != start) { //only if index different
	    	Vectord2D tmpV = array[start];
			array[start] = array[zero_min];
			array[zero_min] = tmpV;
	
			double tmp = angles[0];
			angles[0] = angles[zero_min - start];
			angles[zero_min - start] = tmp;
	    }
	    
	    anglesRelative(angles);
	    
	    /* Selection sort phase */
	    for(int i = start; i < end; i++)
	    {
		    //Find array item with minimum relative angle
		    int min = i;		
		    for(int j = i; j < end; j++) {
			    if(angles[j-start] < angles[min-start]) {
			       min = j;
		        }
		    }
		    //Swap minimum into i
		    if(i != min) { //only if index different
		    	Vectord2D tmpV = array[i];
				array[i] = array[min];
				array[min] = tmpV;
		
				double tmp = angles[i - start];
				angles[i - start] = angles[min - start];
				angles[min - start] = tmp;
		    }
	    }
	}


	/**
	 * Diagonal length of a w by h box, so 3 and 4 give 5.
	 */
	public static double hypotenuse(double w, double h) {
		return Math.sqrt(w*w + h*h);
	}

}
