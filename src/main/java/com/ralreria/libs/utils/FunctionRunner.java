package com.ralreria.libs.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runnable that calls a public no-argument method by name on object, looking it up again on every
 * run.
 */
public class FunctionRunner implements Runnable {
	Method method;
	public Object object;
	public String functionName;
	
	public FunctionRunner(Object obj, String funct) {
		object = obj;
		functionName = funct;
	}
	
	void update(){
		try {
			method = object.getClass().getMethod(functionName);
		}
		catch( NoSuchMethodException e ) {
			throw new RuntimeException("method not found " + functionName , e);
		}
	}
	
	public Method getMethod() throws NoSuchMethodException {
		return object.getClass().getMethod(functionName);
	}
	
	@Override
	public void run() {
		try {
			// getMethod finds only public methods, inherited ones included. Lookup failures and
			// exceptions thrown by the method itself, which arrive wrapped in
			// InvocationTargetException, are rethrown as RuntimeException.
			getMethod().invoke(object);
		}
		catch( NoSuchMethodException |IllegalArgumentException
				|IllegalAccessException |InvocationTargetException e ) {
			throw new RuntimeException("failed to run " + functionName , e);
		}
	}
	
}
