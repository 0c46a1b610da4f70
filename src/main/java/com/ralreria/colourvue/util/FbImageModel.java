package com.ralreria.colourvue.util;

import java.io.Serializable;

/**
 * One photo of a list shown by FbImageAdapter: the URL of its image.
 */
public class FbImageModel implements Serializable {

	String source;

	public FbImageModel(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}
}
