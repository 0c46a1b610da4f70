/*
 * Serializable holder for a single image path string, read and written through one getter and
 * setter.
 */
package com.ralreria.colourvue.util;

import java.io.Serializable;

public class FavImagePath implements Serializable {

	String imagePath;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
 
}
