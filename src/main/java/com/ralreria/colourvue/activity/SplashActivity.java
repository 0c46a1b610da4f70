/*
 * Shows a splash layout for five seconds on a background thread, then routes by the "tutorial"
 * preference flag. If the flag is set it opens MainActivity. Otherwise it saves the flag as true
 * and opens AppIntroActivity, so the intro appears only until the flag has been written. onDestroy
 * interrupts the thread, which makes sleep throw; the empty catch then swallows it, so nothing is
 * started after an early exit.
 */
package com.ralreria.colourvue.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.free.MainActivity;
import com.ralreria.colourvue.intro.AppIntroActivity;

public class SplashActivity extends BaseActivity {

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Boolean isTutorial;
    public static final String MyPREFERENCES = "myprefs";
    static int ONBOARDTUTORIAL;
    Thread background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_splash_screen);
        pref = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install goes to the intro.
        isTutorial = pref.getBoolean("tutorial", false);
        background = new Thread() {
            public void run() {
                try {
                    sleep(5000);
                    if (isTutorial) {
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        // The flag is written with commit before the intro starts, so the next
                        // launch goes straight to MainActivity.
                        editor = pref.edit();
                        editor.putBoolean("tutorial", true);
                        editor.commit();
                        Intent i = new Intent(getBaseContext(), AppIntroActivity.class);
                        startActivity(i);
                    }
                    finish();
                } catch (Exception e) {
                }
            }
        };

        background.start();
    }

    @Override
    protected void onDestroy() {
        if (background != null) {
            background.interrupt();
        }
        super.onDestroy();
    }

}
