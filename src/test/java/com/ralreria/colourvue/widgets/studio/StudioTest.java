/*
 * Drives the eye design studio through the main activity. The first eye-row entry opens the
 * studio; the test picks a colour on the map, draws a stroke on the crayon canvas and confirms,
 * which saves a PNG into the custom_contacts folder and adds a CUSTOM entry at row position 1.
 * Other tests apply that entry to both eyes, delete saved entries through their badge until CUSTOM
 * goes, check that closing asks before discarding, and place a gallery photo under the canvas. The
 * activity and studio are looked up fresh before each test; tap and click call AppRunner.settle
 * after each action so the next assertion sees its result.
 */
package com.ralreria.colourvue.widgets.studio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralreria.colourvue.AppRunner;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.widgets.EyeBitmapView;
import com.ralreria.colourvue.widgets.EyeImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;

/** The design studio's jobs from the eye row's Design entry (row: 0 Design, then CUSTOM at 1 once saved). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StudioTest {
    /**
     * Set again before each test; most helpers below look their views up through this activity.
     */
    Activity main;
    EyeDesignStudio studio;

    @Before
    public void start() throws Exception {
        main = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), com.ralreria.colourvue.free.MainActivity.class));
        AppRunner.settle();
        studio = main.findViewById(R.id.eye_design_studio);
    }

    /**
     * Clears the static app context after each test, so a later test does not keep this test's
     * application.
     */
    @org.junit.After public void forgetContext() { com.ralreria.utils.AppKeys.appContext = null; }

    ViewGroup row() { return main.findViewById(R.id.container_main); }

    /**
     * Each row child is a group whose child 1 is the EyeImageButton; its child 0 is the label that
     * the CUSTOM checks read as text.
     */
    EyeImageButton entry(int i) { return (EyeImageButton) ((ViewGroup) row().getChildAt(i)).getChildAt(1); }

    /**
     * Clicks the button's first child; the delete test clicks the badge at child 1 separately.
     */
    static void tap(EyeImageButton b) { b.getChildAt(0).performClick(); AppRunner.settle(); }

    void click(int id) { main.findViewById(id).performClick(); AppRunner.settle(); }

    static void touch(View v, int action, float x, float y) {
        // Builds a one-pointer event at (x, y) and sends it through dispatchTouchEvent, so the
        // view's touch listeners and onTouchEvent both receive it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void near(int a, int b) {
        // Compares the four 8-bit channels at shifts 0, 8, 16 and 24 (blue, green, red, alpha) one
        // at a time, with up to 4 of difference each; for example 0xFF7F3A10 and 0xFF7D3C10 pass,
        // because no channel differs by more than 2.
        for (int s = 0; s < 32; s += 8) assertEquals(a >>> s & 255, b >>> s & 255, 4);
    }

    File[] contacts() {
        // listFiles returns null when the folder does not exist yet; that case becomes an empty
        // array, so the count checks start from 0.
        File[] l = new File(com.ralreria.utils.FilePaths.getDefaultSaveDirectory(), "custom_contacts").listFiles();
        return l == null ? new File[0] : l;
    }

    /** Colour from the map, a stroke, Confirm; returns the colour. */
    int drawAndConfirm() throws Exception {
        tap(entry(0));
        assertEquals(View.VISIBLE, studio.getVisibility());
        click(R.id.studio_color);
        View map = main.findViewById(R.id.color_picker_color_map);
        // A down and an up at a third of the width and a quarter of the height pick one colour
        // from the map; clicking color_picker_select then takes that colour.
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 3f, map.getHeight() / 4f);
        touch(map, MotionEvent.ACTION_UP, map.getWidth() / 3f, map.getHeight() / 4f);
        click(R.id.color_picker_select);
        ClippedBitmapPaintView crayon = main.findViewById(R.id.studio_crayon_view);
        // The stroke runs from 15% to 85% of the width: ten moves of 7% each (0.15 + 0.07 × 10 =
        // 0.85), while y drifts down one pixel per step across the vertical middle.
        float w = crayon.getWidth(), h = crayon.getHeight();
        touch(crayon, MotionEvent.ACTION_DOWN, w * 0.15f, h / 2);
        for (int i = 1; i <= 10; i++) touch(crayon, MotionEvent.ACTION_MOVE, w * (0.15f + 0.07f * i), h / 2 + i);
        touch(crayon, MotionEvent.ACTION_UP, w * 0.85f, h / 2 + 10);
        Bitmap b = crayon.getBitmap();
        // Pixel (75, 153) is expected to lie on the stroke. It must match mBrushColor within 4 per
        // channel, be fully opaque and not be white.
        int c = b.getPixel(75, 153);
        near(studio.mBrushColor, c);
        assertEquals(255, Color.alpha(c));
        assertNotEquals(Color.WHITE, c);
        AppRunner.screenshot(main, "studio_stroke");
        // Confirming saves the drawing; the calling tests check the saved file, the hidden studio
        // and the new row entry.
        click(R.id.studio_confirm);
        return c;
    }

    @Test
    public void strokeConfirmedBecomesCustomEntry() throws Exception {
        // The files are counted before drawing, so the check holds even if earlier designs are
        // already saved.
        int before = contacts().length;
        int c = drawAndConfirm();
        assertEquals(View.GONE, studio.getVisibility());
        assertEquals(before + 1, contacts().length);
        // The saved picture is 300 pixels wide, and its pixel (75, 153) must match the canvas
        // pixel at the same coordinates, so saving does not move that point.
        Bitmap thumb = android.graphics.BitmapFactory.decodeFile(contacts()[0].getPath());
        assertEquals(300, thumb.getWidth());
        near(c, thumb.getPixel(75, 153));
        assertEquals("CUSTOM", ((android.widget.TextView) ((ViewGroup) row().getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void closeAsksBeforeDiscardingTheDrawing() throws Exception {
        tap(entry(0));
        click(R.id.studio_close);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message and its positive button label are checked as exact strings.
        assertEquals("Close the studio? Your drawing will be lost.", shadowOf(d).getMessage().toString());
        assertEquals("Close", d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Only the positive button is pressed; that is what hides the studio.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertEquals(View.GONE, studio.getVisibility());
    }

    /** Taps CUSTOM, then its first image; returns that image's button. */
    EyeImageButton applyCustom() throws Exception {
        drawAndConfirm();
        tap(entry(1));
        ViewGroup rows = main.findViewById(R.id.container_secondary);
        // The CUSTOM entry's images sit in the last child of container_secondary, whose first
        // child is the row of image buttons; child 0 of that row is the first image.
        ViewGroup row = (ViewGroup) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0);
        EyeImageButton b = (EyeImageButton) row.getChildAt(0);
        tap(b);
        return b;
    }

    EyeBitmapView.EyeBitmapInfo eye(boolean left) {
        return ((EyeBitmapView) main.findViewById(R.id.eye_bitmap_view)).getEye(left);
    }

    @Test
    public void customEntryGoesOnTheEyes() throws Exception {
        EyeImageButton b = applyCustom();
        String path = ((EyeBitmapView.EyeBitmapInfo) b.getTag()).bmpPath;
        assertEquals("file://" + contacts()[0].getAbsolutePath(), path);
        assertTrue(eye(true).isSet());
        assertEquals(path, eye(true).bmpPath);
        assertEquals(path, eye(false).bmpPath);
    }

    @Test
    public void deleteBadgeRemovesFileEntryAndEye() throws Exception {
        // Two full draw-and-apply runs leave two saved files; b is the row's first image after the
        // second run.
        applyCustom();
        EyeImageButton b = applyCustom();
        assertEquals(2, contacts().length);
        // Child 1 of the button is its delete badge. One click removes one file, clears the eye it
        // was applied to and drops that button from the row.
        b.getChildAt(1).performClick();
        AppRunner.settle();
        assertEquals(1, contacts().length);
        assertFalse(eye(true).isSet());
        ViewGroup rows = main.findViewById(R.id.container_secondary);
        ViewGroup row = (ViewGroup) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0);
        assertEquals(1, row.getChildCount());
        ((EyeImageButton) row.getChildAt(0)).getChildAt(1).performClick();
        AppRunner.settle();
        assertEquals(0, contacts().length);
        assertNotEquals("CUSTOM", ((android.widget.TextView) ((ViewGroup) row().getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void chosenDesignPhotoGoesUnderTheCanvas() throws Exception {
        // A 200 by 200 PNG filled with one green is written to the cache and registered through
        // AppRunner.galleryApp, so the studio's choose-design request can be answered with its
        // URI.
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 160, 40));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "design.png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Uri uri = AppRunner.galleryApp(f);
        tap(entry(0));
        click(R.id.studio_choose_design);
        // Robolectric records the started activity instead of launching it; receiveResult then
        // returns RESULT_OK with the photo URI as its data.
        IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(r);
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppRunner.settle();
        ClippedAddonView photo = main.findViewById(R.id.studio_photo_view);
        assertEquals(1, photo.getItemDisplay().getItemCount());
        AppRunner.screenshot(main, "studio_photo");
        // Drawing the final layer into a 300 by 300 bitmap must leave the centre pixel (150, 150)
        // exactly the fill colour, with no tint or blend.
        Bitmap out = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.drawFinal(new android.graphics.Canvas(out));
        assertEquals(Color.rgb(30, 160, 40), out.getPixel(150, 150));
    }
}
