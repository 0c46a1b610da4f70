/*
 * Checks that tapping the drawer's About row reports position 9 to the hosting activity through
 * NavigationDrawerCallbacks.
 */
package com.ralreria.colourvue.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.util.NavigationDrawerCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    /**
     * Host activity the fragment reports to; it only records the last position.
     */
    public static class Host extends FragmentActivity implements NavigationDrawerCallbacks {
        /**
         * −1 means no row has been reported yet.
         */
        int selected = -1;

        @Override
        public void onNavigationDrawerItemSelected(int position) {
            selected = position;
        }
    }

    @Test
    public void tappedRowReportsItsPositionToTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new NavigationDrawerFragment()).commitNow();

        // The About row is clicked directly, without opening the drawer.
        host.findViewById(R.id.list_about).performClick();

        assertEquals(9, host.selected);
    }
}
