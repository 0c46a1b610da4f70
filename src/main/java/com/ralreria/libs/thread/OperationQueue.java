/*
 * Runs weighted Runnables in insertion order, either on queueRunner's thread through
 * runInBackground or synchronously through runNow, and counts progress as the sum of each finished
 * operation's share of the total weight. Listener callbacks go through mainHandler to the looper's
 * thread. Start and finish notifications block the running thread until the looper has run them,
 * while progress notifications are merged so that at most one is pending. Operations can be added
 * only while no pass runs, except from onStartedRunning.
 */
package com.ralreria.libs.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue of weighted operations that are run in order, either in the background or on the calling thread.
 * Listeners are notified on the looper's thread when the queue starts, when its progress changes and when it finishes.
 */

public class OperationQueue {

	/**
	 * add, size, calcWeights and clear lock this list itself, but the pass iterates it without
	 * that lock, which is why adds are refused while a pass runs.
	 */
	LinkedList<Operation> operations = new LinkedList<Operation>();
	double totalWeight = 0;
	/**
	 * Sum of normalWeight over the operations run in the current pass; it is guarded by
	 * completedChangedRunner's monitor.
	 */
	double progress = 0;
	boolean allowAddOverride = false;

	/**
	 * isMainThread and finishedRunning compare the current thread with this one to choose between
	 * calling listeners directly and posting them.
	 */
	Thread mainThread = null;
	Handler mainHandler = null;

	ArrayList<OperationStatus> listeners = new ArrayList<OperationStatus>();

	QueueRunner queueRunner = new QueueRunner(this);
	CompletedChangedRunner completedChangedRunner = new CompletedChangedRunner(this);
	FinishedRunner finishedRunner = new FinishedRunner(this);

	public OperationQueue() {
		this(Looper.getMainLooper());
	}
	
	public OperationQueue(Looper looper) {
		mainThread =looper.getThread();
		mainHandler = new Handler(looper);
	}

	/**
	 * Each callback runs on the looper's thread, whichever thread runs the pass.
	 */
	public interface OperationStatus {
		public void onStartedRunning(OperationQueue queue);
		public void onProgressChanged(OperationQueue queue, double progress);
		public void onFinishedRunning(OperationQueue queue, boolean fullyCompleted);
	}

	public void addStatusListener(OperationStatus status) {
		synchronized(listeners) {
			if (!listeners.contains(status)) listeners.add(status);
		}
	}

	public void removeStatusListener(OperationStatus status) {
		synchronized(listeners) {
			listeners.remove(status);
		}
	}

	static class Operation {
		/**
		 * If a cancel arrives while this operation runs, mustRun still lets its weight count
		 * toward progress and a progress notification fire before the pass stops at its next
		 * check.
		 */
		boolean mustRun = false;
		boolean hasRun = false;
		Runnable runnable;
		double weight;
		double normalWeight;

		public Operation(Runnable run, double w) {
			runnable = run;
			weight = w;
		}

		public void run() {
			runnable.run();
			// Set only after the runnable returns, so an operation that throws is not marked as
			// run.
			hasRun = true;
		}

		public void reset() {
			runnable = null;
			weight = 0;
			normalWeight = 0;
			mustRun = false;
			hasRun = false;
		}
	}

	/*
	 * runs the queued operations and notifies the listeners on the main thread that the queue has started
	 */
	static class QueueRunner extends RestartableThread {
		OperationQueue queue;
		ReentrantLock startLock = new ReentrantLock();
		Condition startCond = null;
		volatile boolean isRunning = false;
		Runnable callStarted = new StartedNotifier();

		QueueRunner(OperationQueue q) {
			queue = q;
			startCond = startLock.newCondition();
		}

		class StartedNotifier implements Runnable {
			@Override
			public void run() {
				startLock.lock();
				synchronized(queue.listeners) {
					for (OperationStatus status : queue.listeners) {
						status.onStartedRunning(queue);
					}
				}
				startCond.signal();
				startLock.unlock();
			}
		}

		public void runStartListeners() {
			// While the start listeners run, addOperation accepts new operations even though
			// isRunning already reports true.
			queue.setAllowAddOverride(true);
			if (queue.isMainThread()) {
				callStarted.run();
			}
			else {
				// Without listeners nothing is posted, so the pass does not wait for the looper
				// thread.
				boolean hasSome = false;
				synchronized(queue.listeners) {
					if (!queue.listeners.isEmpty()) hasSome = true;
				}
				if (hasSome) {
					// wait until the listeners have been called on the main thread
					startLock.lock();
					queue.mainHandler.post(callStarted);
					startCond.awaitUninterruptibly();
					startLock.unlock();
				}
			}
			queue.setAllowAddOverride(false);
		}

		private void finishCanceled() {
			queue.finishedRunning(false);
			isRunning = false;
		}

		@Override
		public void doInThread() {
			// A cancel before the pass begins returns here with no listener call.
			if (isCanceled()) return;

			if (isRunning) {
				throw new UnsupportedOperationException("Cannot queue an image operation while already performing operations");
			}
			isRunning = true;

			runStartListeners();

			// Weights are computed after the start listeners, so operations they add are part of
			// both the shares and the pass.
			queue.calcWeights();

			if (isCanceled()) {
				finishCanceled();
				return;
			}

			queue.setProgress(0);
			boolean completedRunning = true;

			Iterator<Operation> op = queue.operations.iterator();

			while (op.hasNext()) {
				if (isCanceled()) {
					finishCanceled();
					return;
				}
				Operation o = op.next();
				if (o == null) {
					completedRunning = false;
					continue;
				}
				else if (o.hasRun) {
					// already run in an earlier pass
					continue;
				}
				else o.run();
				if (isCanceled()) {
					completedRunning = false;
					if (!o.mustRun) {
						finishCanceled();
						return;
					}
				}
				queue.incProgress(o.normalWeight);
				queue.completedChanged();
			}

			queue.completedChanged();

			if (!completedRunning) queue.finishedRunner.run();

			queue.finishedRunning(completedRunning);

			isRunning = false;
		}
	}

