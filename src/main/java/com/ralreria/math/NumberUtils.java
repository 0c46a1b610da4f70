/*
 * Static numeric helpers: finiteness tests, clamping, int-to-float copying, an integer-string
 * test, a spread measure, a power test and a tolerance comparison. The int clamp takes (v, min,
 * max), while the float and double clamps take (value, max, min). Every clamp overload returns the
 * bound when both bounds are equal, and swaps reversed bounds after logging.
 */
package com.ralreria.math;

import android.util.Log;

public class NumberUtils
{
    public static final String TAG = NumberUtils.class.getSimpleName();

    public static final double RADIAN_TO_DEGREE = (180 / Math.PI);

    public static final double GOLDEN_RATIO = 1.618033988749895;

    public static boolean isFinite(float x)
    {
        return !Float.isInfinite(x) && !Float.isNaN(x);
    }

    public static boolean isFinite(double x)
    {
        return !Double.isInfinite(x) && !Double.isNaN(x);
    }

    /**
     * Returns true for an empty argument list, since no element fails.
     */
    public static boolean isFinite(double... x)
    {
        for (double i : x) {
            if (!isFinite(i)) {
                return false;
            }
        }
        return true;
    }

    public static int clamp(int v, int min, int max)
    {
        // With equal bounds the bound is returned without looking at v.
        if (min == max) {
            return min;
        }

        // Reversed bounds are logged and swapped, so clamp(5, 10, 0) still returns 5.
        if (min > max) {
            Log.e(TAG, "min > max");
            int tmp = min;
            min = max;
            max = tmp;
        }

        return (v < min) ? min : ((v > max) ? max : v);
    }

    /**
     * Takes max before min; clamp(12f, 10f, 0f) returns 10. A NaN value fails both comparisons and
     * comes back as NaN.
     */
    public static float clamp(float value, float max, float min)
    {
        if (min == max) {
            return min;
        }

        if (min > max) {
            Log.w(TAG, "min > max");
            float tmp = max;
            max = min;
            min = tmp;
        }

        return ((value > max) ? max : ((value < min) ? min : value));
    }

    public static double clamp(double value, double max, double min)
    {
        if (min == max) {
            return min;
        }

        if (min > max) {
            Log.e(TAG, "min > max");
            double tmp = max;
            max = min;
            min = tmp;
        }

        return ((value > max) ? max : ((value < min) ? min : value));
    }

    /**
     * Copies nums[start] through nums[start+length-1]; a range past the end of nums throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float[] convertIntToFloat(int[] nums, int start, int length)
    {
        float[] floats = new float[length];
        for (int a = 0; a < length; a++) {
            floats[a] = nums[a + start];
        }
        return floats;
    }

    /**
     * parseInt accepts an optional sign, and numbers outside the int range throw, so they return
     * false.
     */
    public static boolean isInteger(String str)
    {
        if (str == null || str.length() == 0) {
            return false;
        }
        try {
            Integer.parseInt(str);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Population standard deviation divided by the mean; for 2 and 4 the mean is 3, sq is 2,
     * sqrt(2/2) is 1, and the result is 1/3. A zero mean gives infinity or NaN, and no arguments
     * gives NaN.
     */
    public static double similarity(double... nums)
    {
        double mu = 0;
        int N = nums.length;
        for (double x : nums) {
            mu += x;
        }
        mu /= N;
        double sq = 0;
        for (int i = 0; i < nums.length; i++) {
            double dx = nums[i] - mu;
            sq += dx * dx;
        }

        return Math.sqrt(sq / N) / mu;
    }

    /**
     * Rounds the logarithm to base 'base' to the nearest whole exponent and checks that base
     * raised to it equals value exactly; base 2 with 8 gives exponent 3 and true, with 10 gives
     * 3.32, rounded to 3, and 8 != 10 gives false.
     */
    public static boolean isPowerOf(int base, double value)
    {
        double log = Math.round((Math.log(value) / Math.log(base)));
        return Math.pow(base, log) == value;
    }

    /**
     * The tolerance is inclusive, so a difference equal to delta counts as equal.
     */
    public static boolean isEqual(double num1, double num2, double delta)
    {
        return Math.abs(num1 - num2) <= delta;
    }
}
