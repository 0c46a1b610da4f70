/*
 * Wraps a mutable double: every operation changes value in place and returns this, so
 * a.add(b).mult(c) modifies a, and a caller who must keep an operand unchanged has to call newCopy
 * first. Ordering comes from Double.compare.
 */
package com.ralreria.libs.math.types;

public class RealDouble implements Integral<RealDouble>, Comparable<RealDouble>
{
	public double value;
	
	public RealDouble(double val)
	{
		value = val;
	}
	
	public RealDouble(RealDouble other)
	{
		set(other);
	}
	
	@Override
	public RealDouble add(RealDouble other)
	{
		value += other.value;
		return this;
	}
	
	@Override
	public RealDouble mult(RealDouble other)
	{
		value *= other.value;
		return this;
	}
	
	@Override
	public RealDouble sub(RealDouble other)
	{
		value -= other.value;
		return this;
	}
	
	@Override
	public RealDouble div(RealDouble other)
	{
		// Dividing by zero gives infinity or NaN and raises no exception.
		value /= other.value;
		return this;
	}
	
	@Override
	public RealDouble newCopy()
	{
		RealDouble rd = null;
		try {
			// None of the implemented interfaces is Cloneable, so Object.clone throws here and the
			// copy comes from the copy constructor.
			rd = (RealDouble)super.clone();
		} catch (CloneNotSupportedException e) {
			rd = new RealDouble(this);
		}
		
		return rd;
	}
	
	@Override
	public RealDouble set(RealDouble other)
	{
		value = other.value;
		return this;
	}
	
	@Override
	public RealDouble mult(double scale)
	{
		value *= scale;
		return this;
	}
	
	@Override
	public RealDouble div(double scale)
	{
		value /= scale;
		return this;
	}
	
	public double doubleValue()
	{
		return value;
	}
	
	public float floatValue()
	{
		return (float)value;
	}
	
	@Override
	public int compareTo(RealDouble another) {
		// Double.compare ranks NaN above every other value and -0.0 below 0.0.
		return Double.compare(value, another.value);
	}

}