	public void addOperation(Runnable run, double weight) {
		addOperation(run, weight, false);
	}

	public void addOperation(Runnable run, double weight, boolean mustRun) {
		// A weight of 0 is allowed; only negative weights are rejected.
		if (isRunning() && !getAllowAddOverride()) throw new RuntimeException("Cannot add operation while queue is running");
		else if (weight < 0) throw new IllegalArgumentException("weight must be >= 0 but given " + weight);

		Operation op = new Operation(run, weight);
		op.mustRun = mustRun;
		synchronized(operations) {
			operations.add(op);
		}
	}

	synchronized boolean getAllowAddOverride() {
		return allowAddOverride;
	}

	synchronized void setAllowAddOverride(boolean yes) {
		allowAddOverride = yes;
	}

	public boolean isRunning() {
		// True while a pass is in progress, in the background or through runNow.
		return queueRunner.isRunning;
	}

	public int size() {
		synchronized(operations) {
			return operations.size();
		}
	}

	// each operation's share of the total weight
	void calcWeights() {
		double total = 0;
		// With no operations the second loop body never runs, so 1.0 / size() is never evaluated
		// for an empty list.
		synchronized(operations) {
			for (Operation o: operations) {
				total += o.weight;
			}
			totalWeight = total;
			for (Operation o: operations) {
			    // Weights 1 and 3 give 0.25 and 0.75, so a full pass brings progress to 1. If all
			    // weights are 0, the operations share equally.
			    o.normalWeight = totalWeight > 0 ? o.weight / totalWeight : 1.0 / operations.size();
			}
		}
	}

	public boolean isMainThread() {
		// The looper's thread is the UI thread only when the no-argument constructor was used.
		return mainThread.equals(Thread.currentThread());
	}

	public void runInBackground() {
		if (isRunning()) throw new RuntimeException("OperationQueue already running");
		queueRunner.start();
	}

	public void runNow() {
		if (isRunning()) throw new RuntimeException("OperationQueue already running");
		// Runs the pass on the caller's thread and returns when it ends. When the caller is the
		// looper thread, listeners are called directly instead of being posted.
		queueRunner.doInThread();
	}

	public void cancel() {
		// The pass checks the cancel flag before and after each operation.
		queueRunner.cancel();
	}

	public void clear() {
		synchronized(operations) {
			if (isRunning()) throw new RuntimeException("Cannot clear queue while running");
			operations.clear();
		}
	}

	// posts finishedRunning to the main thread and blocks until it has run
	static class FinishedRunner implements Runnable {
		OperationQueue queue;
		boolean canceled = false;
		ReentrantLock finishedLock = new ReentrantLock();
		Condition finishedCond = null;

		FinishedRunner(OperationQueue q) {
			queue = q;
			finishedCond = finishedLock.newCondition();
		}

		public void start() {
			// Locking before posting keeps run() on the looper thread from signalling before await
			// has released the lock.
			finishedLock.lock();
			queue.mainHandler.post(this);
			finishedCond.awaitUninterruptibly();
			finishedLock.unlock();
		}

		@Override
		public void run() {
			finishedLock.lock();
			queue.finishedRunning(canceled);
			finishedCond.signal();
			finishedLock.unlock();
		}
	}

	void finishedRunning(boolean canceled) {
		boolean hasSome;
		synchronized(listeners) {
			hasSome = !listeners.isEmpty();
		}
		// Without listeners nothing is posted, so the calling thread does not block here.
		if (hasSome) {
			if (mainThread.equals(Thread.currentThread())) {
				synchronized(listeners) {
					for (OperationStatus status : listeners) {
						status.onFinishedRunning(this, canceled);
					}
				}
			}
			else {
				finishedRunner.canceled = canceled;
				finishedRunner.start();
			}
		}
	}
	// notifies progress listeners on the main thread, at most one pending notification at a time
	static class CompletedChangedRunner implements Runnable {
		boolean willRun = false;
		OperationQueue queue;
		CompletedChangedRunner(OperationQueue q) {
			queue = q;
		}
		public void fire() {
			synchronized(this) {
				// willRun stays true from the post until run() clears it, so fires in between post
				// nothing more.
				if (!willRun) {
					if (queue.isMainThread()){
						willRun = true;
						run();
					}
					else {
						willRun = true;
						queue.mainHandler.post(this);
					}
				}
			}
		}
		@Override
		public void run() {
			synchronized(this) {
				if (willRun) {
					// Listeners run while this monitor is held. Progress reads and updates use the
					// same monitor, so the worker's next update waits for them, and a merged
					// notification still reports the latest progress.
					synchronized(queue.listeners) {
						for (OperationStatus status: queue.listeners) {
							status.onProgressChanged(queue, queue.getProgress());
						}
					}
					willRun = false;
				}
			}
		}
	}
	void completedChanged() {
		completedChangedRunner.fire();
	}

	void setProgress(double p) {
		synchronized(completedChangedRunner) {
			progress = p;
		}
	}

	void incProgress(double i) {
		synchronized(completedChangedRunner) {
			progress += i;
		}
	}

	public double getProgress() {
		synchronized(completedChangedRunner) {
			return progress;
		}
	}
}
