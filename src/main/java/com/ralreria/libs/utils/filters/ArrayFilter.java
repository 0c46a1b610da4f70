/*
 * Filters arrays with an overridable accept predicate that keeps every element by default; filter
 * builds its result with the input's runtime component type, and getPNGFilter returns a subclass
 * that keeps strings ending in .png in any letter case.
 */
package com.ralreria.libs.utils.filters;

import java.lang.reflect.Array;
import java.util.Locale;

public class ArrayFilter<T> {
	static public <K> K[] removeNulls(K[] array) {
		return null;
	}

	public boolean accept(T t) {
		return true;
	}

	public T[] filter(T[] array) {
		int collected = 0;
		for (T t : array) {
			if (accept(t))
				collected++;
		}
		// When no element is accepted the result is null rather than an empty array.
		if (collected != 0) {
			@SuppressWarnings("unchecked")
			T[] result = (T[]) Array.newInstance(array.getClass()
					.getComponentType(), collected);
			int p = 0;
			for (int i = 0; i < array.length; i++)
				if (accept(array[i])) {
					result[p] = array[i];
					p++;
				}
			return result;
		}
		return null;
	}

	static class PngFilter extends ArrayFilter<String> {

		@Override
		public boolean accept(String str) {
			return str.toLowerCase(Locale.US).endsWith(".png");
		}

	}

	public static ArrayFilter<String> getPNGFilter() {
		return new PngFilter();
	}
}
