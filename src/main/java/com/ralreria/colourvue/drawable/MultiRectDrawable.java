/*
 * Flattens the face boxes into one float array of four values per box (x, y, right, bottom), with
 * box i at offsets 4i to 4i+3, and hands it to RectsDrawable for drawing.
 */
package com.ralreria.colourvue.drawable;

import com.ralreria.libs.facedetector.drawables.RectsDrawable;
import com.ralreria.math.MFRect;

/**
 * Outlines each face box, in the bitmap's coordinates.
 */
public class MultiRectDrawable extends RectsDrawable {

    public MultiRectDrawable(MFRect[] rects) {
        super();
        float[] flat = new float[rects.length * 4];
        for (int i = 0; i < rects.length; i++) {
            flat[i * 4] = rects[i].x;
            flat[i * 4 + 1] = rects[i].y;
            flat[i * 4 + 2] = rects[i].right();
            flat[i * 4 + 3] = rects[i].bottom();
        }
        setRects(flat);
    }
}
