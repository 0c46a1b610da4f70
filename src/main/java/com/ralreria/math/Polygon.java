/*
 * Stores a polygon as parallel x and y arrays and answers bounds, vertex-average, point-in-polygon
 * and vertex-containment queries. The public double-array set copies its inputs. set(Vector2D[])
 * writes into the current arrays when the length matches, allocates new ones otherwise, and adopts
 * them without copying. polySides follows the array length and bounds every loop except
 * isFullyContained, which uses the other polygon's length.
 */
package com.ralreria.math;

import android.graphics.RectF;

public class Polygon
{
    double[] polyY;

    double[] polyX;

    private int polySides;

    public Polygon(double[] px, double[] py)
    {
        set(px, py);
    }

    /**
     * Both arrays start zero-filled; vertices are meant to be filled in with set(x, y, i).
     */
    public Polygon(int sides) {
        polySides = sides;
        polyY = new double[sides];
        polyX = new double[sides];
    }

    public Polygon(Vector2D[] points)
    {
        set(points);
    }

    public void set(Vector2D[] points)
    {
        double[] x;
        double[] y;
        // When the length matches, the existing arrays are overwritten in place rather than
        // replaced.
        if (polyX == null || polyX.length != points.length) {
            x = new double[points.length];
            y = new double[points.length];
        }
        else {
            x = polyX;
            y = polyY;
        }
        for (int a = 0; a < points.length; a++) {
            x[a] = points[a].x;
            y[a] = points[a].y;
        }
        set(x, y, false);
    }

    public void set(double[] px, double[] py)
    {
        // Mismatched lengths are rejected before any field changes.
        if (px.length != py.length) {
            throw new RuntimeException("y points must be same amount as x points");
        }
        set(px, py, true);
    }

    private void set(double[] px, double[] py, boolean copy)
    {
        if (copy) {
            polyX = new double[px.length];
            polyY = new double[py.length];
            for (int i = 0; i < polyX.length; i++) {
                polyX[i] = px[i];
                polyY[i] = py[i];
            }
        }
        else {
            polyX = px;
            polyY = py;
        }
        polySides = polyX.length;
    }

    public void set(double x, double y, int i) {
        polyX[i] = x;
        polyY[i] = y;
    }

    public double getX(int i)
    {
        return polyX[i];
    }

    public double getY(int i)
    {
        return polyY[i];
    }

    public int getSides()
    {
        return polySides;
    }

    /**
     * Seeds the extremes with vertex 0, so a polygon with no vertices throws
     * ArrayIndexOutOfBoundsException; results are narrowed to float for RectF.
     */
    public void computeBounds(RectF rect)
    {
        double maxX = polyX[0];
        double minX = maxX;
        double maxY = polyY[0];
        double minY = maxY;
        for (int i = 0; i < polySides; i++) {
            if (maxX < polyX[i]) {
                maxX = polyX[i];
            }
            if (minX > polyX[i]) {
                minX = polyX[i];
            }
            if (maxY < polyY[i]) {
                maxY = polyY[i];
            }
            if (minY > polyY[i]) {
                minY = polyY[i];
            }
        }

        rect.set((float) minX, (float) minY, (float) maxX, (float) maxY);
    }

    /**
     * Sums the vertex coordinates into average and divides by the vertex count; this is the vertex
     * mean, so a square (0,0),(2,0),(2,2),(0,2) gives (1,1).
     */
    public void pointAverage(Vectord2D average)
    {
        average.zero();
        for (int a = 0; a < polySides; a++) {
            average.add(polyX[a], polyY[a]);
        }
        average.divide(polySides);
    }

    /**
     * Even-odd ray casting: each edge from vertex j to vertex i that straddles height y gets its
     * crossing x computed, and a crossing left of x flips the flag. For the square above and point
     * (1,1), only the left edge crosses at x=0 < 1, so the result is true.
     */
    public boolean contains(double x, double y)
    {
        int j = polySides - 1;
        boolean oddTransitions = false;
        for (int i = 0; i < polySides; i++) {
            // The half-open test, one end below y and the other at or above it, counts a vertex on
            // the ray once and skips horizontal edges, so the division never has a zero
            // denominator.
            if ((polyY[i] < y && polyY[j] >= y ||
                    polyY[j] < y && polyY[i] >= y)) {
                if (polyX[i] + (y - polyY[i]) / (polyY[j] - polyY[i]) * (polyX[j] - polyX[i]) < x) {
                    oddTransitions = !oddTransitions;
                }
            }
            // j trails i, so the first edge joins the last vertex to vertex 0 and closes the
            // polygon.
            j = i;
        }
        return oddTransitions;
    }

    /**
     * Tests only the other polygon's vertices, not its edges.
     */
    public boolean isFullyContained(Polygon polygon)
    {
        for (int i = 0; i < polygon.polyY.length; i++) {
            if (!contains(polygon.polyX[i], polygon.polyY[i])) {
                return false;
            }
        }

        return true;
    }
}
