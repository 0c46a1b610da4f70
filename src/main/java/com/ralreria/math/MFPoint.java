/*
 * Mutable float point; the no-argument constructor starts it at (-1, -1).
 */
package com.ralreria.math;

public class MFPoint {
	public float x;
	public float y;
	public MFPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public MFPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	public MFPoint() {
		this.x = -1;
		this.y = -1;
	}
}
