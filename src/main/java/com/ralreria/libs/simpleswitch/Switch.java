package com.ralreria.libs.simpleswitch;

/**
 * Simple switch basic implementation
 * 
 */
public class Switch
{

	/**
	 * Base methods. Don't change.
	 */
	
	// Use this one to enable the switch
	public void turnOn()
	{
		// Guarded so onDo runs only on a change of state. The base isOn always returns false, so
		// without an override every turnOn call runs onDo again.
		if(!isOn())
			onDo();
	}
	
	// Use this one to disable the switch
	public void turnOff()
	{
		if(!isOff())
			offDo();
	}
	
	// Implement this to define what the switch does when it is turned on.
	protected void onDo()
	{
		
	}
	
	// Implement this to define what the switch does when it is turned off (rarely necessary)
	protected void offDo()
	{
		
	}
	
	// Implement this to define when the switch is on (must be implemented!)
	public boolean isOn()
	{
		return false;
	}
	
	/**
	 * Always the inverse of isOn. Override isOn rather than this.
	 */
	public boolean isOff()
	{
		return !isOn();
	}
}
