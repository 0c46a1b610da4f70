/*
 * Checks the lens catalogue. The two pager adapters must map tab positions to the expected colour
 * and size fragments, and a colour fragment's grid must show its category names in order.
 */
package com.ralreria.colourvue.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.adapter.ColorLensPagerAdapter;
import com.ralreria.colourvue.adapter.LensPagerAdapter;
import com.ralreria.colourvue.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LensCatalogueTest {

    @Test
    public void pagerAdaptersGiveEachTabItsFragment() {
        // A plain FragmentActivity supplies the FragmentManager the adapters need; no fragment is
        // attached here.
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager();

        ColorLensPagerAdapter colors = new ColorLensPagerAdapter(fm, 5);
        Class<?>[] colorTabs = {BrownLensFrag.class, GreyLensFrag.class, GreenLensFrag.class,
                BlueLensFrag.class, VioletLensFrag.class};
        // getItem is expected to create a fragment of the matching class for each position.
        for (int i = 0; i < colorTabs.length; i++) {
            assertEquals(colorTabs[i], colors.getItem(i).getClass());
        }

        LensPagerAdapter sizes = new LensPagerAdapter(fm, 2);
        assertEquals(FourteenMm.class, sizes.getItem(0).getClass());
        assertEquals(SeventeenMm.class, sizes.getItem(1).getClass());
    }

    @Test
    public void fragmentGridShowsItsCategoryNames() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, and idling the main looper lets the grid lay
        // out its cells before they are read.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BlueLensFrag()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = (GridView) activity.findViewById(R.id.lens_grid);
        // Reads the text of each grid cell that has been laid out. The expected array means every
        // name must have a cell.
        String[] shown = new String[grid.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.grid_text)).getText().toString();
        }
        assertArrayEquals(Constants.blueLensName, shown);
    }
}
