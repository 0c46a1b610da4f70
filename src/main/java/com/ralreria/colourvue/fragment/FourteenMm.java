package com.ralreria.colourvue.fragment;

/**
 * The 14 mm lenses, tab 0 of LensPagerAdapter.
 */
public class FourteenMm extends LensGridFrag {

    public FourteenMm() {
        super("fourteenmm");
    }
}
