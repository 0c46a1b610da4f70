/*
 * Extends the shared main activity with a premium state that is read from the "settings"
 * preferences before the base onCreate runs. Once the activity is ready, a background thread
 * fetches a promotion text from a fixed URL. After one fetch has been parsed, it is not repeated.
 * A trimmed body of exactly 2 saves the unlock flag and, five seconds later on the main thread,
 * shows a dialog that offers to restart the activity. Each resume also runs the premium popup
 * check, which stores a first-seen timestamp.
 */
package com.ralreria.colourvue.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.utils.FlurryTracking;
import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class MainActivity extends com.ralreria.colourvue.MainActivity {

    /**
     * This one preferences file holds the unlock flag, the one-time check flag and the popup
     * timestamp.
     */
    static final String PREFS_NAME_SETTINGS = "settings";
    static final String PREFS_APP_TURBO_CHECKED = "app_turbo_checked";
    static final String PREFS_SPECIAL_UNLOCK = "premium_unlock";
    static final String PREFS_PREMIUM_LAST_SHOWED = "premium_last_showed";
    static final String PREMIUM_PACKAGE_NAME = "com.modiface.eyecolor.pro";
    protected static final int DAYS_TO_WAIT = 1;

    /**
     * Read only in onCreate; an unlock found later is saved to preferences but reaches this field
     * only when the activity is recreated, which the restart dialog offers.
     */
    private boolean mIsPremium;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so isPremium returns the stored value from the very
        // start of creation.
        mIsPremium = getSharedPreferences(PREFS_NAME_SETTINGS, Context.MODE_PRIVATE).getBoolean(PREFS_SPECIAL_UNLOCK, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityReady() {
        // Skips the check for premium users and when DeviceInfo reports no connection; the fetch
        // runs on its own thread because it does blocking network I/O.
        if (!mIsPremium && DeviceInfo.isInternetConnected()) {
            Thread thd = new Thread(new UnlockCheckTask());
            thd.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        autoShowPremium();
    }

    @Override
    public boolean isPremium() {
        return mIsPremium;
    }

    private void onSpecialUnlock() {
        // commit() writes synchronously, so the flag is already on disk when the dialog appears;
        // the negative button only dismisses the dialog.
        getSharedPreferences(PREFS_NAME_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(PREFS_SPECIAL_UNLOCK, true).commit();
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_special_unlock_title)
                .setMessage(R.string.dialog_special_unlock_message)
                .setPositiveButton(R.string.dialog_restart, new RestartClickListener())
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    private boolean checkForSpecialUnlock() {
        synchronized(this) {
            boolean bSpecialUnlock = false;

            synchronized(this) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME_SETTINGS, Context.MODE_PRIVATE);
                // Once a fetch has been parsed and this flag set, later calls return false without
                // touching the network; if an exception comes first, the flag stays unset and the
                // next launch tries again.
                if (!prefs.getBoolean(PREFS_APP_TURBO_CHECKED, false)) {
                    // To avoid double checking
                    try {
                        URL promoUrl = new URL("https://www.promo-host.example/mobile/android/eyecolor/promotion.txt");

                        HttpURLConnection conn = (HttpURLConnection) promoUrl.openConnection();
                        InputStream istream = conn.getInputStream();

                        String value = IOUtils.toString(istream, "UTF-8");
                        // Trimming drops surrounding whitespace and newlines, so a body of "2\n"
                        // parses as 2.
                        value = value.trim();
                        if (value != null && value.length() > 0) {
                            int count = Integer.parseInt(value);
                            // Only exactly 2 unlocks; any other number leaves bSpecialUnlock
                            // false, and text that is not a number throws NumberFormatException,
                            // which the catch below handles.
                            if (count == 2) {
                                bSpecialUnlock = true;
                            } else {
                                bSpecialUnlock = false;
                            }
                        }

                        // Reached only after the body has been read and parsed, so a failed
                        // request or parse leaves the check pending.
                        prefs.edit().putBoolean(PREFS_APP_TURBO_CHECKED, true).commit();

                        IOUtils.closeQuietly(istream);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Throwable t) {
                    }
                }
            }
            return bSpecialUnlock;
        }
    }

    public void gotoPremiumApp() {
    }

    /**
     * Returns false when the PREMIUM_PACKAGE_NAME package is installed or the app is unlocked.
     * Otherwise it may store the first-seen timestamp and then still returns false.
     */
    public boolean shouldShowPremium() {
        if (AppKeys.isPackageInstalled(PREMIUM_PACKAGE_NAME) || isPremium()) {
            return false;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME_SETTINGS, Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        // Defaulting to the current time makes a missing key compare equal, which is how the first
        // call is detected; later calls read an older stored time and write nothing.
        long lastShowedTime = prefs.getLong(PREFS_PREMIUM_LAST_SHOWED, currentTime);
        if (currentTime == lastShowedTime) {
            // first time
            prefs.edit().putLong(PREFS_PREMIUM_LAST_SHOWED, currentTime).commit();
        }
        return false;
    }

    public void autoShowPremium() {
        // Runs on every onResume; the timestamp is refreshed only when the popup is actually
        // shown.
        if (shouldShowPremium()) {
            showPremiumPopup();
            getSharedPreferences(PREFS_NAME_SETTINGS, Context.MODE_PRIVATE).edit().putLong(PREFS_PREMIUM_LAST_SHOWED, System.currentTimeMillis()).commit();
        }
    }

    class UnlockCheckTask implements Runnable {
        @Override
        public void run() {
            if (checkForSpecialUnlock()) {
                // The main-thread handler moves the dialog onto the UI thread, 5000 ms after the
                // check returns true.
                ThreadUtils.getMainHandler().postDelayed(new ShowUnlockDialogTask(), 5000);
            }
        }

        class ShowUnlockDialogTask implements Runnable {
            @Override
            public void run() {
                onSpecialUnlock();
                // Reports the unlock to FlurryTracking after the dialog has been shown.
                FlurryTracking.appTurboUnlock();
            }
        }
    }

    class RestartClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Restarts with the same launching intent, so the new instance reads the saved unlock
            // flag in its onCreate.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    class LaunchPremiumAppTask implements Runnable {
        @Override
        public void run() {
            // FLAG_ACTIVITY_NEW_TASK is added because the PREMIUM_PACKAGE_NAME package is started
            // as its own task, and this activity then finishes.
            Intent i = getPackageManager().getLaunchIntentForPackage(PREMIUM_PACKAGE_NAME);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            finish();
        }
    }
}
