package com.ralreria.colourvue.fragment;

/**
 * The violet lenses, tab 4 of ColorLensPagerAdapter.
 */
public class VioletLensFrag extends LensGridFrag {

    public VioletLensFrag() {
        super("violetlens");
    }
}
