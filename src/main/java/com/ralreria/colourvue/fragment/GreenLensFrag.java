package com.ralreria.colourvue.fragment;

/**
 * The green lenses, tab 2 of ColorLensPagerAdapter.
 */
public class GreenLensFrag extends LensGridFrag {

    public GreenLensFrag() {
        super("greenlens");
    }
}
