/*
 * Wraps a mutable long: every operation changes value in place and returns this, so chained calls
 * modify the receiver, and newCopy is needed to keep an operand intact. Scaling by a double
 * converts the result back to long, discarding any fraction.
 */
package com.ralreria.libs.math.types;

public class RealLong implements Integral<RealLong>, Comparable<RealLong>
{
	public long value;
	
	public RealLong(long val)
	{
		value = val;
	}
	
	public RealLong(RealLong other)
	{
		set(other);
	}
	
	@Override
	public RealLong add(RealLong other)
	{
		value += other.value;
		return this;
	}
	
	@Override
	public RealLong mult(RealLong other)
	{
		value *= other.value;
		return this;
	}
	
	@Override
	public RealLong sub(RealLong other)
	{
		value -= other.value;
		return this;
	}
	
	@Override
	public RealLong div(RealLong other)
	{
		// Integer division truncates toward zero, so 7 divided by 2 gives 3, and a zero divisor
		// throws ArithmeticException.
		value /= other.value;
		return this;
	}
	
	@Override
	public RealLong newCopy()
	{
		RealLong rl = null;
		try {
			// No implemented interface is Cloneable, so this throws and the copy constructor
			// supplies the copy.
			rl = (RealLong)super.clone();
		} catch (CloneNotSupportedException e) {
			rl = new RealLong(this);
		}
		
		return rl;
	}
	
	@Override
	public RealLong set(RealLong other)
	{
		value = other.value;
		return this;
	}
	
	@Override
	public RealLong mult(double scale)
	{
		// The product is truncated toward zero, so 5 times 0.5 gives 2.
		value = (long)(value*scale);
		return this;
	}
	
	@Override
	public RealLong div(double scale)
	{
		// Dividing by 0.0 yields infinity, which the cast turns into Long.MAX_VALUE or
		// Long.MIN_VALUE.
		value = (long)(value / scale);
		return this;
	}
	
	public double doubleValue()
	{
		return value;
	}
	
	public float floatValue()
	{
		return value;
	}

	@Override
	public int compareTo(RealLong another) {
		return value < another.value ? -1 : (value == another.value ? 0 : 1);
	}

}
