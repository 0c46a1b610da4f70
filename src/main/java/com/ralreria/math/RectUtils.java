/*
 * Grows or shrinks Rect and RectF in place by factors, then clamps each edge to limits. Also
 * zeroes rectangles, exports their edges as arrays and copies a RectF into a Rect. A factor of 1
 * leaves a side unchanged. Overloads without limits pass the widest int or float range, so
 * clamping cannot bind. The two-factor forms grow evenly about the centre, while the four-factor
 * forms move each edge by its own factor times the full width or height.
 */
package com.ralreria.math;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils
{
    public static void expandRect(Rect rect, float percentage)
    {
        // Integer.MIN_VALUE and MAX_VALUE as limits keep the clamp from changing any edge.
        expandRect(rect, percentage, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static void expandRect(Rect rect, float percentage, int minX, int minY, int maxX, int maxY)
    {
        expandRect(rect, percentage, percentage, minX, minY, maxX, maxY);
    }

    public static void expandRect(Rect rect, float percentageX, float percentageY)
    {
        expandRect(rect, percentageX, percentageY, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static void expandRect(Rect rect, float percentageX, float percentageY, int minX,
            int minY, int maxX, int maxY)
    {
        // Half the extra size goes to each side: width 100 with factor 1.2 gives an increment of
        // 10, so left moves 10 out, right 10 out, and the width becomes 120. Factors below 1
        // shrink the rectangle.
        float incrementX = (percentageX - 1) * rect.width() / 2;
        float incrementY = (percentageY - 1) * rect.height() / 2;

        // Rect edges are ints, so each compound assignment truncates the float result toward zero;
        // left 5 minus 2.5 becomes 2.
        rect.left -= incrementX;
        rect.top -= incrementY;
        rect.right += incrementX;
        rect.bottom += incrementY;

        // All arguments are ints, so this resolves to the int clamp, which receives maxX as its
        // min and minX as its max, swaps them and keeps each edge within minX..maxX.
        rect.left = NumberUtils.clamp(rect.left, maxX, minX);
        rect.top = NumberUtils.clamp(rect.top, maxY, minY);
        rect.right = NumberUtils.clamp(rect.right, maxX, minX);
        rect.bottom = NumberUtils.clamp(rect.bottom, maxY, minY);
    }

    public static void expandRect(Rect rect, float percentageLeft, float percentageTop,
            float percentageRight, float percentageBottom)
    {
        expandRect(rect, percentageLeft, percentageTop, percentageRight, percentageBottom,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static void expandRect(Rect rect, float percentageLeft, float percentageTop,
            float percentageRight, float percentageBottom, int minX, int minY, int maxX, int maxY)
    {
        // Uses the full width or height, not half: width 100 with right factor 1.2 moves right by
        // 20. All amounts come from the size before any horizontal edge moves, because left is
        // changed before right.
        float incrementY = (percentageTop - 1) * rect.height();
        float incrementX = (percentageRight - 1) * rect.width();
        float incrementY2 = (percentageBottom - 1) * rect.height();

        rect.left -= (percentageLeft - 1) * rect.width();
        rect.top -= incrementY;
        rect.right += incrementX;
        rect.bottom += incrementY2;

        // Resolves to the int clamp with swapped bounds, as in the symmetric form.
        rect.left = NumberUtils.clamp(rect.left, maxX, minX);
        rect.top = NumberUtils.clamp(rect.top, maxY, minY);
        rect.right = NumberUtils.clamp(rect.right, maxX, minX);
        rect.bottom = NumberUtils.clamp(rect.bottom, maxY, minY);
    }

    public static void expandRect(RectF rect, float percentage)
    {
        // -Float.MAX_VALUE is the most negative float; Float.MIN_VALUE is the smallest positive
        // value and would not work as a lower limit.
        expandRect(rect, percentage, -Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public static void expandRect(RectF rect, float percentage, float minX, float minY, float maxX,
            float maxY)
    {
        expandRect(rect, percentage, percentage, minX, minY, maxX, maxY);
    }

    public static void expandRect(RectF rect, float percentageX, float percentageY)
    {
        expandRect(rect, percentageX, percentageY, -Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public static void expandRect(RectF rect, float percentageX, float percentageY, float minX,
            float minY, float maxX, float maxY)
    {
        // Same halving as the Rect version, but RectF keeps fractions, so nothing is truncated.
        float incrementX = (percentageX - 1) * rect.width() / 2;
        float incrementY = (percentageY - 1) * rect.height() / 2;

        rect.left -= incrementX;
        rect.top -= incrementY;
        rect.right += incrementX;
        rect.bottom += incrementY;

        // Float arguments pick the float clamp, whose (value, max, min) order matches these calls.
        rect.left = NumberUtils.clamp(rect.left, maxX, minX);
        rect.top = NumberUtils.clamp(rect.top, maxY, minY);
        rect.right = NumberUtils.clamp(rect.right, maxX, minX);
        rect.bottom = NumberUtils.clamp(rect.bottom, maxY, minY);
    }

    public static void expandRect(RectF rect, float percentageLeft, float percentageTop,
            float percentageRight, float percentageBottom)
    {
        expandRect(rect, percentageLeft, percentageTop, percentageRight, percentageBottom,
                -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public static void expandRect(RectF rect, float percentageLeft, float percentageTop,
            float percentageRight, float percentageBottom, float minX, float minY, float maxX,
            float maxY)
    {
        // Same full-size amounts as the Rect four-factor form, without truncation.
        float incrementY = (percentageTop - 1) * rect.height();
        float incrementX = (percentageRight - 1) * rect.width();
        float incrementY2 = (percentageBottom - 1) * rect.height();

        rect.left -= (percentageLeft - 1) * rect.width();
        rect.top -= incrementY;
        rect.right += incrementX;
        rect.bottom += incrementY2;

        rect.left = NumberUtils.clamp(rect.left, maxX, minX);
        rect.top = NumberUtils.clamp(rect.top, maxY, minY);
        rect.right = NumberUtils.clamp(rect.right, maxX, minX);
        rect.bottom = NumberUtils.clamp(rect.bottom, maxY, minY);
    }

    public static void emptyRect(Rect rect)
    {
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
    }

    public static void emptyRect(RectF rect)
    {
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
    }

    public static int[] getRectCoords(Rect rect)
    {
        return new int[] {
                rect.left, rect.top, rect.right, rect.bottom
        };
    }

    /**
     * The casts truncate toward zero, so -1.5 becomes -1 and 1.5 becomes 1.
     */
    public static int[] getRectCoords(RectF rect)
    {
        return new int[] {
                (int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom
        };
    }

    public static float[] getRectCoordsAsFloat(Rect rect)
    {
        return new float[] {
                rect.left, rect.top, rect.right, rect.bottom
        };
    }

    public static float[] getRectCoordsAsFloat(RectF rect)
    {
        return new float[] {
                rect.left, rect.top, rect.right, rect.bottom
        };
    }

    /**
     * Truncates toward zero; setRectWithRound rounds instead.
     */
    public static void setRect(RectF src, Rect dest)
    {
        dest.left = (int) src.left;
        dest.top = (int) src.top;
        dest.right = (int) src.right;
        dest.bottom = (int) src.bottom;
    }

    /**
     * Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    public static void setRectWithRound(RectF src, Rect dest)
    {
        dest.left = Math.round(src.left);
        dest.top = Math.round(src.top);
        dest.right = Math.round(src.right);
        dest.bottom = Math.round(src.bottom);
    }
}
