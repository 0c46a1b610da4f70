/*
 * RecyclerView adapter whose data source is chosen by a selection string. "CrazyLens" shows
 * crazyLens images with the label hidden. "ColorLens" shows coloredLens images with their names.
 * Matching ignores case. Tapping an image forwards the selection string and the item's position to
 * the RecyclerClickInterface set through setClickListner.
 */
package com.ralreria.colourvue.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.util.Constants;
import com.ralreria.colourvue.util.RecyclerClickInterface;

public class LensCategoryAdapter extends RecyclerView.Adapter<LensCategoryAdapter.MyViewHolder> {

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView textColor;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.grid_image);
            textColor = (TextView) view.findViewById(R.id.text_color);
        }
    }

    Context cont;
    String selValue;
    RecyclerClickInterface recyclerClickInteface;

    /**
     * This must be called before any image is tapped, because the tap handler calls the interface
     * without checking it.
     */
    public void setClickListner(RecyclerClickInterface recyclerClickInteface) {
        this.recyclerClickInteface = recyclerClickInteface;
    }

    public LensCategoryAdapter(Context con, String Selectedvalue) {
        this.cont = con;
        this.selValue = Selectedvalue;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lenselectedadapter, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        if (selValue.equalsIgnoreCase("CrazyLens")) {
            Glide.with(cont)
                    .load(Constants.crazyLens[position])
                    .into(holder.image);

            // Visibility is set in both branches because recycled holders keep whatever state the
            // previous item left.
            holder.textColor.setVisibility(View.GONE);
        } else if (selValue.equalsIgnoreCase("ColorLens")) {
            Glide.with(cont)
                    .load(Constants.coloredLens[position])
                    .into(holder.image);
            holder.textColor.setText(Constants.coloredLensName[position]);
            holder.textColor.setVisibility(View.VISIBLE);

        }

        // A new listener is attached on every bind and captures this bind's position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerClickInteface.OnClickPos(selValue, position);

            }
        });
    }

    @Override
    public int getItemCount() {
        // Any other selection value gives zero items.
        int count = 0;
        if (selValue.equalsIgnoreCase("CrazyLens")) {
            count = Constants.crazyLens.length;
        } else if (selValue.equalsIgnoreCase("ColorLens")) {
            count = Constants.coloredLens.length;
        }

        return count;


    }
}
