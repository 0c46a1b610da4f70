/*
 * Mutable float width and height; the no-argument constructor starts both at -1.
 */
package com.ralreria.math;

public class MFSize {
	public float w;
	public float h;
	public MFSize(int w, int h) {
		this.w = w;
		this.h = h;
	}
	public MFSize(float w, float h) {
		this.w = w;
		this.h = h;
	}
	public MFSize() {
		this.w = -1;
		this.h = -1;
	}
}
