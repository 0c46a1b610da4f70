package com.ralreria.libs.thread;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Worker that runs doInThread() on its own thread. Calling start() while it is still running
 * cancels the current pass and reruns doInThread() on the same thread rather than creating a new
 * one. Every field is read and written under mLock.
 */
public class RestartableThread implements Runnable 
{
    static ThreadLocal<RestartableThread> curThread = new ThreadLocal<RestartableThread>();
    
    Thread thread = null;
    ReentrantLock mLock = new ReentrantLock();
    boolean isRunning = false;
    boolean isIdle = true;
    Condition waiting = null;
    Condition finished = null;
    Condition idleCondition = null;
    Condition restartCondition = null;
    boolean restart = false;
    boolean mCanceled = false;
    boolean quitThread = false;
    
    
    public void lock()
    {
        mLock.lock();
    }
    
    public void unlock()
    {
        mLock.unlock();
    }
    
    
    public static RestartableThread getCurrent()
    {
        return curThread.get();
    }
    
    public void run()
    {
        lock();
        isRunning = true;
        
        curThread.set(this);
        // Wakes start(), which holds off returning until isRunning is true and getCurrent() works
        // on this thread.
        waiting.signal();
        while(true)
        {
            restart = false;
            
            if(isIdle)
            {
                isIdle = false;
                idleCondition.signalAll();
            }
           
            waiting.signal();
            
            // Clears any interrupt left by cancel() on an earlier pass, so doInThread() does not
            // see a stale interrupt.
            Thread.interrupted();
            // The lock is released while doInThread() runs, so cancel(), start() and quit() from
            // other threads are not blocked.
            unlock();
            
            if(!isCanceled())
            {
                doInThread();
            }
            
            onComplete();
            
            //try to lock for next loop
            lock();
            Thread.interrupted();
           
            // Parks here until start() sets restart or quit() sets quitThread. Idle is marked
            // first so that waitForIdle() callers wake. The loop also absorbs spurious wakeups.
            while(!restart && !quitThread)
            {
                if(!isIdle)
                {
                    isIdle = true;
                    idleCondition.signalAll();
                }
                restartCondition.awaitUninterruptibly();
            }
           
            if(quitThread)
            {
                if(!isIdle)
                {
                    isIdle = true;
                    idleCondition.signalAll();
                }
                
                isRunning = false;
                curThread.set(null);
                finished.signalAll();
                unlock();
                break;
            }
            
            // The cancel flag is cleared only when a restart really happens, so a canceled state
            // stays visible while the thread sits idle.
            mCanceled = false;
            //loop around
        }
    }

    public boolean isCanceled()
    {
        boolean retVal;
        lock();
        retVal = mCanceled;
        unlock();
        return retVal;
    }
    
    public void onCanceled()
    {
        
    }
    
    /**
     * runs on the worker thread, override to add your code. Don't forget to check isCanceled() every so often
     * if you look for the cancel request.  
     */
    public void doInThread()
    {
        
    }
    
    /**
     * runs on the worker thread
     */
    public void onComplete()
    {
        
    }
    
    /**
     * cancels any existing task, but does not quit the thread. onCanceled() runs on the calling thread.
     */
    public void cancel()
    {
        lock();
        restart = false;
        mCanceled = true;
        if(thread != null)
        {
            thread.interrupt();
        }
        
        // Runs on the caller's thread with mLock still held.
        onCanceled();
        unlock();
    }
    
    /**
     * checks if the current thread is the same as the thread running this RestartableThread. if they are the same
     * then a RuntimeException is thrown. This is used to protect operations that would cause a dead lock.
     */
    public void checkCurrentThread()
    {
        RestartableThread current = getCurrent();
        if(current != null && current.equals(this))
        {
            throw new RuntimeException("should not happen on same thread");
        }
    }
    
    /**
     * this must only be called after quit(), and may not be called on the restartable thread
     */
    public void waitTillFinished()
    {
        lock();
        // On the worker thread this would wait on `finished`, which only the worker itself
        // signals.
        checkCurrentThread();
        while(isRunning)
        {
            
            if(!quitThread)
            {
                throw new RuntimeException("thread is not quiting");
            }
            finished.awaitUninterruptibly();
        }
        
        unlock();
    }
    
    public boolean isRunning()
    {
        lock();
        boolean retVal = isRunning;
        unlock();
        
        return retVal;
    }
    
    public boolean isIdle()
    {
        lock();
        boolean retVal = isIdle;
        unlock();
        
        return retVal;
    }
    
    public boolean willRestart()
    {
        lock();
        boolean retVal = restart;
        unlock();
        return retVal;
    }
    
    /**
     * starts the thread. if restarting, cancels the current process
     */
    public void start()
    {
        lock();
        // Conditions are created on the first start(). Before that, quit() finds restartCondition
        // null.
        if(waiting == null)
        {
            waiting = mLock.newCondition();
            idleCondition = mLock.newCondition();
            restartCondition = mLock.newCondition();
            finished = mLock.newCondition();
        }
        quitThread = false;
        if(isRunning)
        {
            cancel();
            // Must follow cancel(), because cancel() sets restart back to false.
            restart = true;
            restartCondition.signalAll();
        }
        else
        {
            mCanceled = false;
            thread = new Thread(this);
            thread.start();
            // The await releases mLock so the new thread can take it, then returns once run() has
            // signalled.
            waiting.awaitUninterruptibly();
        }
        unlock();
    }
    
    /**
     * waits for the thread to be idle, should never be called if you couldn't run a lock in that thread.
     */
    public void waitForIdle()
    {
        checkCurrentThread();
        
        lock();
        while(!isIdle)
        {
            idleCondition.awaitUninterruptibly();
        }
        unlock();
    }
    
    /**
     * tells the thread to quit after it has finished running doInThread()
     */
    public void quit()
    {
        lock();
        quitThread = true;
        restart = false;
        if(restartCondition != null)
        {
            restartCondition.signal();
        }
        unlock();
    }
}
