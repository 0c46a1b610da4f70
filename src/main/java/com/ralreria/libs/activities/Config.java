/*
 * Forwards numbered requests to one process-wide MultiplexRunnable set through setOnEventRunnable.
 * run returns null until a callback is set. The typed helpers turn whatever the callback returns
 * into an int or a boolean.
 */
package com.ralreria.libs.activities;

import com.ralreria.utils.MultiplexRunnable;

public class Config {
	static MultiplexRunnable decider;
	static public void setOnEventRunnable(MultiplexRunnable run) {
		decider = run;
	}
	static public Object run(Object param, int action) {
		if (decider != null)
			return decider.run(param, action);
		else
			return null;
	}
	static public int runInt(Object param, int action) {
		Object ret = run(param, action);
		// Integer, Float and Double are cut toward zero by intValue, e.g. 2.9f gives 2. Null or
		// any other type gives 0.
		return (ret instanceof Integer )  ? ((Integer)ret).intValue() : 
			(ret instanceof Float ) ? ((Float)ret).intValue() : 
			(ret instanceof Double) ? ((Double)ret).intValue() : 0;
	}
	/**
	 * A Boolean is returned as is and any nonzero Integer counts as true; null and every other
	 * type give false.
	 */
	static public boolean getBoolean(Object run) {
		if (run != null) {
			if (run instanceof Boolean)
				return (Boolean)run;
			else if (run instanceof Integer && ((Integer)run).intValue() != 0)
				return true;
		}
		return false;
	}
	static public boolean runBoolean(Object param, int action)
	{
		return getBoolean(run(param, action));
	}
}
