/*
 * Builds BarMenu and BarButton directly with the application context, which is also placed in
 * AppKeys.appContext before each test and cleared after it. The tests check that an orientation is
 * read from attributes and that setting a text colour keeps the unset text size. They also check
 * that removing and replacing items in a vertical menu moves the item views themselves, that a bar
 * with only a text item takes its height from its background, and that clearing a button's image
 * hides the image frame.
 */
package com.ralreria.libs.widget;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralreria.utils.AppKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bar of buttons and its button, as a screen would build them. */
@RunWith(RobolectricTestRunner.class)
public class BarMenuTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before public void context() { AppKeys.appContext = app; }
    @After public void forgetContext() { AppKeys.appContext = null; }

    /**
     * A button's first child is a group holding the image frame at 0 and the label at 1.
     */
    static TextView label(BarButton b) {
        return (TextView) ((ViewGroup) b.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void inflatesWithAnOrientation() {
        BarMenu menu = new BarMenu(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build());
        assertEquals(LinearLayout.VERTICAL, menu.getOrientation());
    }

    @Test
    public void colourLeavesAnUnsetTextSizeAlone() {
        BarMenu menu = new BarMenu(app);
        BarButton b = menu.addItem(0, "Save");
        float size = label(b).getTextSize();
        menu.setTextColor(Color.RED);
        assertEquals(Color.RED, label(b).getCurrentTextColor());
        // A tolerance of 0 means any change to the text size by the colour call fails the test.
        assertEquals(size, label(b).getTextSize(), 0f);
    }

    @Test
    public void columnRemovesAndReplacesTheItemsOwnView() {
        BarMenu menu = new BarMenu(app);
        BarButton a = menu.addItem(0, "A"), b = menu.addItem(0, "B"), c = menu.addItem(0, "C");
        menu.setOrientation(LinearLayout.VERTICAL);
        // removeItem(0) returns A itself and takes it out of the view tree, leaving two children.
        assertSame(a, menu.removeItem(0));
        assertEquals(-1, menu.indexOfChild(a));
        assertEquals(2, menu.getChildCount());
        BarButton d = new BarButton(app);
        // In this vertical menu C was item 1 after A was removed; after setItem(d, 1), C is gone,
        // d is at child index 0 and B at 1, so item index and child index differ here.
        menu.setItem(d, 1);
        assertEquals(-1, menu.indexOfChild(c));
        assertEquals(0, menu.indexOfChild(d));
        assertEquals(1, menu.indexOfChild(b));
    }

    @Test
    public void textOnlyBarTakesItsBackgroundsHeight() {
        BarMenu menu = new BarMenu(app);
        menu.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.setBackground(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
        menu.addItem(0, "Save");
        // The width is exactly 300 and the height is at most 500; the measured height must be the
        // background bitmap's 100 pixels, not the 500 allowed.
        menu.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(100, menu.getMeasuredHeight());
    }

    @Test
    public void buttonClearedOfItsImageHidesTheImage() {
        BarButton b = new BarButton(app);
        b.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
        View frame = ((ViewGroup) b.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // setImageBitmap(null) must hide the frame and make getImageWidth return 0.
        b.setImageBitmap(null);
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(0, b.getImageWidth());
    }
}
