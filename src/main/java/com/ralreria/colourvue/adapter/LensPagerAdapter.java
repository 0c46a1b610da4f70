/*
 * Pager adapter with two lens-size tabs: position 0 builds FourteenMm and position 1 builds
 * SeventeenMm. Any other position returns null, so the tab count given to the constructor should
 * not exceed two.
 */
package com.ralreria.colourvue.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralreria.colourvue.fragment.FourteenMm;
import com.ralreria.colourvue.fragment.SeventeenMm;

public class LensPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public LensPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new FourteenMm();
                break;
            case 1:
                SeventeenMm tab2 = new SeventeenMm();
                fragment = tab2;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
