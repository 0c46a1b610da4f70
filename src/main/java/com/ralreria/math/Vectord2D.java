/*
 * Mutable double-precision 2D vector used alongside the float Vector2D. It converts from Vector2D,
 * Android Point and MotionEvent, and flattens arrays to interleaved x,y doubles and back. Mutators
 * change this object in place, and those typed to return Vectord2D return this, so calls chain on
 * one instance.
 */
package com.ralreria.math;

import android.graphics.Point;
import android.view.MotionEvent;

import com.ralreria.libs.math.types.Integral;

public class Vectord2D implements Integral<Vectord2D> {
	public double x, y;
	
	public Vectord2D() {
		x = y = 0;
	}
	
	public Vectord2D(Vector2D a) {
		this.x = a.x;
		this.y = a.y;
	}
	
	public Vectord2D(Vectord2D a) {
		this.x = a.x;
		this.y = a.y;
	}
	
	public Vectord2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	public Vectord2D(double[] xy) {
		this(xy[0], xy[1]);
	}

	public Vectord2D(Point point) {
		this(point.x, point.y);
	}
	
	/**
	 * This overload compares exactly and takes a Vectord2D, so calls through an Object reference
	 * reach Object.equals instead.
	 */
	public boolean equals(Vectord2D vect) {
		return vect.x == x && vect.y == y;
	}
	
	/**
	 * epsilon is compared with the squared distance, so 0.01 accepts points up to 0.1 apart.
	 */
	public boolean equals(Vectord2D vect, double epsilon) {
		double dx = x - vect.x, dy = y - vect.y;
		return (dx*dx + dy*dy) <= epsilon;
	}
	
	public void clamp(double minX, double minY, double maxX, double maxY) {
		x = NumberUtils.clamp(x, maxX, minX);
		y = NumberUtils.clamp(y, maxY, minY);
	}
	
