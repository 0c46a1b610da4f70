/*
 * Lets one thread block until another signals it, through one lock and one condition. The waiter
 * must call lock() before the signaling side can run and then unlockOnSignal(), which releases the
 * lock while waiting and unlocks on return.
 */
package com.ralreria.libs.thread;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadWaiter 
{
	ReentrantLock lock = new ReentrantLock();
	Condition cond = lock.newCondition();
	
	public void lock()
	{
		lock.lock();
	}
	
	public void signal()
	{
		lock.lock();
		cond.signal();
		lock.unlock();
	}
	
	public void signalAll()
	{
		lock.lock();
		cond.signalAll();
		lock.unlock();
	}
	
	/**
	 * The caller must already hold the lock from lock(); otherwise awaiting the condition throws.
	 */
	public void unlockOnSignal()
	{
		cond.awaitUninterruptibly();
		lock.unlock();
	}
	
    public boolean unlockOnSignal(double waitSeconds)
    {
        boolean ret = false;
        try
        {
            // Seconds become nanoseconds, e.g. 1.5 gives 1,500,000,000; a positive remainder means
            // a signal came before the timeout, so a timeout or an interrupt returns false.
            if(cond.awaitNanos(Math.round(waitSeconds * 1000. * 1000. * 1000.)) > 0)
           {
               ret = true;
             
           } 
        }
        catch(InterruptedException e)
        {
            
        }
        lock.unlock();
        return ret;
        
    }

    
}
