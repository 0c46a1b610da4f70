package com.ralreria.libs.facedetector;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralreria.libs.signal.SignalManager;

import java.util.LinkedList;

/**
 * A thread running its own looper. Tasks go into a FIFO list, and each post adds one handler
 * message that runs the oldest task.
 */
public class WorkerThread extends Thread implements SignalManager.SignalListener {
	static final String TAG = WorkerThread.class.getSimpleName();
	private Looper mLooper;
	private Handler mHandler;
	LinkedList<Runnable> mRunnables = new LinkedList<Runnable>();
	final Object mQueueLock = new Object();
	final Object mStatusLock = new Object();
	boolean mIsRunning = false;

	@Override
	public void run() {
		/**
		 * Prepare a looper for this thread and
		 * process posted messages until it quits
		 */
		try {
			Looper.prepare();
			mLooper = Looper.myLooper();
			/**
			 * Once the handler exists the thread
			 * can be given work through the queue
			 */
			mHandler = new Handler();
			Looper.loop();
		}
		catch (Throwable t) {
			// An exception thrown by a task ends the loop and the thread here, and later posts
			// never run.
			Log.e(TAG, "Thread halted due to an error", t);
		}
	}

	/**
	 * Queue a runnable task to run on this worker thread
	 * 
	 * @param r
	 *            The runnable job to do
	 */
	public void post(Runnable r) {
		synchronized (mQueueLock) {
			mRunnables.add(r);
		}
		// mHandler is set only once run() has prepared the looper. Calling this before
		// isHandlerReady() returns true dereferences null.
		mHandler.post(new RunTaskRunnable());
	}

	/**
	 * Internal use
	 */
	public void runTask() {
		/**
		 * Mark a task as running
		 */
		synchronized (mStatusLock) {
			mIsRunning = true;
		}

		// The task runs while mQueueLock is held, so post, clear and getNumberOfTasks called from
		// other threads wait until it finishes.
		synchronized (mQueueLock) {
			// This is null when clear() emptied the list while a message was still pending.
			Runnable r = mRunnables.poll();
			if (r != null) {
				/**
				 * Run the oldest queued task
				 */
				r.run();
			}
			synchronized (mStatusLock) {
				mIsRunning = false;
			}
		}
	}

	/**
	 * Clear queued runnables
	 */
	public void clear() {
		if (mHandler != null) {
			/**
			 * Remove the jobs queued (not currently running
			 * "just waiting") in both the handler and queue
			 */
			mHandler.removeCallbacksAndMessages(null); // Clear posted messages
		}
		synchronized (mQueueLock) {
			mRunnables.clear();
		}
	}

	/**
	 * Quit this worker thread
	 */
	public void quit() {
		clear();
		if (mLooper != null) {
			// A task already running finishes first, and nothing queued after it runs.
			mLooper.quit();
		}
	}

	/**
	 * Get number of tasks currently queued (not
	 * including current execution task)
	 * 
	 * @return Number of queued tasks
	 */
	public int getNumberOfTasks() {
		int num = 0;
		synchronized (mQueueLock) {
			num = mRunnables.size();
		}
		return num;
	}

	/**
	 * Check if a task is currently running
	 * 
	 * @return true if a task is currently running
	 */
	public boolean isRunning() {
		synchronized (mStatusLock) {
			return mIsRunning;
		}
	}

	/**
	 * Check if this worker thread is idle
	 * 
	 * @return true if currently nothing on queue and is not running
	 */
	public boolean isIdle() {
		// The queue lock is taken first, in the same order as runTask.
		synchronized (mQueueLock) {
			synchronized (mStatusLock) {
				return (mRunnables.size() == 0 && mIsRunning == false);
			}
		}
	}

	/**
	 * Is this worker thread's handler ready?
	 *
	 * @return true if the thread has created its handler
	 */
	public boolean isHandlerReady() {
		return mHandler != null;
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object data[]) {
		// Quits when the "onDestroy-pre" signal arrives; any other signal is ignored.
		if (signalName.equals("onDestroy-pre")) {
			quit();
		}
	}

	class RunTaskRunnable implements Runnable {
		@Override
		public void run() {
			/**
			 * Runs on the worker thread
			 */
			runTask();
		}
	}
}
