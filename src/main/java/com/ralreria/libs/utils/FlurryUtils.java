/*
 * Pairs variadic strings as alternating keys and values into a map for an event name.
 */
package com.ralreria.libs.utils;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {
	public static void logEvent(String event, String ... extras) {
		Map<String, String> params = new HashMap<String, String>();
		// The loop steps by two, so an odd extras length makes extras[i+1] throw
		// ArrayIndexOutOfBoundsException.
		for( int i=0;i<extras.length;i+=2 ) {
			params.put(extras[i], extras[i+1]);
		}

		if( params.size() > 0 ) {
		}
	}
}
