/*
 * Walks the launch path by catching the intents each screen starts. On first launch the splash
 * leads to the intro, and on later launches straight to the main screen. It also checks the main
 * screen's default model points and the titles of its eye menu.
 */
package com.ralreria.colourvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralreria.colourvue.activity.SplashActivity;
import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.intro.AppIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void firstLaunchShowsIntroWhoseSkipOpensMainScreen() throws Exception {
        // With no tutorial flag saved, the splash is expected to send the user to the intro.
        AppRunner.startLauncher();
        Intent next = AppRunner.waitForNextStarted(10000);
        assertEquals(AppIntroActivity.class.getName(), next.getComponent().getClassName());

        Activity intro = AppRunner.start(next);
        intro.findViewById(R.id.text_skip).performClick();
        assertEquals(com.ralreria.colourvue.free.MainActivity.class.getName(),
                AppRunner.waitForNextStarted(1000).getComponent().getClassName());
        // Skip is expected to finish the intro as it opens the main screen.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back on the splash, then a full teardown; a 7000 wait must see nothing started
        // afterwards.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        assertNull(AppRunner.waitForNextStarted(7000));
    }

    @Test
    public void laterLaunchGoesStraightToMainScreen() throws Exception {
        // commit() writes the tutorial flag synchronously, so it is in the splash's preferences
        // before the launcher starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.MyPREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial", true).commit();
        AppRunner.startLauncher();
        assertEquals(com.ralreria.colourvue.free.MainActivity.class.getName(),
                AppRunner.waitForNextStarted(10000).getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsDefaultModelWithItsPointsAndTheEyeMenu() throws Exception {
        MainActivity main = (MainActivity) AppRunner.start(
                new Intent(RuntimeEnvironment.getApplication(), com.ralreria.colourvue.free.MainActivity.class));

        ModelData model = main.mCurrentModel;
        // The default model is decoded 480 wide, and its points are checked within half a pixel.
        assertEquals(480, model.getBitmap().getWidth());
        // Models.plist entry 0
        assertEquals(185f, model.getEyeCenter(true).x, 0.5f);
        assertEquals(270f, model.getEyeCenter(true).y, 0.5f);
        assertEquals(295f, model.getEyeCenter(false).x, 0.5f);
        assertEquals(155f, model.getEyePoints(true)[0].x, 0.5f);
        assertEquals(13f, model.getEyeRadius(false), 0.5f);

        // Five options in this order, one child each.
        ViewGroup options = main.findViewById(R.id.container_main);
        String[] titles = {"Design", "Blue", "Green", "Hazel", "Violet"};
        assertEquals(titles.length, options.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Child 0 of each option holds its title.
            TextView title = (TextView) ((ViewGroup) options.getChildAt(i)).getChildAt(0);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
