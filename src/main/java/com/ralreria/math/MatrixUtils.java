/*
 * Reads rotation, scale and raw values from an android.graphics.Matrix, checks that all nine
 * values are finite, and maps points or vectors through it. getAngle, getScaleX and getScaleY work
 * on the shared static scratch vectors first and second. mapPoint and mapVector fill them through
 * the shared static point array, and none of these methods locks, so they must be called from one
 * thread at a time. getValue and isValid share matVals and lock on it.
 */
package com.ralreria.math;

import android.graphics.Matrix;

public class MatrixUtils
{
    private static Vector2D first = new Vector2D();

    private static Vector2D second = new Vector2D();

    public static float getAngle(Matrix mat, boolean inDegree)
    {
        // mapVector applies only the linear part of the matrix and ignores translation, so atan2
        // of the mapped x unit vector is the rotation; a 90 degree rotation maps (1,0) to (0,1),
        // giving PI/2 radians or 90 degrees.
        first.set(1, 0);
        mapVector(mat, first);
        double angle = Math.atan2(first.y, first.x); // Vector head's angle in radians

        if (inDegree) {
            angle = 180 * angle / Math.PI; // Convert radian to degree
        }

        return (float) angle;
    }

    public static float getScaleX(Matrix mat)
    {
        // Maps the origin and (1,0) as points, translation included, and returns their distance,
        // which is the length of the transformed x unit; a pure scale of 2 with translation
        // (tx,ty) gives (tx,ty) and (tx+2,ty), so the result is 2.
        first.set(0, 0);
        second.set(1, 0);

        mapPoint(mat, first);
        mapPoint(mat, second);

        // The sign of the difference does not matter because only its length is returned.
        first.sub(second);

        return first.length();
    }

    public static float getScaleY(Matrix mat)
    {
        first.set(0, 0);
        second.set(0, 1);

        mapPoint(mat, first);
        mapPoint(mat, second);

        first.sub(second);

        return first.length();
    }

    private static float[] matVals = new float[9];

    public static float getValue(Matrix mat, int index)
    {
        // The lock stops another getValue or isValid from overwriting matVals between getValues
        // and the read; an index outside 0..8 throws ArrayIndexOutOfBoundsException.
        synchronized (matVals) {
            mat.getValues(matVals);
            return matVals[index];
        }
    }

    private static float[] point = new float[2];

    public static void mapPoint(Matrix matrix, Vector2D vector)
    {
        point[0] = vector.x;
        point[1] = vector.y;

        matrix.mapPoints(point);

        vector.x = point[0];
        vector.y = point[1];
    }

    /**
     * src holds interleaved x,y pairs, and dest must be at least as long as src; mapped values are
     * truncated toward zero by the int cast, so 3.7 becomes 3 and -3.7 becomes -3.
     */
    public static void mapPoints(Matrix matrix, int[] src, int[] dest)
    {
        int size = src.length;

        float[] psrc = new float[size];
        float[] pdest = new float[size];

        for (int a = 0; a < size; a++) {
            psrc[a] = src[a];
            pdest[a] = 0;
        }

        matrix.mapPoints(pdest, psrc);

        for (int a = 0; a < size; a++) {
            dest[a] = (int) pdest[a];
        }
    }

    /**
     * Vectors skip the matrix translation, unlike mapPoint.
     */
    public static void mapVector(Matrix mat, Vector2D vector)
    {
        point[0] = vector.x;
        point[1] = vector.y;

        mat.mapVectors(point);

        vector.x = point[0];
        vector.y = point[1];
    }

    /**
     * Works like mapPoints but ignores translation, with the same interleaved layout and
     * truncation.
     */
    public static void mapVectors(Matrix matrix, int[] src, int[] dest)
    {
        int size = src.length;

        float[] psrc = new float[size];
        float[] pdest = new float[size];

        for (int a = 0; a < size; a++) {
            psrc[a] = src[a];
            pdest[a] = 0;
        }

        matrix.mapVectors(pdest, psrc);

        for (int a = 0; a < size; a++) {
            dest[a] = (int) pdest[a];
        }
    }

    /**
     * Returns false as soon as any of the nine values is NaN or infinite.
     */
    public static boolean isValid(Matrix matrix)
    {
        synchronized (matVals) {
            matrix.getValues(matVals);
            for (int a = 0; a < matVals.length; a++) {
                if (!NumberUtils.isFinite(matVals[a])) {
                    return false;
                }
            }
            return true;
        }
    }
}
