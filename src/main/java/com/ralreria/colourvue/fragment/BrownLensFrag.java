package com.ralreria.colourvue.fragment;

/**
 * The brown lenses, tab 0 of ColorLensPagerAdapter.
 */
public class BrownLensFrag extends LensGridFrag {

    public BrownLensFrag() {
        super("brownlens");
    }
}
