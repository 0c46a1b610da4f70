/*
 * Process-wide cache mapping file paths to decoded Bitmaps, decoding on a miss through
 * BitmapUtils.easyDecode.
 */
package com.ralreria.libs.utils;

import android.graphics.Bitmap;

import java.util.WeakHashMap;

public class BitmapCache {
	private static BitmapCache bcache = new BitmapCache();
	public static BitmapCache getShared() { return bcache; }
	
	/**
	 * WeakHashMap holds keys weakly, so an entry can vanish once its key String is unreachable
	 * elsewhere, and the next get decodes again.
	 */
	WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();
	
	public void put(String key, Bitmap bmp) {
		cache.put(key, bmp);
	}
	
	public Bitmap get(String file) {
		Bitmap bmp = cache.get(file);
		if( bmp == null ) {
			bmp = BitmapUtils.easyDecode(file);
			
			if( bmp == null ) {
				bmp = null;
			}
			else {
				put(file, bmp);
			}
		}
		return bmp;
	}
}
