/*
 * Serializable pairing of an integer image id with a list of integers; the list starts empty, and
 * setLensList replaces the list reference rather than copying its contents.
 */
package com.ralreria.colourvue.util;

import java.io.Serializable;
import java.util.ArrayList;

public class LensModel implements Serializable {

	ArrayList<Integer> lensList = new ArrayList<Integer>();
	int imageID;

	public ArrayList<Integer> getLensList() {
		return lensList;
	}

	public void setLensList(ArrayList<Integer> lensList) {
		this.lensList = lensList;
	}

	public int getImageID() {
		return imageID;
	}

	public void setImageID(int imageID) {
		this.imageID = imageID;
	}
}
