/*
 * Scales a value by a plain double factor and returns the same type.
 */
package com.ralreria.libs.math.types;

public interface Scalable<T extends Scalable>
{
	T mult(double scale);
	T div(double scale);
}
