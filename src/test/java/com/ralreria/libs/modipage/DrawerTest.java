/*
 * Starts the main activity with the news host preference set, then drives the side drawer, which
 * is the root layout's first child. Tests open and close it with the menu key, the back key and
 * its left handle, including on an extra-dense screen. The rate and contact rows are the last two
 * children of the list container and are checked through the intents they start. The news button
 * is checked against a local server holding two items and against a port with nothing listening.
 * frames() settles the looper and draws the whole window ten times, so the drawer's slide finishes
 * before its state is read.
 */
package com.ralreria.libs.modipage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralreria.colourvue.AppRunner;
import com.ralreria.colourvue.R;
import com.ralreria.stubs.NewsServer;
import com.ralreria.utils.AppKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {
    Context app = RuntimeEnvironment.getApplication();
    Activity activity;

    SmartDrawerLayout start(String newsHost) throws Exception {
        // The news host is written before the activity starts, so the page built during start
        // already uses it; tests that ignore news pass loopback port 9.
        app.getSharedPreferences(ModiPage.PREFS_NAME_MODIPAGE, 0).edit().putString(ModiPage.PREFS_NEWS_HOST, newsHost).commit();
        activity = AppRunner.start(new Intent(app, com.ralreria.colourvue.free.MainActivity.class));
        AppRunner.settle();
        // The drawer is the first child of root_layout.
        return (SmartDrawerLayout) ((ViewGroup) activity.findViewById(R.id.root_layout)).getChildAt(0);
    }

    /** AppKeys keeps its context in a static that outlives the test; the next test's app sets its own. */
    @After public void forgetContext() {
        AppKeys.appContext = null;
    }

    /** Draws a few frames, as the screen would, so the drawer's slide runs to its end. */
    void frames() {
        for (int i = 0; i < 10; i++) {
            AppRunner.settle();
            // 720 by 1280 pixels is the 360 by 640 dp screen at xhdpi, where 1 dp is 2 pixels.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        }
    }

    ViewGroup rows(SmartDrawerLayout d) {
        return d.mModiPage.findViewById(R.id.mp_main_list_container);
    }

    @Test public void menuKeyOpensAndBackCloses() throws Exception {
        SmartDrawerLayout d = start("http://127.0.0.1:9");
        // Both down and up are sent here; the dense-screen test sends only the up and still sees
        // the drawer open, so key up alone is enough.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        frames();
        assertTrue(d.isDrawerOpen());
        AppRunner.screenshot(activity, "drawer-open");
        ViewGroup rate = (ViewGroup) rows(d).getChildAt(rows(d).getChildCount() - 1);
        // The rate row's second child must start at or to the right of the first child's right
        // edge and have a nonzero width, so it sits beside the first child rather than being
        // squeezed to nothing.
        assertTrue(rate.getChildAt(1).getLeft() >= rate.getChildAt(0).getRight() && rate.getChildAt(1).getWidth() > 0);
        activity.onBackPressed();
        frames();
        assertFalse(d.isDrawerOpen());
        View h = d.mLeftHandle;
        // A down at 0 ms and an up at 50 ms at the centre of the left handle must open the closed
        // drawer again.
        int x = h.getLeft() + h.getWidth() / 2, y = h.getTop() + h.getHeight() / 2;
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        frames();
        assertTrue(d.isDrawerOpen());
    }

    /** The handle's size was checked against a squared pixel tolerance, which fails on dense screens and left no drawer. */
    @Test @Config(qualifiers = "w360dp-h640dp-xxxhdpi")
    public void denseScreenHasTheDrawerToo() throws Exception {
        // At xxxhdpi, 1 dp is 4 pixels, twice the xhdpi scale; the drawer must still open on the
        // menu key and close on back.
        SmartDrawerLayout d = start("http://127.0.0.1:9");
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        frames();
        assertTrue(d.isDrawerOpen());
        activity.onBackPressed();
        frames();
        assertFalse(d.isDrawerOpen());
    }

    @Test public void rateOpensStoreAndStopsReminder() throws Exception {
        SmartDrawerLayout d = start("http://127.0.0.1:9");
        // The last row is rate. Clicking it must start a VIEW intent for the store page built from
        // the package name and store false for Rate_Remind_Later; the default of true in
        // getBoolean makes a missing key fail the check.
        rows(d).getChildAt(rows(d).getChildCount() - 1).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), i.getDataString());
        assertFalse(app.getSharedPreferences("apprater", 0).getBoolean("Rate_Remind_Later", true));
    }

    @Test public void contactStartsEmail() throws Exception {
        SmartDrawerLayout d = start("http://127.0.0.1:9");
        // The second-last row is contact. The started intent carries the SENDTO mail intent in
        // EXTRA_INTENT, and the scheme-specific part of that intent's data is the mail address.
        rows(d).getChildAt(rows(d).getChildCount() - 2).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
    }

    @Test public void newsListsServedItems() throws Exception {
        // Two news items are written as JSON to a temporary file, which a local NewsServer serves
        // on a free port.
        File f = File.createTempFile("news", ".json");
        Files.writeString(f.toPath(), "[{\"date\":\"2026-12-01\",\"title\":\"Winter lenses\",\"url\":\"http://127.0.0.1/a\"},"
                + "{\"date\":\"2026-11-01\",\"title\":\"Autumn lenses\",\"url\":\"http://127.0.0.1/b\"}]");
        NewsServer server = new NewsServer(f.toPath());
        int port = server.start(0);
        try {
            SmartDrawerLayout d = start("http://127.0.0.1:" + port);
            ModiPage page = d.mModiPage;
            // The badge drawable on the news button's child 1 shows the item count as text, here
            // 2, before the drawer is opened.
            NewsBubbleDrawable badge = (NewsBubbleDrawable) ((ImageView) page.mNewsButton.getChildAt(1)).getDrawable();
            assertEquals("2", badge.mText);
            d.openDrawer();
            page.mNewsButton.getChildAt(0).performClick();
            AppRunner.settle();
            AppRunner.screenshot(activity, "drawer-news");
            ListView list = page.findViewById(R.id.mp_news_list);
            // Both served items appear as list rows, in the served order, with their titles.
            assertEquals(2, list.getChildCount());
            assertEquals("Winter lenses", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
            assertEquals("Autumn lenses", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            server.stop();
        }
    }

    @Test public void noServerShowsNoNews() throws Exception {
        int port;
        // Binding and then closing a loopback socket gives a port with nothing listening, so the
        // news request fails; the adapter then holds one item titled with the no-news string.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        ModiPage page = start("http://127.0.0.1:" + port).mModiPage;
        assertEquals(1, page.mNewsFeedAdapter.getCount());
        assertEquals(app.getString(R.string.modipage_no_news), ((NewsItem) page.mNewsFeedAdapter.getItem(0)).getTitle());
    }
}
