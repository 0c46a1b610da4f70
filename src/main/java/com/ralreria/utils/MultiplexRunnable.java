/*
 * Callback that takes a value and an integer stage and returns an Object.
 */
package com.ralreria.utils;

public interface MultiplexRunnable {
	public Object run(Object value, int stage);
}
