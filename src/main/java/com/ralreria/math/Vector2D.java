/*
 * Mutable float 2D vector with in-place arithmetic, distance and product helpers, conversions to
 * and from float, double, Vectord2D and Point values, and parsing of its own toString form. Most
 * operations write into the receiver instead of returning a new object, so every holder of a
 * shared instance, such as MatrixUtils' scratch vectors, sees each change. The copy constructors
 * and newCopy give an independent vector.
 */
package com.ralreria.math;

import android.graphics.Point;
import android.view.MotionEvent;

import java.io.Serializable;

public class Vector2D implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Public and not final, so any code can change the length below which normalize leaves a
     * vector alone.
     */
    public static float EPSILON = 0.0000001f;

    /** The x-coordinate of this <tt>Vector</tt>. */
    public float x = 0;

    /** The y-coordinate of this <tt>Vector</tt>. */
    public float y = 0;

    public Vector2D()
    {
        this.x = 0;
        this.y = 0;
    }

    public Vector2D(Vector2D a) {
        this.x = a.x;
        this.y = a.y;
    }

    public Vector2D(Vectord2D a) {
        this.x = (float) a.x;
        this.y = (float) a.y;
    }

    public Vector2D(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public Vector2D(float[] xy)
    {
        this(xy[0], xy[1]);
    }

    public Vector2D(Point point)
    {
        this(point.x, point.y);
    }

    /**
     * Exact float comparison: 0f and -0f match, and a NaN component never matches, even against
     * itself.
     */
    public boolean equals(Vector2D vect)
    {
        return (vect.x == x) && (vect.y == y);
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof Vector2D) ? equals((Vector2D) obj) : false;
    }

    @Override
    public int hashCode()
    {
        // Both zeros hash to 0, because floatToIntBits gives different bits for 0f and -0f while
        // equals treats them as equal; this keeps hashCode consistent with equals.
        int hx = (x == 0) ? 0 : Float.floatToIntBits(x);
        int hy = (y == 0) ? 0 : Float.floatToIntBits(y);
        return 31 * hx + hy;
    }

    /**
     * Takes min before max, then passes them to the float clamp in its max-then-min order.
     */
    public void clamp(float minX, float minY, float maxX, float maxY) {
        x = NumberUtils.clamp(x, maxX, minX);
        y = NumberUtils.clamp(y, maxY, minY);
    }

    public static boolean isFinite(float f) {
        return !Float.isInfinite(f) && !Float.isNaN(f);
    }

    public boolean isFinite() {
        return isFinite(x) && isFinite(y);
    }

    /**
     * Compares the squared distance with epsilon, so a distance tolerance of 0.1 needs epsilon
     * 0.01.
     */
    public boolean equals(Vector2D vect, float epsilon)
    {
        float dx = x - vect.x;
        float dy = y - vect.y;
        return dx * dx + dy * dy <= epsilon;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2D a)
    {
        set(a.x, a.y);
    }

    public void set(Vectord2D a)
    {
        set((float) a.x, (float) a.y);
    }

    public void zero()
    {
        this.x = this.y = 0;
    }

    public void normalize()
    {
        float len = length();
        // Vectors shorter than EPSILON are left unchanged, which also avoids dividing by zero.
        if (len >= EPSILON) {
            x /= len;
            y /= len;
        }
    }

    public float dot(Vector2D other)
    {
        return x * other.x + y * other.y;
    }

    /**
     * The z component of the 3D cross product; (1,0) crossed with (0,1) gives 1.
     */
    public float cross(Vector2D other)
    {
        return x * other.y - y * other.x;
    }

    /**
     * Copies src[start..start+len-1] into dest[0..len-1] through set, so every needed dest element
     * must already exist.
     */
    public static void memcpy(Vector2D[] dest, Vector2D[] src, int start, int len)
    {
        for (int i = start, end = start + len; i < end; ++i) {
            dest[i - start].set(src[i]);
        }
    }

    public void diff(Vector2D a, Vector2D b)
    {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    /**
     * diff reads each component of a before writing it, so passing this as a gives this minus the
     * argument.
     */
    public void sub(Vector2D a)
    {
        diff(this, a);
    }

    public float dis2()
    {
        return x * x + y * y;
    }

    public void event(MotionEvent e)
    {
        x = e.getX();
        y = e.getY();
    }

    public float dis2(Vector2D v)
    {
        float dx = v.x - this.x;
        float dy = v.y - this.y;
        return dx * dx + dy * dy;
    }

    public float length()
    {
        return (float) Math.sqrt(dis2());
    }

    public float dis(Vector2D v)
    {
        return (float) Math.sqrt(dis2(v));
    }

    /**
     * Replaces this with v minus this, the vector from this point to v; (1,1) to (4,5) gives
     * (3,4).
     */
    public void to(Vector2D v)
    {
        x = v.x - x;
        y = v.y - y;
    }

    public void move(Vector2D v)
    {
        add(v);
    }

    public void move(float a, float b) {
        x += a;
        y += b;
    }

    /**
     * Divides v before adding; a zero scaleFactor makes the components infinite or NaN.
     */
    public void move(Vector2D v, float scaleFactor)
    {
        x += v.x / scaleFactor;
        y += v.y / scaleFactor;
    }

    public void add(Vector2D v)
    {
        x += v.x;
        y += v.y;
    }

    public void scale(float v)
    {
        x *= v;
        y *= v;
    }

    public void divide(float v)
    {
        x /= v;
        y /= v;
    }

    public static void scale(Vector2D[] vecs, float v)
    {
        for (int a = 0; a < vecs.length; a++) {
            vecs[a].x *= v;
            vecs[a].y *= v;
        }
    }

    public float[] toFloatArray() {
        return new float[] {
                x, y
        };
    }

    public static float[] toFloats(Vector2D[] a)
    {
        // The end index is inclusive, hence length - 1; an empty array gives an empty result.
        return toFloats(a, 0, a.length - 1);
    }

    public static float[] toFloats(Vector2D[] array, int start, int end)
    {
        // Two floats per element from start to end inclusive, stored as x then y.
        float[] flist = new float[(end - start + 1) * 2];

        for (int i = start; i <= end; i++) {
            flist[(i - start) * 2] = array[i].x;
            flist[(i - start) * 2 + 1] = array[i].y;
        }

        return flist;
    }

    public static Vector2D[] toVector2Ds(float[] flist)
    {
        // flist must have even length; an odd length throws ArrayIndexOutOfBoundsException when
        // the last unpaired value is read.
        Vector2D[] array = new Vector2D[flist.length / 2];
        for (int x = 0; x < flist.length; x += 2) {
            Vector2D temp = new Vector2D();
            temp.x = flist[x];
            temp.y = flist[x + 1];
            array[x / 2] = temp;
        }
        return array;
    }

    public static Vector2D[] toVector2Ds(double[] flist)
    {
        Vector2D[] array = new Vector2D[flist.length / 2];
        for (int x = 0; x < flist.length; x += 2) {
            Vector2D temp = new Vector2D();
            temp.x = (float) flist[x];
            temp.y = (float) flist[x + 1];
            array[x / 2] = temp;
        }
        return array;
    }

    public static Vector2D[] toVector2Ds(Vectord2D[] list)
    {
        Vector2D[] array = new Vector2D[list.length];

        for (int i = 0; i < list.length; i++) {
            array[i] = new Vector2D(list[i]);
        }

        return array;
    }

    @Override
    public String toString()
    {
        return "Vector(" + x + ", " + y + ")";
    }

    public Vector2D newCopy() {
        return new Vector2D(this);
    }

    public void fromString(String str) {
        String orig = str;
        // Turns every run of characters other than digits, dots and minus signs into a space, so
        // "Vector(1.5, -2.0)" from toString becomes " 1.5 -2.0 " and splits into two parts.
        str = str.replaceAll("[^0-9\\.-]+", " ");
        str = str.replaceAll("  ", " ");
        String[] parts = str.trim().split(" ");
        // Any count other than two numbers is rejected, with the input and the part count in the
        // message.
        if (parts.length != 2) {
            throw new RuntimeException("Couldn't convert string to Vector2D '" + orig
                    + "'. Number of parts: " + parts.length);
        }
        // Fragments such as "-" or "1.2.3" make parseFloat throw NumberFormatException.
        x = Float.parseFloat(parts[0]);
        y = Float.parseFloat(parts[1]);
    }
}
