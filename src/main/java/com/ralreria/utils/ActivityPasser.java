/*
 * Keeps one static key-to-object map that any activity can write and another can read later. The
 * map is created on first use. The typed getters cast whatever is stored, so a key must be read
 * back with the same type it was stored with.
 */
package com.ralreria.utils;

import android.util.Log;

import java.util.HashMap;

public class ActivityPasser {
	private static final String TAG = "ActivityPasser";
	public static HashMap<String, Object> data = null;
	
	/**
	 * If the map has not been created yet, clear() creates an empty one, so a lookup returns null
	 * instead of throwing.
	 */
	public static Object get(String key) {
        if (data==null) {
            ActivityPasser.clear();
        }
		return data.get(key);
	}
	
	public static void set(String key, Object obj) {
        if (data==null) {
            ActivityPasser.clear();
        }
		data.put(key, obj);
		Log.d(TAG, "activitypasser var-set");
	}
	
	public static void put(String key, Object value){
		set(key, value);
	}
	
	/**
	 * This replaces the map with a new one, dropping every stored entry.
	 */
	public static void clear(){
		data = new HashMap<String, Object>();
		Log.d(TAG, "activitypasser cleared");
	}

    public static void putString(String key, String value){
        put(key, value);
    }

    public static String getString(String key) {
        return (String)get(key);
    }

    public static void putInt(String key, int value) {
        put(key, new Integer(value));
    }

    /**
     * A missing key or a stored null returns defaultValue. A value of another type throws
     * ClassCastException.
     */
    public static int getInt(String key, int defaultValue) {
        Integer ret = (Integer)get(key);
        if (ret!=null) return ret.intValue();
        else return defaultValue;
    }

    public static void putBoolean(String key, boolean val) {
        put(key, new Boolean(val));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Boolean ret = (Boolean)get(key);
        if (ret!=null) return ret.booleanValue();
        else return defaultValue;
    }
}
