/*
 * Exposes a decode method with the same signature as CaveRock.decode that returns null for every
 * location.
 */
package com.ralreria.libs.utils.svg;

import android.graphics.drawable.Drawable;

import java.io.IOException;

public class LarvaLabs {
	public static Drawable decode(String loc) throws IOException {
		return null;	
	}
}
