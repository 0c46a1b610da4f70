/*
 * Mutable float rectangle kept as a top-left corner plus width and height. It is built from
 * copies, RectF values or the bounding box of point arrays, and grows through add or stretchBy. It
 * can be written to integer or float Android rectangles.
 */
package com.ralreria.math;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

public class MFRect implements Serializable {
	private static final long serialVersionUID = 1L;
	public float x;
	public float y;
	public float height;
	public float width;
	
	public MFRect() {
		x=0;
		y=0;
		height=0;
		width=0;
	}
	public MFRect(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	/**
	 * The array must be non-empty, because set reads its first element.
	 */
	public MFRect(Vector2D[] points) {
		set(points);
	}
	
	public MFRect(Vectord2D[] points) {
		set(points);
	}

	public MFRect(RectF r) {
		set(r);
	}
	
	public MFRect(MFRect r) {
		set(r);
	}
	
	public float centerx() {
		return x + width/2;
	}
	
	public float centery() {
		return y + height/2;
	}
	
	/**
	 * Inclusive on all four edges, so a point exactly on the right or bottom edge counts as
	 * inside.
	 */
	public boolean contains(Vector2D pt) {
		return !(pt.x < this.x || pt.x > this.right() ||
				pt.y < this.y || pt.y > this.bottom());
	}

	public void set(RectF r) {
		x = r.left;
		y = r.top;
		width = r.width();
		height = r.height();
	}
	
	public void set(MFRect r) {
		this.x = r.x;
		this.y = r.y;
		this.width = r.width;
		this.height = r.height;
	}
	
	/**
	 * Bounding box of the points; an empty array throws. Points (1,5) and (3,2) give x 1, y 2,
	 * width 2 and height 3.
	 */
	public void set(Vector2D[] points) {
		
		x = points[0].x;
		y = points[0].y;
		float farx = points[0].x;
		float fary = points[0].y;
		
		for (int i = 0; i < points.length; i++) {
			if (points[i].x < x)
				x = points[i].x;
			if (points[i].y < y)
				y = points[i].y;
			if (points[i].x > farx)
				farx = points[i].x;
			if (points[i].y > fary)
				fary = points[i].y;
		}
		
		width = farx - x;
		height = fary - y;

	}
	public void set(Vectord2D[] points) {
		
		x = (float)points[0].x;
		y = (float)points[0].y;
		float farx = (float)points[0].x;
		float fary = (float)points[0].y;
		
		for (int i = 0; i < points.length; i++) {
			if (points[i].x < x)
				x = (float)points[i].x;
			if (points[i].y < y)
				y = (float)points[i].y;
			if (points[i].x > farx)
				farx = (float)points[i].x;
			if (points[i].y > fary)
				fary = (float)points[i].y;
		}
		
		width = farx - x;
		height = fary - y;

	}
	
	/**
	 * Extends the current box to cover the points. A fresh zero rectangle at (0,0) therefore also
	 * keeps the origin inside.
	 */
	public void add(Vector2D[] points) {

		float farx = x + width;
		float fary = y + height;
		
		for (int i = 0; i < points.length; i++) {
			if (points[i].x < x)
				x = points[i].x;
			if (points[i].y < y)
				y = points[i].y;
			if (points[i].x > farx)
				farx = points[i].x;
			if (points[i].y > fary)
				fary = points[i].y;
		}
		
		width = farx - x;
		height = fary - y;

	}
	
	public Vector2D offset() {
		Vector2D off = new Vector2D();
		off.x = x;
		off.y = y;
		return off;
	}
	
	public float[] toFloatArray() {
		float[] result = new float[4];
		result[0] = x;
		result[1] = y;
		result[2] = width;
		result[3] = height;
		return result;
	}
	
	public float bottom() {
		return y + height;
	}
	
	public float right() {
		return x + width;
	}
	
	/**
	 * Each field is rounded on its own, so the right edge may differ from rounding right()
	 * directly.
	 */
	public void roundValues() {
		this.x = Math.round(x);
		this.y = Math.round(y);
		this.width = Math.round(width);
		this.height = Math.round(height);
	}

	/**
	 * The int casts truncate toward zero rather than round.
	 */
	public void convertTo(Rect r) {
		r.left = (int)x;
		r.top = (int)y;
		r.right = (int)right();
		r.bottom = (int)bottom();
	}

	public void convertTo(RectF r) {
		r.left = x;
		r.top = y;
		r.right = right();
		r.bottom = bottom();
	}
	
	/**
	 * Stretches the rectangle in/out and clips it to smaller than maxW/H and not outside 0,0
	 */
	public void stretchBy(float percent_left, float percent_top, float percent_right, float percent_bottom, float maxW, float maxH) {
		// Left and top move out by fractions of the original size and are clamped at 0. Width and
		// height scale by one plus both fractions and are capped at maxW and maxH. x 50 with width
		// 100, left 0.2 and right 0.1 gives x 30 and width 130.
		float leftx = this.x;
		float topx = this.y;
		float rightx = this.right();
		float bottomx = this.bottom();
		
		x -= (rightx-leftx)*percent_left;
		if (this.x < 0) this.x = 0;
		y -= (bottomx-topx)*percent_top;
		if (this.y < 0) this.y = 0;

		width *= 1.0f + percent_left + percent_right;
		if (width > maxW) width = maxW;
		height *= 1.0f + percent_top + percent_bottom;
		if (height > maxH) height = maxH;
	}
	
}
