package com.ralreria.libs.thread;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralreria.libs.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>An AsyncTask-like task. {@link #doInBackground()} runs on the given executor (or on the calling thread
 * when run as a sub task), {@link #onPreExecute()} runs on the UI thread, and results and progress are
 * delivered through a shared handler.</p>
 *
 * <p>Tasks can be nested with {@link #executeAsSubTask(BasicTask)}; cancelling a task also cancels its sub tasks.</p>
 */
public abstract class BasicTask<Progress, Result> {

	static final String LOG_TAG =
			   "BasicTask";

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;
	private static final String TAG = "BasicTask";

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 * Calling init() early from the UI thread makes that the UI looper, so results and progress
	 * arrive there.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	private volatile Status mStatus = Status.PENDING;

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	private BasicTask<?, ?> mParent = null;
	private List<BasicTask<?,?>> mSubTasks = new ArrayList<BasicTask<?,?>>();
	private boolean mOwnsThread = true;

	// android.os.Process priority, background by default
	private int mThreadPriority = 10;

	public static void init() {
		sHandler.getLooper();
	}

	public void setThreadPriority(int t) {
		mThreadPriority = t;
	}

	public int getThreadPriority() {
		return mThreadPriority;
	}

	boolean mWillPreExecute = true;
	boolean mWillPostExecute = true;

	protected void setWillPreExecute(boolean yes) {
		mWillPreExecute = yes;
	}

	protected void setWillPostExecute(boolean yes) {
		mWillPostExecute = yes;
	}

	@SuppressWarnings({"unchecked"})
	private Result postResult(Result result) {
		// With post-execute off, finish runs on the worker thread and only sets the status to
		// FINISHED.
		if (mWillPostExecute) {
			Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,new AsyncTaskResult<Result>(this, result));
			message.sendToTarget(); }
		else {
			finish(result);
		}
		return result;
	}

	/**
	 * The worker sets mTaskInvoked as soon as it starts. A result is posted from done() only for a
	 * task cancelled before its worker ran, so it is never delivered twice.
	 */
	private void postResultIfNotInvoked(Result result) {
		final boolean wasTaskInvoked = mTaskInvoked.get();
		if (!wasTaskInvoked) {
			postResult(result);
		}
	}
	private static class AsyncTaskResult<Data> {
		final BasicTask mTask;

		final Data[] mData;

		AsyncTaskResult(BasicTask task, Data... data) {
			mTask = task;
			mData = data;
		}
	}

	private static class InternalHandler extends Handler {
		@SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})

		@Override
		public void handleMessage(Message msg) {
			AsyncTaskResult result = (AsyncTaskResult) msg.obj;
			switch (msg.what) {
				case MESSAGE_POST_RESULT: {
					// Results travel as a one-element varargs array.
					result.mTask.finish(result.mData[0]);
					break;
				}
				case MESSAGE_POST_PROGRESS:
					result.mTask.onProgressUpdate(result.mData);
					break;
			}
		}
	}

	// subclass methods
	protected void onPreExecute() { }
	protected void onPostExecute(Result result) { }
	protected void onProgressUpdate(Progress... values) { }
	protected void onCancelled() { }

	/**
	 * <p>Indicates whether this task was cancelled before it completed normally.
	 * If you are calling cancel(true) on the task, the value returned by this method should be checked
	 * periodically from {@link #doInBackground()} to end the task as soon as possible.</p>
	 *
	 * @return <tt>true</tt> if this task was cancelled before it completed
	 * @see #cancel(boolean)
	 */
	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Flags this task and all its descendants, without calling onCancelled on any of them.
	 */
	protected void setCanceledFlag() {

		mCancelled.set(true);
		synchronized(mSubTasks) {
			for (BasicTask<?,?> t: mSubTasks)
				t.setCanceledFlag();
		}
	}

	protected boolean applyCancel(boolean mayInterruptIfRunning) {
		boolean r = mFuture.cancel(mayInterruptIfRunning);
		// onCancelled runs on the thread that called cancel, not on the handler thread.
		if (r) onCancelled();
		return r;
	}
	private void removeChild(BasicTask<?,?> t) {
		synchronized(mSubTasks) {
			mSubTasks.remove(t);
		}
	}

	/**
	 * <p>Attempts to cancel the execution of this task and of its sub tasks. {@link #onCancelled()}
	 * is called if the task could be cancelled.</p>
	 *
	 * @param mayInterruptIfRunning true if the thread executing this
	 * task should be interrupted; otherwise, in-progress tasks are allowed
	 * to complete.
	 *
	 * @return <tt>false</tt> if the task could not be cancelled, typically because it has already completed normally. <tt>true</tt> otherwise
	 *
	 * @see #isCancelled()
	 * @see #onCancelled()
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Children are flagged and cancelled under the sub-task lock before this task's own
		// future.
		synchronized(mSubTasks) {
			setCanceledFlag();
			for (BasicTask<?,?> t: new ArrayList<BasicTask<?,?>>(mSubTasks))
				t.applyCancel(mayInterruptIfRunning);
		}
		return applyCancel(mayInterruptIfRunning);
	}

	/**
	 * Waits, if necessary, for the computation to complete, and then
	 * retrieves its result.
	 *
	 * @return Result, the computed result
	 * @throws InterruptedException if the current thread was interrupted while waiting
	 * @throws ExecutionException if the computation threw an exception
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	/*
	 *  result of a task whose future is already done
	 */
	public Result getSubed() {
		Result r = null;
		// Precondition: the future is done, otherwise this throws. A done future returns without
		// blocking. A cancelled one yields null.
		if (mFuture.isDone()) {
			do {
					try {
						r = mFuture.get();
						return r;
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
						throw new RuntimeException("should not happen", e);
					}
					catch (CancellationException e) {
						return null;
					}
				} while (mFuture.isCancelled());
				return null;
		}
		else {
			throw new RuntimeException("tasks future must be finished before doing getSubed");
		}


	}

	/**
	 * Waits, if necessary, for at most the given time for the computation
	 * to complete, and then retrieves its result, if available.
	 *
	 * @param timeout the maximum time to wait
	 * @param unit the time unit of the timeout argument
	 * @return Result, the computed result
	 * @throws InterruptedException if the current thread was interrupted
	 * @throws ExecutionException if the computation threw an exception
	 * @throws TimeoutException if the wait timed out
	 */
	public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}
	/**
	 *  Executes the task with the default executor, AsyncTask.SERIAL_EXECUTOR
	 **/
	public final BasicTask<Progress, Result> execute() {
		return executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Executes the task with the specified executor. With a null executor the task runs on the calling thread.
	 *
	 * @param exec The executor to use, or null to run on the calling thread
	 *
	 * @return the instance of the task this was called from
	 *
	 * @throws IllegalStateException If the task is already running or has already finished
	 */

	public final BasicTask<Progress, Result> executeOnExecutor(Executor exec) {
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
			}
		}

		// The status is set before onPreExecute, so a repeated execute from inside it throws.
		mStatus = Status.RUNNING;

		// Off the UI thread, onPreExecute is posted to the main handler and this thread blocks
		// until it has run.
		if (!ThreadUtils.isUIThread() && mWillPreExecute) {
			//onPreExecute is ran on the UI Thread. We need it to finish
			//before continuing so UI elements can be set up
			FutureTask<Boolean> ret = new FutureTask<Boolean>(new PreExecuteTask());
			ThreadUtils.getMainHandler().post(ret);

			Exception e = null;

			do {
				try {
					ret.get();
				} catch (InterruptedException e1) {
					try {
						isCancelled();
					}
					catch (Exception e2) {
						e = e2;
					}
				} catch (ExecutionException e1) {
					e = e1;
					try {
						isCancelled();
					}
					catch (Exception e2) {
						e = e2;
					}
				}
				if (isCancelled()) e = null;
				if (e != null) {
					throw new RuntimeException("exception thrown in onPreExecute", e);
				}
			} while (!ret.isDone());
			if (isCancelled()) e = null;
			if (e != null) {
				throw new RuntimeException("exception thrown in onPreExecute", e);
			}

		}
		else {
			if (mWillPreExecute) onPreExecute();
		}

		// A null executor runs the future synchronously on the calling thread. That thread's
		// priority is left unchanged because the task does not own it.
		if (exec == null) {
			mOwnsThread = false;
			mFuture.run();
		}
		else exec.execute(mFuture);


		return this;
	}

	class PreExecuteTask implements Callable<Boolean> {
		@Override
		public Boolean call() throws Exception {
			onPreExecute();
			return null;
		}
	}

	/**
	 * Registers this task as a child of the given parent and runs it on the calling thread.
	 * The task is cancelled first if the parent is already cancelled.
	 *
	 * @param parent the task this one belongs to
	 */
	public void executeAsSubTask(BasicTask<?,?> parent) {
		parent.addChild(this);
		// Cancelling before running makes the worker skip doInBackground and post null.
		if (parent.isCancelled()) cancel(true);
		executeOnExecutor(null);
	}

	private void addChild(BasicTask<?,?> t) {
		synchronized(mSubTasks) {
			t.mParent = this;
			mSubTasks.add(t);
		}
	}


	
	/**
	 * <p>Returns the current status of this task.</p>
	 *
	 * @return The current status.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * <p>BasicTasks must be subclassed to be used. This is the only method that must be overridden
	 * to use this class.</p>
	 *
	 * @return the result, to be posted to #onPostExecute
	 *
	 * @see #onPreExecute()
	 * @see #onPostExecute
	 */
	protected abstract Result doInBackground();

	/**
	 * <p>Call this from {@link #doInBackground} to post new values to {@link #onProgressUpdate}.
	 * Nothing is posted once the task is cancelled.</p>
	 */
	protected final void publishProgress(Progress... values) {
		// Progress is delivered on sHandler's thread.
		if (!isCancelled()) {
			sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskResult<Progress>(this, values)).sendToTarget();
		}
	}

	private void finish(Result result) {
		if (mWillPostExecute) onPostExecute(result);
		// The status becomes FINISHED only after onPostExecute returns.
		mStatus = Status.FINISHED;
	}

	public enum Status {
		PENDING,
		RUNNING,
		FINISHED,
	}

	private static abstract class WorkerRunnable<Result> implements Callable<Result> {
	}

	class Worker extends WorkerRunnable<Result> {
		@Override
		public Result call() throws Exception {
			mTaskInvoked.set(true);
			if (mOwnsThread) android.os.Process.setThreadPriority(mThreadPriority);
			Log.d(LOG_TAG, "BasicTask worker started");

			// If the task was cancelled before it started, doInBackground is skipped and null is
			// posted.
			return !isCancelled() ? postResult(doInBackground()) : postResult(null);
		}
	}

	class TaskFuture extends FutureTask<Result> {
		TaskFuture(Callable<Result> callable) {
			super(callable);
		}

		@Override
		protected void done() {
			try {
				postResultIfNotInvoked(get());
			} catch (InterruptedException e) {
				Log.w(TAG, e);
			} catch (ExecutionException e) {
				// An exception from doInBackground is rethrown on the thread that ran the future.
				throw new RuntimeException("An error occured while executing doInBackground()",
						e.getCause());
			} catch (CancellationException e) {
				postResultIfNotInvoked(null);
			}
			// Once done, the task leaves its parent's list, so a later cancel of the parent no
			// longer reaches it.
			if (mParent != null) mParent.removeChild(BasicTask.this);
		}
	}

	private final WorkerRunnable<Result> mWorker;

	private final FutureTask<Result> mFuture;

	public BasicTask() {
		mWorker = new Worker();
		// A FutureTask runs at most once, which with mStatus makes each task single-use.
		mFuture = new TaskFuture(mWorker);
	}

}
