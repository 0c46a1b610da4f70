/*
 * Immutable holder of a bitmap and four double values, all fixed in the constructor; there are no
 * setters, so a changed value means building a new instance.
 */
package com.ralreria.colourvue.util;

import android.graphics.Bitmap;

public class Models {

	private Bitmap bmp;
	private double m_lx, m_ly, m_rx, m_ry;

	public Models(Bitmap b, double lx, double ly, double rx, double ry) {

		bmp = b;
		m_lx = lx;
		m_ly = ly;
		m_rx = rx;
		m_ry = ry;
	}

	public Bitmap getBitmap() {
		return bmp;
	}

	public double getM_lx() {
		return m_lx;
	}

	public double getM_ly() {
		return m_ly;
	}

	public double getM_rx() {
		return m_rx;
	}

	public double getM_ry() {
		return m_ry;
	}
}
