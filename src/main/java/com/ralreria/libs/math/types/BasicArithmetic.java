/*
 * Arithmetic over the implementing type itself, plus copying and assignment.
 */
package com.ralreria.libs.math.types;

public interface BasicArithmetic<T extends BasicArithmetic>
{
	T add(T other);
	T mult(T other);
	T sub(T other);
	T div(T other);
	T newCopy();
	
	T set(T other);
}
