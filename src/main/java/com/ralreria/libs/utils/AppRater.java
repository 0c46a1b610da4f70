/*
 * Decides when to show a rate-this-app dialog and records the user's answer, using launch counts
 * and elapsed days kept in a private SharedPreferences file. An instance built from a
 * SignalActivity hears "onResumeFully" and calls appLaunched, which stores the first launch time
 * or bumps the counter. askRateApp then checks connectivity, the remind flag, the count and the
 * age before showing the dialog. The dialog's listeners either turn the prompt off for good or
 * push the counter back so the prompt returns later. The Context is held weakly, so every step
 * quietly does nothing once it has been collected.
 */
package com.ralreria.libs.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralreria.colourvue.R;
import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppRater implements SignalManager.SignalListener {
	private final String TAG = AppRater.class.getSimpleName();

	private final String PREFS_NAME_RATE = "apprater";

	private final String PREFS_RATE_REMIND_LATER = "Rate_Remind_Later";
	private final String PREFS_RATE_FIRST_LAUNCH = "Rate_First_Launch";
	private final String PREFS_RATE_LAUNCH_COUNT = "Rate_Launch_Count";

	/**
	 * Together with the count check, the dialog needs more than 5 days since the first recorded
	 * launch.
	 */
	private final int DAYS_UNTIL_PROMPT = 5; //days
	/**
	 * The prompt needs a launch count strictly above this, so 8 or more.
	 */
	private final int LAUNCH_UNTIL_PROMPT = 7; // times
	/**
	 * Value written back to the counter on "later" or cancel: 4 more counted launches bring it to
	 * 8, past the limit of 7.
	 */
	private final int LAUNCH_RESET = 4; // times
	WeakReference<Context> mContextRef;
	
	/**
	 * This constructor registers for no signals, so the caller must call appLaunched itself.
	 */
	@Deprecated
	public AppRater(Context ctx) {
		mContextRef = new WeakReference<Context>(ctx);
	}
	
	public AppRater(SignalActivity act) {
		mContextRef = new WeakReference<Context>(act);
		// Registration routes onResumeFully to onSignal, which is what counts launches for this
		// form.
		act.getSignals().registerAll(this);
	}

	private Context getContext() {
		return mContextRef == null ? null : mContextRef.get();
	}

	private SharedPreferences getPreference() {
		Context ctx = getContext();
		return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME_RATE,
				0);
	}
	
	/**
	 * Guards appLaunched so one instance counts at most one launch, however many resumes it sees.
	 */
	boolean hasLaunched = false;

	public void appLaunched() {
		if( ! hasLaunched ) {
			hasLaunched = true;
			
			SharedPreferences prefs = getPreference();
			
			if (prefs != null) {
				// The first launch only stores its timestamp and counting starts from the second,
				// so the counter lags real launches by one.
				if (prefs.getLong(PREFS_RATE_FIRST_LAUNCH, 0) == 0) {
					prefs.edit()
							.putLong(PREFS_RATE_FIRST_LAUNCH,
									System.currentTimeMillis()).commit();
				} else {
					long launch_count = prefs.getLong(PREFS_RATE_LAUNCH_COUNT,
							0) + 1;
					prefs.edit().putLong(PREFS_RATE_LAUNCH_COUNT, launch_count)
							.commit();
				}
			}

		}
	}

	public void askRateApp() {
		if (checkShouldAsk()) {
			Context ctx = getContext();
			if (ctx != null)
				showRateApp(ctx);
		}
	}

	private boolean checkShouldAsk() {
		// do not show dialog when not connected.
		if (!DeviceInfo.isInternetConnected()) {
			return false;
		}

		SharedPreferences prefs = getPreference();

		if (prefs == null)
			return false;

		// Check RATE_REMIND_LATER
		boolean isSkipped = prefs.getBoolean(PREFS_RATE_REMIND_LATER, true);
		if (!isSkipped)
			return false;

		// Check LAUNCH count
		long launch_count = prefs.getLong(PREFS_RATE_LAUNCH_COUNT, 0);
		if (launch_count <= LAUNCH_UNTIL_PROMPT)
			return false;

		// Check days
		long first_date = prefs.getLong(PREFS_RATE_FIRST_LAUNCH, 0);
		long now = System.currentTimeMillis();		
		// With the first launch on day 0, a check at exactly day 5 fails and one a moment later
		// passes. The timestamp is never reset, so after that only the count gates the prompt.
		if (now <= (first_date + AlarmManager.INTERVAL_DAY * DAYS_UNTIL_PROMPT))
			return false;

		return true;
	}

	public void disableReminder() {
		// Mark do not remind
		SharedPreferences prefs = getPreference();
		if (prefs != null) {
			prefs.edit().putBoolean(PREFS_RATE_REMIND_LATER, false).commit();
		}
	}

	public void showRateApp(Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(R.string.dialog_rate_title)
				.setMessage(R.string.dialog_rate_message)
				.setPositiveButton(R.string.dialog_rate_now,
						new RateNowListener())
				.setNeutralButton(R.string.dialog_rate_later,
						new RemindLaterListener())
				.setNegativeButton(R.string.dialog_rate_never,
						new NeverListener())
				.setOnCancelListener(new CancelListener()).show();
	}

	class RateNowListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Context ctx = getContext();
			if (ctx != null) {
				AppKeys.gotoAppStore(ctx, ctx.getPackageName());
				
				// Prevent Review Nagging
				disableReminder();
				flurryTrackingOfAppRatingSelection("yes");
			}
		}
	}

	class RemindLaterListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Delay Rate Prompt
			SharedPreferences prefs = getPreference();
			if (prefs != null) {
				// The counter is set back to 4 rather than cleared, so the count condition passes
				// again after 4 more counted launches.
				prefs.edit().putLong(PREFS_RATE_LAUNCH_COUNT, LAUNCH_RESET)
						.commit();
				flurryTrackingOfAppRatingSelection("later");
			}
		}
	}

	class NeverListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Disable dialog
			disableReminder();
			flurryTrackingOfAppRatingSelection("never");
		}
	}

	class CancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Delay Rate Prompt
			SharedPreferences prefs = getPreference();
			if (prefs != null) {
				// Cancelling the dialog is treated like "later", but without the tracking call.
				prefs.edit().putLong(PREFS_RATE_LAUNCH_COUNT, LAUNCH_RESET)
						.commit();
			}
		}
	}

	private void flurryTrackingOfAppRatingSelection(String whichStr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("response", whichStr);
	}
	
	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
		// Only this signal name triggers launch counting; all others are ignored.
		if( signalName.equals("onResumeFully")) {
			appLaunched();
		}		
	}

}
