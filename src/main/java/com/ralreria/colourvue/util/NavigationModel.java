/*
 * Serializable record with public fields for a path, category, key, position and image.
 */
package com.ralreria.colourvue.util;

import android.graphics.Bitmap;

import java.io.Serializable;

public class NavigationModel implements Serializable {

	public String path;
	public String category;
	public String key;
	public int position;
	public Bitmap bmp;
	public byte[] image;
}
