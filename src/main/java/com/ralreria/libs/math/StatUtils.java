/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralreria.libs.math;

public class StatUtils
{
}
