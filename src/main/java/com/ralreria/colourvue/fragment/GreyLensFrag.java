package com.ralreria.colourvue.fragment;

/**
 * The grey lenses, tab 1 of ColorLensPagerAdapter.
 */
public class GreyLensFrag extends LensGridFrag {

    public GreyLensFrag() {
        super("greylens");
    }
}
