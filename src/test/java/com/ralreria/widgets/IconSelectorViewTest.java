/*
 * Checks IconSelectorView's grid placement and hit testing. Each test sets icons, lays the view
 * out at an exact 100 px width with unspecified height, then compares icon bounds, view height and
 * the indices passed to onSelect. AppKeys.appContext is set before each test and cleared after it.
 */
package com.ralreria.widgets;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.ralreria.utils.AppKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A grid of icons 100 px wide; icons are square, with the view's 5 px spacing between them. */
@RunWith(RobolectricTestRunner.class)
public class IconSelectorViewTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance per test, so every test starts with a fresh view and an empty
     * selection list.
     */
    IconSelectorView view = new IconSelectorView(app);
    List<Integer> selected = new ArrayList<>();

    @Before public void context() {
        AppKeys.appContext = app;
        // Only selections are recorded; deletions are ignored.
        view.setDelegate(new IconSelectorView.Delegate() {
            public void onDelete(IconSelectorView v, int index) {}
            public void onSelect(IconSelectorView v, int index) { selected.add(index); }
        });
    }
    @After public void forgetContext() { AppKeys.appContext = null; }

    /**
     * setSize gives each GradientDrawable that intrinsic width and height, which the view uses to
     * size its cells.
     */
    static Drawable[] icons(int count, int size) {
        Drawable[] d = new Drawable[count];
        for (int i = 0; i < count; i++) {
            GradientDrawable g = new GradientDrawable();
            g.setSize(size, size);
            d[i] = g;
        }
        return d;
    }

    void layout() {
        // With the height unspecified, the measured height is whatever the rows need, which is 0
        // with no icons.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Returns whether the view consumed the ACTION_DOWN; the matching ACTION_UP at the same point
     * completes the tap.
     */
    boolean tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        boolean down = view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        return down;
    }

    @Test
    public void emptyGridLaysOutAndIgnoresTaps() {
        layout();
        assertEquals(0, view.getMeasuredHeight());
        assertFalse(tap(10, 10));
        assertTrue(selected.isEmpty());
    }

    @Test
    public void tapInALaterColumnPicksTheIconDrawnThere() {
        Drawable[] d = icons(5, 20);
        view.setIcons(d);
        layout();
        // 20 px icons with 5 px gaps start columns at 0, 25, 50 and 75; a fifth column would end
        // at 120, past 100, so index 4 wraps to row two at y 25.
        assertEquals(new Rect(75, 0, 95, 20), d[3].getBounds());
        assertEquals(new Rect(0, 25, 20, 45), d[4].getBounds());
        // (80, 10) falls inside index 3's box, and (10, 42) falls inside index 4's box.
        tap(80, 10);
        tap(10, 42);
        assertEquals(List.of(3, 4), selected);
    }

    @Test
    public void largerIconsSetLaterReflowTheGrid() {
        view.setIcons(icons(5, 20));
        layout();
        Drawable[] d = icons(3, 40);
        view.setIcons(d);
        // 40 px icons fit two per row, at x 0 and 45, so index 2 starts row two at y 45. setIcons
        // places the bounds at once and also requests a new layout.
        assertEquals(new Rect(0, 45, 40, 85), d[2].getBounds());
        assertTrue(view.isLayoutRequested());
        layout();
        // Two 40 px rows plus one 5 px gap make 85.
        assertEquals(85, view.getHeight());
    }
}