	public Vectord2D set(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	@Override
	public Vectord2D set(Vectord2D a) {
		set(a.x, a.y);
		return this;
	}
	
	public Vectord2D set(Vector2D a) {
		set(a.x, a.y);
		return this;
	}

	public void zero() {
		y = x = 0;
	}
	
	/**
	 * A zero-length vector becomes NaN in both components.
	 */
	public void normalize() {
		double m = length();
		x /= m;
		y /= m;
	}
	
	public double dot(Vectord2D other) {
		return other.x * x + other.y * y;
	}
	
	public double cross(Vectord2D other) {
		return x * other.y - y * other.x;
	}
	
	/**
	 * Copies src[start, start+len) into dest[0, len) by value; dest elements must already exist.
	 */
	public static void memcpy(Vectord2D[] dest, Vectord2D[] src, int start, int len) {
		int end = len+start;
		for (int i=start; i<end; ++i) {
			dest[i-start].set(src[i]);
		}
	}
	
	/**
	 * Both x and y are computed from values read before they are overwritten, so a or b may be
	 * this, which sub relies on.
	 */
	public void diff(Vectord2D a, Vectord2D b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}
	

	@Override
	public Vectord2D sub(Vectord2D a) {
		diff(this, a);
		return this;
	}

	public double dis2() {
		return x * x + y * y;
	}
	
	/**
	 * Takes the float coordinates MotionEvent reports for its first pointer, widened to double.
	 */
	public void event(MotionEvent e) {
		x = e.getX();
		y = e.getY();
	}
	
	public double dis2(Vectord2D v) {
		double dx = v.x - x, dy = v.y - y;
		return dx * dx + dy * dy;
	}
	
	public double dis2(Vector2D v) {
		double dx = v.x - x, dy = v.y - y;
		return dx * dx + dy * dy;
	}
	
	public double length() { //TODO cache if needed
		return Math.sqrt(dis2());
	}
	
	public float dis(Vectord2D v) {
		return (float)Math.sqrt(dis2(v));
	}
	
	public float dis(Vector2D v) {
		return (float)Math.sqrt(dis2(v));
	}
	
	/**
	 * Replaces this with the vector from its old position to v.
	 */
	public void to(Vectord2D v) {
		set(v.x - x, v.y - y);
	}
	
	public void move(Vectord2D v) {
		add(v);
	}
	
	public void move(double a, double b) {
		this.x += a;
		this.y += b;
	}
	
	/**
	 * Moves by v divided by scaleFactor: v (4,2) with factor 2 moves by (2,1).
	 */
	public void move(Vectord2D v, double scaleFactor) {
		set(x + v.x / scaleFactor, y + v.y / scaleFactor);
	}
	
	@Override
	public Vectord2D add(Vectord2D v) {
		set(v.x + x, v.y + y);
		return this;
	}
	
	public Vectord2D add(Vector2D v) {
		set(v.x + x, v.y + y);
		return this;
	}
	
	public Vectord2D add(double a, double b) {
		set(x + a, y + b);
		return this;
	}
	
	public void scale(double v) {
		x *= v;
		y *= v;
	}
	
	public void divide(double v) {
		x /= v;
		y /= v;
	}
	
	public static void scale(Vectord2D[] vecs, double v) {
		for (int i=0; i<vecs.length; ++i) {
			vecs[i].x *= v;
			vecs[i].y *= v;
		}
	}
	
	public double[] toArray() {
		return new double[] { x, y } ;
	}
	
	public static double[] toArray(Vectord2D[] array) {
		return toArray(array, 0, array.length - 1);
	}
	
	/**
	 * end is inclusive and the result interleaves x and y, so indices 1..2 give four doubles;
	 * toArray(array) passes length-1, so an empty array gives an empty result.
	 */
	public static double[] toArray(Vectord2D[] array, int start, int end) {
		double[] flist = new double[(end - start + 1) * 2];
		for (int i=start; i<=end; ++i) {
			flist[(i-start)*2] = array[i].x;
			flist[(i-start)*2 + 1] = array[i].y;
		}
		return flist;
	}
	
	/**
	 * Expects an even length; the pair flist[2k], flist[2k+1] becomes element k.
	 */
	public static Vectord2D[] toVectord2Ds(double[] flist) {
		Vectord2D[] array = new Vectord2D[flist.length / 2] ;
		for (int i=0; i<flist.length; i+=2) {
			Vectord2D temp = new Vectord2D();
			temp.x = flist[i];
			temp.y = flist[i+1];
			array[i/2] = temp;
		}
		return array;
	}
	
	public static Vectord2D[] toVectord2Ds(Vector2D[] list) {
		Vectord2D[] array = new Vectord2D[list.length];
		for (int i=0; i<list.length; ++i) {
			array[i] = new Vectord2D(list[i]);
		}
		return array;
	}
	
	public boolean isFinite() {
		return NumberUtils.isFinite(x, y);
	}
	
	@Override
	public String toString() {
		return "Vector(" + x + ", " + y + ")";
	}
	
	/**
	 * Falls back to the copy constructor when clone is refused, so either path returns a separate
	 * object with the same x and y.
	 */
	@Override
	public Vectord2D newCopy() {
		Vectord2D d;
		try {
			d = (Vectord2D) super.clone();
		} catch (CloneNotSupportedException e) {
			d = new Vectord2D(this);
		}
		return d;
	}

	/**
	 * Every run of characters other than digits and '.' becomes a space, so toString's
	 * "Vector(1.5, 2.0)" leaves "1.5 2.0"; anything other than exactly two tokens throws
	 * RuntimeException.
	 */
	public void fromString(String str) {
		String orig = str;
		String[] parts = str.replaceAll("[^0-9\\.]+", " ").replaceAll("  ", " ").trim().split(" ");
		if (parts.length != 2) throw new RuntimeException("couldn't convert string to Vector2D '"+orig+"'");
		x = Double.parseDouble(parts[0]);
		y = Double.parseDouble(parts[1]);
	}

	/**
	 * Vector-by-vector products are not provided, and both vector overloads throw.
	 */
	@Override
	public Vectord2D mult(Vectord2D other) {
		throw new RuntimeException("mult unsupported");
	}

	@Override
	public Vectord2D div(Vectord2D other) {
		throw new RuntimeException("mult unsupported");
	}

	/**
	 * The scalar forms delegate to scale and divide and return this for chaining.
	 */
	@Override
	public Vectord2D mult(double scale) {
		scale(scale);
		return this;
	}

	@Override
	public Vectord2D div(double scale) {
		divide(scale);
		return this;
	}
}
