/*
 * Grid adapter whose content depends on a category string fixed at construction. Each accepted
 * category selects a pair of Constants arrays, one of images and one of names. getCount and
 * getView test the categories in the same order and without regard to case. An unrecognised
 * category gives a count of zero, so the grid stays empty.
 */
package com.ralreria.colourvue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.util.Constants;

public class ImageAdapterFourtennmm extends BaseAdapter {
    private Context mContext;
    String category;

    public ImageAdapterFourtennmm(Context c, String category) {
        mContext = c;
        this.category = category;

    }

    public int getCount() {
        int count = 0;
        if (category.equalsIgnoreCase("fourteenmm")) {
            // The count comes from the image array only. getView indexes the matching name array
            // with the same position, so each name array must be at least as long as its image
            // array.
            count = Constants.mThumbIds.length;
        } else if (category.equalsIgnoreCase("seventeenmm")) {
            count = Constants.seventeenmm.length;
        } else if (category.equalsIgnoreCase("bluelens")) {
            count = Constants.coloredLensblue.length;
        } else if (category.equalsIgnoreCase("greenlens")) {
            count = Constants.coloredLensgreen.length;
        } else if (category.equalsIgnoreCase("greylens")) {
            count = Constants.coloredLensgrey.length;
        } else if (category.equalsIgnoreCase("brownlens")) {
            count = Constants.coloredLensbrown.length;
        } else if (category.equalsIgnoreCase("violetlens")) {
            count = Constants.coloredLensviolet.length;
        }

        return count;
    }

    public Object getItem(int position) {
        // getItem always returns null and getItemId always returns 0, so callers cannot identify
        // cells through them.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // fill a grid cell with the image and name of the item for the current category
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with no parent means the layout's root layout_ attributes are not applied.
            convertView = inflater.inflate(R.layout.grid_single_fmm, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.grid_text);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image);
        // For example, "BlueLens" matches "bluelens" and fills cell 2 from coloredLensblue[2] and
        // blueLensName[2].
        if (category.equalsIgnoreCase("fourteenmm")) {
            Glide.with(mContext).load(Constants.mThumbIds[position]).into(imageView);
            textView.setText(Constants.imageTiles[position]);
        } else if (category.equalsIgnoreCase("seventeenmm")) {
            Glide.with(mContext).load(Constants.seventeenmm[position]).into(imageView);
            textView.setText(Constants.seventeenmmName[position]);
        } else if (category.equalsIgnoreCase("bluelens")) {
            textView.setText(Constants.blueLensName[position]);
            Glide.with(mContext).load(Constants.coloredLensblue[position]).into(imageView);
        } else if (category.equalsIgnoreCase("greenlens")) {
            textView.setText(Constants.greenLensName[position]);
            Glide.with(mContext).load(Constants.coloredLensgreen[position]).into(imageView);
        } else if (category.equalsIgnoreCase("greylens")) {
            textView.setText(Constants.greyLensName[position]);
            Glide.with(mContext).load(Constants.coloredLensgrey[position]).into(imageView);
        } else if (category.equalsIgnoreCase("brownlens")) {
            textView.setText(Constants.brownLensName[position]);
            Glide.with(mContext).load(Constants.coloredLensbrown[position]).into(imageView);
        } else if (category.equalsIgnoreCase("violetlens")) {
            textView.setText(Constants.voiletLensName[position]);
            Glide.with(mContext).load(Constants.coloredLensviolet[position]).into(imageView);
        }
        return convertView;
    }


}
