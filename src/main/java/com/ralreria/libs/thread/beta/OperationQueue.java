/*
 * Runs a list of weighted Runnables in order, either on a background RestartableThread through
 * runInBackground() or on the calling thread through runNow(), and reports start, progress and
 * finish to listeners. Progress is the sum of each finished operation's weight share, set up by
 * RunQueue.calcWeights before the loop. Every listener callback runs on the Looper's thread:
 * notifications from another thread are posted to mainHandler. Start and finish notifications
 * block the worker until delivered, while progress notifications are merged so that at most one is
 * pending at a time.
 */
package com.ralreria.libs.thread.beta;

import android.os.Handler;
import android.os.Looper;

import com.ralreria.libs.thread.RestartableThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OperationQueue
{
    /**
     * One queued job; normalWeight is its fraction of the queue's total weight, filled in by
     * RunQueue.calcWeights.
     */
    static class Operation
    {
        Runnable runnable;
        double weight;
        double normalWeight;
        boolean mustRun = false;
        boolean hasRun = false;
        
        public Operation(Runnable run, double w)
        {
            runnable = run;
            weight = w;
        }
        
        

        public void run()
        {
            runnable.run();      
            hasRun = true;  
        }    


        public void reset()
        {
            runnable = null;
            weight = 0;
            normalWeight = 0;
            mustRun = false;
            hasRun = false;
        }

    }
    
    /**
     * Delivers onFinishedRunning on the Looper's thread while the worker thread waits for it.
     */
    static class FinishedRunner implements Runnable
    {
        boolean canceled = false;
        ReentrantLock finishedLock = new ReentrantLock();
        Condition finishedCond = null;
        OperationQueue queue;
        
        FinishedRunner(OperationQueue q)
        {
            queue = q;
            finishedCond = finishedLock.newCondition();
        }
        
        public void start()
        {
            // The lock is taken before posting, so run() cannot signal until awaitUninterruptibly
            // has released it, and the signal is never missed.
            finishedLock.lock();
            queue.mainHandler.post(this);
            finishedCond.awaitUninterruptibly();
            finishedLock.unlock();
            
        }
        
        public void run() 
        {
             finishedLock.lock();
             queue.finishedRunning(canceled);
             finishedCond.signal();
             finishedLock.unlock();
        }
    }

    /**
     * Its own isRunning flag marks doInThread in progress, which also covers runNow(), where no
     * RestartableThread is started.
     */
    static class QueueRunner extends RestartableThread
    {
        ReentrantLock startLock = new ReentrantLock();
        Condition startCond = null;
        boolean isRunning = false;
        OperationQueue queue;
        Runnable callStarted = new StartedNotifier();
        
        QueueRunner(OperationQueue q)
        {
            queue = q;
            startCond = startLock.newCondition();
        }


        public void runStartListeners()
        {
            if(queue.isMainThread())
            {
                callStarted.run();
            }
            else
            {                
                // When no listener is registered, nothing is posted, so the worker does not wait
                // on the main thread for no reason.
                boolean hasSome = false;
                synchronized(queue.listeners)
                {
                    hasSome = !queue.listeners.isEmpty();
                }
                if(hasSome)
                {
                    // Same ordering as FinishedRunner.start: holding startLock before posting
                    // means StartedNotifier signals only after this thread is waiting.
                    startLock.lock();
                    queue.mainHandler.post(callStarted);
                    startCond.awaitUninterruptibly();
                    startLock.unlock();
                }
            }
        }
        
        public void doInThread() 
        {
            Operation op;
            isRunning = true;
            queue.calcWeights();
            runStartListeners();
            // Weights are computed again after the start listeners, so operations they add get
            // their share.
            queue.calcWeights();
            queue.setProgress(0);
            queue.completedChanged();
            while(true)
            {
                // Operations are removed as they are taken, so each one runs at most once. One
                // added during the run still runs, but its normalWeight stays 0 and adds no
                // progress.
                op = queue.operations.pop();
                if(op == null)
                {
                    break;
                }
                // After a cancel the rest of the queue is still drained, but only mustRun
                // operations execute and progress stops growing. For weights 1 and 3, progress
                // goes 0.25 and then 1.0.
                if(!isCanceled() ||op.mustRun)
                {
                    op.run();
                    if(!isCanceled())
                    {
                        queue.incProgress(op.normalWeight);
                        queue.completedChanged();
                    }
                }
            }
            
            queue.finishedRunning(isCanceled());
            // Makes the RestartableThread leave its loop after doInThread returns instead of
            // waiting for a restart.
            quit();
           
            isRunning = false;
        }
        
        /**
         * Runs on the Looper's thread and takes startLock so its signal reaches the already
         * waiting worker.
         */
        class StartedNotifier implements Runnable
        {

            public void run() 
            {  
                startLock.lock();
                synchronized(queue.listeners)
                {
                    for(OperationStatus listener : queue.listeners)
                    {
                        listener.onStartedRunning(queue);
                    }
                }
                startCond.signal();
                startLock.unlock();
            }
            
        }
    }
    
    /**
     * Merges progress notifications: while one is pending, further fire() calls are dropped, and
     * listeners see the progress current when run() executes.
     */
    static class CompletedChangedRunner implements Runnable
    {
        boolean willRun = false;
        OperationQueue queue;
                
        CompletedChangedRunner(OperationQueue q)
        {
            queue = q;
        }
        
        public void fire()
        {
            synchronized (this)
            {
                if(!willRun)
                {
                    if(queue.isMainThread())
                    {
                        willRun = true; //hack, run refuses to run if willRun is false
                        run();
                    }
                    else
                    {
                        willRun = true;
                        queue.mainHandler.post(this);
                    }
                }
            }
            
        }
        
        @Override
        public void run() 
        {
            synchronized (this)
            {
                // A run without a matching fire() does nothing, since willRun is false.
                if(willRun)
                {
                    synchronized(queue.listeners)
                    {
                        for(OperationStatus listener : queue.listeners)
                        {
                            listener.onProgressChanged(queue, queue.getProgress());
                        }
                    }
                    willRun = false;
                }
            }
            
            
        }
        
    }
    
    static class RunQueue
    {
        LinkedList<Operation> operations = new LinkedList<Operation>();
        double totalWeight;
        ReentrantLock mLock = new ReentrantLock();
        
        public void lock()
        {
            mLock.lock();
        }
        
        public void unlock()
        {
            mLock.unlock();
        }
        
        public Operation pop()
        {
            Operation op;
            lock();
            op = operations.poll();
            unlock();
            return op;
        }
        
        public void add(Operation op)
        {
            lock();
            operations.add(op);
            unlock();
        }
        
        /**
         * Normalizes weights: 2 and 6 give 0.25 and 0.75. If all are zero, each gets an equal
         * share, e.g. three operations get 1/3 each. With an empty list neither loop body runs, so
         * nothing is divided.
         */
        public void calcWeights()
        {
            double tmpWeight = 0;
            lock();
            Iterator<Operation> it = operations.iterator();
            while(it.hasNext())
            {
                tmpWeight += it.next().weight;
            }
            totalWeight = tmpWeight;
            
            it = operations.iterator();
            while(it.hasNext())
            {
                Operation op = it.next();
                op.normalWeight = totalWeight > 0 ? op.weight / totalWeight : 1.0 / operations.size();
            }
            unlock();
        }
        
        public int size()
        {
            int sz;
            lock();
            sz = operations.size();
            unlock();
            return sz;
        }
        
        public void clear()
        {
            lock();
            operations.clear();
            unlock();
        }
    }
    
    RunQueue operations = new RunQueue();
    double totalWeight = 0.;
    double progress = 0.;
    boolean allowAddOverride = false;
    Thread mainThread = null;
    /**
     * Handler on the Looper that listener notifications are posted to from other threads.
     */
    Handler mainHandler = null;
    ArrayList<OperationStatus> listeners = new ArrayList<OperationStatus>();
    QueueRunner queueRunner = new QueueRunner(this);
    CompletedChangedRunner completedChangedRunner = new CompletedChangedRunner(this);
    FinishedRunner finishedRunner = new FinishedRunner(this);
    
    public static interface OperationStatus
    {
        public void onStartedRunning(OperationQueue queue);
        public void onFinishedRunning(OperationQueue queue, boolean canceled);
        public void onProgressChanged(OperationQueue queue, double progress);
    }
        
    public OperationQueue()
    {
        this(Looper.getMainLooper());
    }
    
    /**
     * The Looper chosen here fixes the thread all listener callbacks run on.
     */
    public OperationQueue(Looper looper)
    {
        mainThread = looper.getThread();
        mainHandler = new Handler(looper);
    }
    
    public void addStatusListener(OperationStatus status)
    {
        synchronized(listeners)
        {
            // Adding the same listener twice has no effect.
            if(!listeners.contains(status))
            {
                listeners.add(status);
            }
        }
    }
    
    public void removeStatusListener(OperationStatus status)
    {
        synchronized(listeners)
        {
            listeners.remove(status);
        }
    }
    
    public void addOperation(Runnable run, double weight)
    {
        addOperation(run, weight, false);
    }
    
    public void addOperation(Runnable run, double weight, boolean mustRun)
    {
        // Zero weight is accepted; it only changes the shares when every weight is zero.
        if(weight < 0)
        {
            throw new IllegalArgumentException("weight must be >= 0 but given " + weight);
        }
        Operation op = new Operation(run, weight);
        op.mustRun = mustRun;
        operations.add(op);
        
    }
    
    public boolean isRunning()
    {
        // The thread check covers the background thread's whole life, and the flag also covers
        // runNow().
        return queueRunner.isRunning() ||queueRunner.isRunning;
    }
    
    
    public int size()
    {
        synchronized(operations)
        {
            return operations.size();
        }
    }
    
    void calcWeights()
    {
        operations.calcWeights();
    }
    
    public boolean isMainThread()
    {
        return mainThread.equals(Thread.currentThread());
    }
    
    public void runInBackground()
    {
        if(isRunning())
        {
            throw new RuntimeException("OperationQueue already running");
        }
        // Starts a new worker thread, since the previous one quit when its run ended.
        queueRunner.start();
    }
    
    /**
     * don't do this on the main thread 
     */
    public void runNow()
    {
        if(isRunning())
        {
            throw new RuntimeException("OperationQueue already running");
        }
        // Runs the whole queue on the calling thread, returning once the queue is drained and
        // finish is reported.
        queueRunner.doInThread();
    }
    
    public void cancel()
    {
        // Sets the canceled flag and interrupts the worker thread; the current operation keeps
        // running unless it checks for this.
        queueRunner.cancel();
    }
    
    public void clear()
    {
        if(isRunning())
        {
            throw new RuntimeException("Cannot clear queue while running");
        }
        
        operations.clear();
    }
        
    void completedChanged()
    {
        completedChangedRunner.fire();
    }
    
    void setProgress(double value)
    {
        // progress is guarded by completedChangedRunner's monitor, the same one its run() holds
        // while reading progress for listeners.
        synchronized (completedChangedRunner)
        {
            progress = value;
        }
    }
    
    void incProgress(double amount)
    {
        synchronized (completedChangedRunner)
        {
            progress += amount;
        }
    }
    
    public double getProgress()
    {
        synchronized (completedChangedRunner)
        {
            return progress;
        }
    }
    
    void finishedRunning(boolean canceled)
    {
        boolean hasListeners;
        synchronized (listeners)
        {
            hasListeners = !listeners.isEmpty();
        }
        // the listener lock must not be held while waiting for the main thread
        if(hasListeners)
        {
            if(mainThread.equals(Thread.currentThread()))
            {
                synchronized(listeners)
                {
                    for(OperationStatus listener : listeners)
                    {
                        listener.onFinishedRunning(this, canceled);
                    }
                }
            }
            else
            {
               // canceled is stored before start(), which blocks until the Looper's thread has
               // called the listeners.
               finishedRunner.canceled = canceled;
               finishedRunner.start();
            }
        }
    }
}
