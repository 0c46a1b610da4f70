/*
 * Supplies one lens-colour fragment per tab for a fragment state pager. The tab count is fixed by
 * the constructor, and getItem builds a new fragment for each position requested.
 */
package com.ralreria.colourvue.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralreria.colourvue.fragment.BlueLensFrag;
import com.ralreria.colourvue.fragment.BrownLensFrag;
import com.ralreria.colourvue.fragment.GreenLensFrag;
import com.ralreria.colourvue.fragment.GreyLensFrag;
import com.ralreria.colourvue.fragment.VioletLensFrag;

public class ColorLensPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public ColorLensPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Positions 0 to 4 map to brown, grey, green, blue and violet. Any other position returns
        // null, so the count passed to the constructor should be at most five.
        switch (position) {
            case 0:
                fragment = new BrownLensFrag();
                break;
            case 1:
                GreyLensFrag tab2 = new GreyLensFrag();
                fragment = tab2;
                break;
            case 2:
                GreenLensFrag tab3 = new GreenLensFrag();
                fragment = tab3;
                break;
            case 3:
                BlueLensFrag tab4 = new BlueLensFrag();
                fragment = tab4;
                break;
            case 4:
                VioletLensFrag tab5 = new VioletLensFrag();
                fragment = tab5;
                break;


        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
