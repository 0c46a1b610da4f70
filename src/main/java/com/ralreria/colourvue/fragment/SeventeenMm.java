package com.ralreria.colourvue.fragment;

/**
 * The 17 mm lenses, tab 1 of LensPagerAdapter.
 */
public class SeventeenMm extends LensGridFrag {

    public SeventeenMm() {
        super("seventeenmm");
    }
}
