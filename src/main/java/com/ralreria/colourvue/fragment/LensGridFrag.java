package com.ralreria.colourvue.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.adapter.ImageAdapterFourtennmm;

/**
 * A grid of one category's lenses, each cell drawn by ImageAdapterFourtennmm. Subclasses name the
 * category with one of that adapter's keys.
 */
public abstract class LensGridFrag extends Fragment {

    private final String category;

    protected LensGridFrag(String category) {
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lens_grid, container, false);
        GridView grid = (GridView) view.findViewById(R.id.lens_grid);
        grid.setAdapter(new ImageAdapterFourtennmm(getActivity(), category));
        return view;
    }
}
