/*
 * Runs an optional wrapped Runnable and then wakes every thread waiting on its ThreadWaiter, so a
 * caller can lock(), hand this off, then unlockOnSignal().
 */
package com.ralreria.libs.thread;

public class RunnableWaiter implements Runnable
 {
	ThreadWaiter waiter = new ThreadWaiter();
	Runnable runner;
	
	public RunnableWaiter(Runnable run)
	{
		runner = run;
	}
	
	public RunnableWaiter()
	{		
	}
	
	public void run() 
	{
	    if(runner != null)
	    {
	        runner.run();
	    }
	    waiter.signalAll();
	}
	
	public void lock()
	{
		waiter.lock();
	}
	
	public void unlockOnSignal()
	{
		waiter.unlockOnSignal();
	}
	
	
};
