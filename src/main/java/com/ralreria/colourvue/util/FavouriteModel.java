/*
 * Serializable holder for a favourite image kept as a byte array, read and replaced through its
 * getter and setter, plus a Context field that only the two-argument constructor sets.
 */
package com.ralreria.colourvue.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

public class FavouriteModel implements Serializable {

	Context con;
	byte[] fav_img;

	public FavouriteModel() {
		super();
	}
 
	public FavouriteModel(Context context, Bitmap fav_img) {
		
		this.con = context;
	}
	
	public byte[] getFav_img() {
		return fav_img;
	}

	public void setFav_img(byte[] fav_img) {
		this.fav_img = fav_img;
	}
 
}
