package com.ralreria.colourvue.fragment;

/**
 * The blue lenses, tab 3 of ColorLensPagerAdapter.
 */
public class BlueLensFrag extends LensGridFrag {

    public BlueLensFrag() {
        super("bluelens");
    }
}
