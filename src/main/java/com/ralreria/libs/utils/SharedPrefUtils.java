/*
 * Reads and writes boolean, int and long values in one private preferences file named "main",
 * opened through the context from AppKeys on every call. Getters return the given default when the
 * key is absent. Setters each open a new editor and call commit(), which writes synchronously and
 * blocks the calling thread until the value is stored.
 */
package com.ralreria.libs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralreria.utils.AppKeys;

public class SharedPrefUtils
{
	SharedPreferences.Editor mEditor;
	SharedPreferences mPrefs;
	
	public static SharedPreferences getMainPref()
	{
		return AppKeys.getContext().getSharedPreferences("main", Context.MODE_PRIVATE);
	}
	
	public static boolean getBoolean(String name,boolean defValue)
	{
		return getMainPref().getBoolean(name, defValue);
	}
	public static int getInt(String name,int defValue)
	{
		return getMainPref().getInt(name, defValue);
	}
	public static long getLong(String name,long defValue)
	{
		return getMainPref().getLong(name, defValue);
	}
	
	public static void setBoolean(String name,boolean value)
	{
		Editor edit = getMainPref().edit();
		edit.putBoolean(name, value);
		edit.commit();
	}
	public static void setInt(String name,int value)
	{
		Editor edit = getMainPref().edit();
		edit.putInt(name, value);
		edit.commit();
	}
	public static void setLong(String name,long value)
	{
		Editor edit = getMainPref().edit();
		edit.putLong(name, value);
		edit.commit();
	}
}
