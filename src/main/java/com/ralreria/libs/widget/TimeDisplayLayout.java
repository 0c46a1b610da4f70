/*
 * A vertical layout that shows the current time and date in two text views and refreshes them once
 * a second while visible. A background thread loops: it posts an update task to the UI thread,
 * then sleeps a second. Visibility changes and the "onPause" and "onResume" signals start and stop
 * that thread. updateTime formats a 12-hour clock line and a weekday, day, month, year line from a
 * new Date.
 */
package com.ralreria.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralreria.libs.signal.SignalManager;

import java.util.Date;

public class TimeDisplayLayout extends LinearLayout implements SignalManager.SignalListener {

	private String                 TAG            = "TimeDisplayLayout";
	/**
	 * Indexed by Date.getDay(), where 0 is Sunday.
	 */
	private String                 daysOfTheWeek[] = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	/**
	 * Indexed by Date.getMonth(), which is zero-based.
	 */
	private String				   monthOfTheYear[] = { "January", "Feburary", "March", "April", "May", "June" , "July", "August", "September", "October", "November", "December"};

	TextView					   time;
	TextView					   date;
	TextView					   title;
	/**
	 * Non-null only while the ticking thread runs; startThread and stopThread check it so that at
	 * most one thread is started from here.
	 */
	Thread						   timeThread;
	
	public TimeDisplayLayout(Context context) {
		super(context);
		init(context);
	}
	
	public void init(Context context)
	{
		this.setOrientation(LinearLayout.VERTICAL);	
		
		// Tags this layout as a widget, so WidgetManager searches from an ancestor match it by id
		// but do not look inside it.
		WidgetManager.makeWidget(this);		
		float width = this.getWidth();
		
		time = new TextView(context);
		time.setTextColor(Color.parseColor("#ffffff"));
		time.setTextSize(30);
		time.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(time);

		date = new TextView(context);
		date.setTextSize(20);
		date.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(date);

		// Fills both text views at once, so they are not blank until the first tick.
		updateTime();
	}
	
	@Override
	public void onVisibilityChanged(View which, int visibility) {
		// isShown also requires every ancestor to be visible, so the thread runs only while the
		// layout can actually appear.
		if (isShown()) {
			startThread();
		} else {
			stopThread();
		}
	};

	public void startThread() {
		if (timeThread == null)
		{
			timeThread = new Thread(new CountDownRunner());
			timeThread.start();
		}
	}
	
	public void stopThread() {
		if (timeThread != null) {
			// Interrupting ends the sleep and the loop; clearing the field lets a later
			// startThread create a fresh thread.
			timeThread.interrupt();
			timeThread = null;
		}
	}
	
	/**
	 * Wraps updateTime so it can be posted to the UI thread, where the text views are changed.
	 */
	class UpdateTimeTask implements Runnable {
		public void run() {
			updateTime();
		}
	}
	
	public void updateTime()
	{
		try {
			final Date dt = new Date();
			
			int hours = dt.getHours();
			int minutes = dt.getMinutes();
			int seconds = dt.getSeconds();
			String ampm = "AM";
			// Hours 12 to 23 get PM and have 12 subtracted, and minutes and seconds under 10 are
			// zero-padded; for example, 15:07:04 shows as "3:07:04PM".
			if (hours >= 12)
			{
				ampm = "PM";
				hours -= 12;
			}
			String curTime = "";
			curTime += hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + ampm;
			time.setText(curTime);
			
			// Date.getYear counts from 1900, hence the added 1900.
			String curDate = daysOfTheWeek[dt.getDay()] + ", " + dt.getDate() + " " + monthOfTheYear[dt.getMonth()] + ", " + (1900 + dt.getYear());
			date.setText(curDate);
		}
		catch (Exception e)
		{
			// Any exception while formatting or setting the text stops the ticking thread.
			stopThread();
		}
	}
	
    class CountDownRunner implements Runnable{
        public void run(){
            // The catch re-sets the interrupt flag, which the sleep had cleared, so the loop
            // condition sees it and the thread ends.
            while(!Thread.currentThread().isInterrupted()){
                try
                {
                   doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                    Log.d(TAG, "Thread running ...");
                }catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

	public void doWork() {
	    post(new UpdateTimeTask());
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName,	Object[] args) {
		if (signalName.equals("onPause")) {
			stopThread();
		} else if (signalName.equals("onResume")) {
			if (isShown())
			{
				startThread();
			}
		}
	}
}
