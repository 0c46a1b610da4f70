/*
 * Runs work on the Android main thread or on a new thread, and performs a one-time warm-up by
 * executing an empty AsyncTask from the main thread. The main-thread Handler is created on first
 * use and cached in a static field. Two static flags track the warm-up: asyncTaskFixing while the
 * task is pending, and asyncFixed once its onPostExecute has run.
 */
package com.ralreria.libs.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class ThreadUtils
{
	static Handler uiHandler = null;
	
	static {init();}
	
	static void init(){}
	
	public static boolean isUIThread()
	{
		return Looper.getMainLooper().getThread().equals(Thread.currentThread());
	}
	
	public static void assertOnUIThread(){if(!isUIThread())throw new RuntimeException("not on ui thread");}
	
	public static Handler getMainHandler()
	{
		if (uiHandler == null)
		{
			uiHandler = new Handler(Looper.getMainLooper());
		}
		return uiHandler;
	}
	public static void callOnMain(Object obj,String name,int delay)
	{
		getMainHandler().postDelayed(new FunctionRunner(obj,name), delay);
	}
	/**
	 * When removeLast is set, any still-pending post of this same Runnable is dropped first, so
	 * repeated calls keep only the latest one queued.
	 */
	public static void callOnMain(Runnable runable,int delay,boolean removeLast)
	{
		if (removeLast)
		{
			getMainHandler().removeCallbacks(runable);
		}
		getMainHandler().postDelayed(runable, delay);
	}
	public static Thread beginThread(Object obj,String name)
	{
		Thread t = new Thread(new FunctionRunner(obj,name));
		t.start();
		return t;
	}
	
	public static void throwNotUIThread()
	{
		if (!isUIThread())
			throw new RuntimeException("not UI thread");
		asyncTaskFix();
	}
	
	static boolean asyncFixed=false;
	static boolean asyncTaskFixing = false;
	public static void asyncTaskFix()
	{
		if (!asyncFixed && !asyncTaskFixing)
		{
			// The flag is set before throwNotUIThread runs, so that method's nested call back into
			// this one returns at once. Off the main thread, that call throws before any task is
			// created.
			asyncTaskFixing = true;
			throwNotUIThread();
			new TaskFix().execute(1);
		}
	}
	private static class TaskFix extends AsyncTask<Integer,Integer,Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params)
		{
			return null;
		}
		@Override
		public void onPostExecute(Integer result)
		{
			if (!isUIThread())throw new RuntimeException("You have bad bug, call asyncTaskFix in the very begining to fix");
			asyncFixed = true;
			asyncTaskFixing = false;
		}
	}
}
