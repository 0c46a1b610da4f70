/*
 * Checks what survives the free main screen being recreated: the photo, its eye points and the
 * colour put on one eye. It also checks that, with no reachable promotion server, the screen stays
 * locked and stores no unlock flag.
 */
package com.ralreria.colourvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.ralreria.colourvue.widgets.EyeBitmapView;
import com.ralreria.libs.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgressTest {

    @Test
    public void recreatedMainScreenShowsTheSamePhotoPointsAndColour() throws Exception {
        // Built through an ActivityController rather than AppRunner.start, so the same activity
        // can be recreated later.
        ActivityController<com.ralreria.colourvue.free.MainActivity> controller = Robolectric.buildActivity(
                com.ralreria.colourvue.free.MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.ralreria.colourvue.free.MainActivity.class)).setup();
        AppRunner.idle();
        MainActivity main = controller.get();
        String model1 = "asset://Models/model1.jpg";
        // Loads bundled model1 as the current photo, then colours only the left eye green in LEFT
        // mode.
        main.onBitmapSelected(main.mNewPhotoManager,
                BitmapUtils.decode(model1, Bitmap.Config.ARGB_8888, false, -1), true, model1);
        main.mEyeView.setMode(EyeBitmapView.Mode.LEFT);
        main.mEyeView.setEyeBitmap("asset://EyeStyles/green1.png", true);

        // Recreating destroys this instance and builds a new one, so the state checked below has
        // to come back from what the first one saved.
        controller.recreate();
        AppRunner.idle();
        main = controller.get();

        // Model1 is 600 wide with its left centre at x 231, and the right eye must still be empty.
        assertEquals(600, main.mCurrentModel.getBitmap().getWidth());
        assertEquals(231f, main.mCurrentModel.getEyeCenter(true).x, 0.5f);
        EyeBitmapView eyes = main.findViewById(R.id.eye_bitmap_view);
        assertEquals("asset://EyeStyles/green1.png", eyes.getEye(true).bmpPath);
        assertTrue(eyes.getEye(true).addOverlay);
        assertNull(eyes.getEye(false).bmpPath);
    }

    @Test
    public void freeScreenWithNoPromotionServerStaysLocked() throws Exception {
        MainActivity main = (MainActivity) AppRunner.start(
                new Intent(RuntimeEnvironment.getApplication(), com.ralreria.colourvue.free.MainActivity.class));
        Thread.sleep(1500); // the unlock check runs on its own thread and fails
        AppRunner.idle();

        // Without an answer the screen keeps the premium button visible.
        assertFalse(main.isPremium());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_premium).getVisibility());
        assertFalse(main.getSharedPreferences("settings", // free.MainActivity.PREFS_NAME_SETTINGS
                Context.MODE_PRIVATE).contains("premium_unlock"));
    }
}
