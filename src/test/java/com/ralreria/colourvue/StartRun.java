package com.ralreria.colourvue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: runs the app from its launcher as Android would, saving a PNG of each
 * screen under target/. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    @Test
    public void run() throws Exception {
        Activity splash = AppRunner.startLauncher();
        show(splash, "start-1-splash");

        Activity intro = AppRunner.start(AppRunner.waitForNextStarted(10000));
        show(intro, "start-2-intro");

        intro.findViewById(com.ralreria.colourvue.R.id.text_skip).performClick();
        Activity main = AppRunner.start(AppRunner.waitForNextStarted(1000));
        show(main, "start-3-main");
    }

    static void show(Activity activity, String name) throws Exception {
        System.out.println("Showing " + activity.getClass().getName() + ": " + AppRunner.screenshot(activity, name));
    }
}
