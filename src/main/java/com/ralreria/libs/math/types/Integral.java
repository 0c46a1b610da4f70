/*
 * Joins same-type arithmetic and scaling by a double into one bound.
 */
package com.ralreria.libs.math.types;

public interface Integral<T extends Integral> extends BasicArithmetic<T>, Scalable<T>
{
}
