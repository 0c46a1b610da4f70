/*
 * Adapts a list of NavigationItems to a RecyclerView, with one inflated drawer_row per item
 * showing the item's text. Each bound row gets a click listener that reports the row's position to
 * the callbacks set through the setter, so the callbacks can be set or swapped after the adapter
 * is attached.
 */
package com.ralreria.colourvue.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.util.NavigationDrawerCallbacks;
import com.ralreria.colourvue.util.NavigationItem;

import java.util.List;

/**
 * One row per NavigationItem, showing its text. A tapped row reports its position to the
 * callbacks; with no callbacks set, taps do nothing.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    /**
     * Held by reference, so the row count follows later changes to the list.
     */
    private List<NavigationItem> mData;
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;

    public NavigationDrawerAdapter(List<NavigationItem> data) {
        mData = data;
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.textView.setText(mData.get(position).getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationDrawerCallbacks != null) {
                    // Asks the holder for its position when the tap happens rather than using the
                    // bound position, because rows can move after binding.
                    mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The row layout's root must itself be a TextView, or this cast fails.
            textView = (TextView) itemView;
        }
    }
}
