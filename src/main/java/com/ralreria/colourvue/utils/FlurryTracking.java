/*
 * Static hooks for analytics events about menu choices, eye colour and mode, crayon size and model
 * selection. Each hook that takes an argument builds a fresh one-entry map with the argument as
 * its value. The key is "option" for menu, finalize, new-photo and share choices, and "mode",
 * "size" or "model" for the others. No state is kept between calls.
 */
package com.ralreria.colourvue.utils;

import java.util.HashMap;
import java.util.Map;

public class FlurryTracking {

	public static void mainMenuSelected(String whichStr) {		
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("option", whichStr);
	}
	
	public static void finalizeMenuSelected(String whichStr) {		
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("option", whichStr);
	}

	/**
	 * Unlike the other hooks, the key here is the caller's category, so the map's key varies from
	 * call to call.
	 */
	public static void eyeColorSelected(String category, String name) {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put(category, name);
	}
	
	public static void eyeModeSelected(String whichStr) {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("mode", whichStr);
	}
	
	public static void newPhotoOptionSelected(String whichStr) {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("option", whichStr);
	}
	
	public static void shareOptionSelected(String whichStr) {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("option", whichStr);
	}
	
	public static void premiumSelected() {
	}
	
	public static void appTurboUnlock() {
	}

	public static void crayonSizeSelected(String size) {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("size", size);
	}
	
	public static void modelSelected(String modelStr) {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("model", modelStr);
	}
		
}
