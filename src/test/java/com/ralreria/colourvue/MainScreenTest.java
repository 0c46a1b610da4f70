/*
 * Drives the free main screen through its buttons under Robolectric. It covers choosing a colour
 * and variant, the premium popup and its store link, the one-eye mode dialog, finalizing, saving
 * once, saving into an "@" folder, sharing by email and the back button. Each test gets a freshly
 * started activity from start(). The helpers find buttons by their place in the view tree, so they
 * break if the layout's child order changes. After every tap they settle AppRunner so posted work
 * finishes before the next assertion.
 */
package com.ralreria.colourvue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.ralreria.colourvue.widgets.EyeBitmapView;
import com.ralreria.colourvue.widgets.EyeImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Each job of the main screen, from its button. Eye row: 0 Design, 1 Blue, 2 Green, 3 Hazel, 4 Violet (locked). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * Set fresh before each test; its fields are read directly for the views each test needs.
     */
    MainActivity main;

    @Before
    public void start() throws Exception {
        main = (MainActivity) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(),
                com.ralreria.colourvue.free.MainActivity.class));
        AppRunner.settle();
    }

    /**
     * Clicks the button's first child, which takes the tap, then settles so the screen has reacted
     * before the caller looks.
     */
    static void tap(EyeImageButton b) {
        b.getChildAt(0).performClick();
        AppRunner.settle();
    }

    /**
     * Each option in the main row holds its title at child 0 and its button at child 1.
     */
    EyeImageButton product(int i) {
        ViewGroup row = main.mEyeScrollView.findViewById(R.id.container_main);
        return (EyeImageButton) ((ViewGroup) row.getChildAt(i)).getChildAt(1);
    }

    /** Taps product i, then its variant v. */
    void choose(int i, int v) {
        tap(product(i));
        // The secondary container has one entry per product at the same index, and that entry's
        // first child is the row of variants.
        ViewGroup rows = main.mEyeScrollView.findViewById(R.id.container_secondary);
        ViewGroup row = (ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
        tap((EyeImageButton) row.getChildAt(v));
    }

    EyeBitmapView.EyeBitmapInfo eye(boolean left) {
        return ((EyeBitmapView) main.mEyeView.findViewById(R.id.eye_bitmap_view)).getEye(left);
    }

    /**
     * Menu entries are picked by child index. On the main menu, 2 opens the mode dialog and 3
     * finalizes. On the finalize menu, 1 saves and 2 shares.
     */
    void menu(ViewGroup m, int i) {
        m.getChildAt(i).performClick();
        AppRunner.settle();
    }

    @Test
    public void variantGoesOnModel() {
        choose(1, 1);
        // Each product button's tag holds its own EyeBitmapInfo. The chosen variant must put a
        // different image on the model, and by default the same image on both eyes.
        String path = ((EyeBitmapView.EyeBitmapInfo) ((View) product(1)).getTag()).bmpPath;
        assertTrue(eye(true).isSet());
        assertNotEquals(path, eye(true).bmpPath);
        assertEquals(eye(true).bmpPath, eye(false).bmpPath);
    }

    @Test
    public void lockedOpensPopup() {
        choose(4, 0);
        assertFalse(eye(true).isSet());
        assertTrue(main.mPremiumPopup.isShown());
    }

    @Test
    public void popupYesOpensStore() {
        choose(4, 0);
        // The last child of the popup is the button that leads to the store.
        main.mPremiumPopup.getChildAt(main.mPremiumPopup.getChildCount() - 1).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getData().toString().contains("details?id="));
    }

    @Test
    public void modeLeftColoursOneEye() {
        menu(main.mMainMenuContainer, 2);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the mode dialog limits the colour to the left eye.
        shadowOf(d).clickOnItem(1);
        choose(1, 0);
        assertTrue(eye(true).isSet());
        assertFalse(eye(false).isSet());
    }

    @Test
    public void finalizeShowsThumbs() {
        menu(main.mMainMenuContainer, 2);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        choose(1, 0);
        menu(main.mMainMenuContainer, 2);
        // Mode item 2 then gets Green, so two separate choices were made and two thumbnails are
        // expected.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        choose(2, 0);
        menu(main.mMainMenuContainer, 3);
        assertTrue(main.mFinalizeMenuContainer.isShown());
        assertFalse(main.mMainMenuContainer.isShown());
        assertFalse(main.mEyeScrollView.isShown());
        assertEquals(2, main.mEyeSelectedContainer.getChildCount());
        assertNotNull(((android.widget.ImageView) main.mEyeSelectedContainer.getChildAt(0)).getDrawable());
    }

    /**
     * Counts files under f recursively. listFiles gives null for a plain file or a missing folder,
     * so both fall through to the isFile count of 1 or 0.
     */
    static int count(File f) {
        File[] l = f.listFiles();
        int n = f.isFile() ? 1 : 0;
        if (l != null) for (File c : l) n += count(c);
        return n;
    }

    @Test
    public void saveOnce() {
        choose(1, 0);
        menu(main.mMainMenuContainer, 3);
        File pics = new File(Environment.getExternalStorageDirectory(), "Pictures");
        int before = count(pics);
        menu(main.mFinalizeMenuContainer, 1);
        assertEquals(before + 1, count(pics));
        // Saving a second time must write nothing and show a toast instead.
        menu(main.mFinalizeMenuContainer, 1);
        assertEquals(before + 1, count(pics));
        assertEquals(main.getString(R.string.toast_already_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveUnderAnAtFolderWithNoSlash() {
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Both BitmapUtils classes are expected to drop the leading "@" and save under
        // Pictures/Albums, each with its own file name prefix.
        com.ralreria.libs.utils.BitmapUtils.saveToPictures(main, bmp, "@Albums");
        com.ralreria.utils.BitmapUtils.saveToPictures(main, bmp, "@Albums");
        AppRunner.settle();
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Albums");
        assertTrue(new File(dir, "photo1.jpg").exists());
        assertTrue(new File(dir, "MakeupPhoto1.jpg").exists());
    }

    @Test
    public void shareEmail() {
        // A mail app registered for ACTION_SEND with type plain/text gives the share path an email
        // handler to start.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "mail";
        ri.activityInfo.name = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), ri);
        choose(1, 0);
        menu(main.mMainMenuContainer, 3);
        menu(main.mFinalizeMenuContainer, 2);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(1);
        AppRunner.settle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrayList<Uri> files = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(files.get(0).getPath()).length() > 0);
    }

    @Test
    public void backDuringTheSlideLeavesOnlyTheMainRow() {
        // Clicks without settling, so back arrives while the secondary row is still sliding in.
        // Afterwards only the main row may be visible.
        product(1).getChildAt(0).performClick();
        main.onBackPressed();
        AppRunner.settle();
        assertEquals(View.VISIBLE, main.mEyeScrollView.findViewById(R.id.hsv_main).getVisibility());
        assertNotEquals(View.VISIBLE, main.mEyeScrollView.findViewById(R.id.container_secondary).getVisibility());
    }

    @Test
    public void backShowsExit() {
        // With nothing else open, back is expected to show a dialog rather than leave at once.
        main.onBackPressed();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
