/*
 * Checks which fill and ring colours the pen drawable paints for each view state. Pressed wins
 * over selected or checked, which win over no state.
 */
package com.ralreria.colourvue.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenSelectedDrawableTest {

    private static final int PRESSED = android.R.attr.state_pressed;
    private static final int SELECTED = android.R.attr.state_selected;
    private static final int CHECKED = android.R.attr.state_checked;

    /**
     * Draws into a fresh 40×40 bitmap each time, so no earlier state's paint is left behind.
     */
    private static int pixel(PenSelectedDrawable d, int x, int y) {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 40, 40);
        d.draw(new Canvas(bmp));
        return bmp.getPixel(x, y);
    }

    @Test
    public void pressedBeatsSelectedOrCheckedBeatsDefault() {
        PenSelectedDrawable d = new PenSelectedDrawable();
        // Colours go default, pressed, selected-or-checked, as the red, green and blue checks
        // below show.
        d.setFillColors(Color.RED, Color.GREEN, Color.BLUE);
        d.setStrokeColors(Color.YELLOW, Color.CYAN, Color.MAGENTA);

        assertEquals(Color.RED, pixel(d, 20, 20));
        assertEquals(Color.YELLOW, pixel(d, 20, 1)); // on the ring, top centre
        assertTrue(d.setState(new int[] {CHECKED}));
        assertEquals(Color.BLUE, pixel(d, 20, 20));
        assertEquals(Color.MAGENTA, pixel(d, 20, 1));
        // SELECTED looks the same as CHECKED, so setState reports no change.
        assertFalse(d.setState(new int[] {SELECTED}));
        assertTrue(d.setState(new int[] {SELECTED, PRESSED}));
        assertEquals(Color.GREEN, pixel(d, 20, 20));
        assertEquals(Color.CYAN, pixel(d, 20, 1));
        // An empty state set returns to the default colours and reports a change.
        assertTrue(d.setState(new int[0]));
        assertEquals(Color.RED, pixel(d, 20, 20));
    }
}
