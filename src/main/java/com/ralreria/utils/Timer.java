package com.ralreria.utils;

import android.os.SystemClock;
import android.util.Log;

public class Timer {
	static final String TAG = Timer.class.getSimpleName();
	private long startTime;
	
	public Timer() {
		start();
	}
	
	/**Reset the timer*/
	public void start() {
		// elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
		// intervals stay valid.
		startTime = SystemClock.elapsedRealtime();
	}
	
	/**Set the start time offset from now
	 * @param seconds offset of the start time in seconds*/
	public void start(double seconds) {
		// Positive seconds move the start into the future, e.g. start(1.5) adds 1500 ms, so wentBy
		// is negative until then.
		startTime = SystemClock.elapsedRealtime()+Math.round(1000.0*seconds);
	}
	
	
	/**How many miliseconds have passed since start()*/
	public long wentBy() {
		return SystemClock.elapsedRealtime()-startTime;
	}
	/**How many seconds have passed since start()*/
	public double seconds() {
		return wentBy()/1000.0;
	}
	/**How many frames per second*/
	public double fps() {
		// Treats the time since start as one frame. With zero elapsed time this gives Infinity.
		return 1.0/seconds();
	}

	public void printFPS(String tag, String str) {
		Log.d(tag,str+": "+fps()+" fps");
	}
	public void printFPS(String str) {
		printFPS(TAG,str);
	}
	public void printTime(String tag, String str) {
		Log.d(tag,str+": "+seconds()+" s");
	}
	public void printTime(String str) {
		printTime(TAG,str);
	}
	public void printTimeMiliseconds(String tag, String str) {
		Log.d(tag,str+": "+wentBy()+" ms");
	}
	public void printTimeMiliseconds(String str) {
		printTimeMiliseconds("Timer",str);
	}
}
