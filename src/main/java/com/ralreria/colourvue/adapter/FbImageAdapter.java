/*
 * Backs a list or grid with FbImageModel items, loading each item's source URL into an image with
 * Glide. A row's layout is inflated only when no recycled view is offered, and its ImageView is
 * cached in a ViewHolder kept as the view's tag. The adapter keeps the caller's list, and getCount
 * reads its size on each call, so list changes show after the adapter is notified.
 */
package com.ralreria.colourvue.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.util.FbImageModel;

import java.util.ArrayList;

public class FbImageAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<FbImageModel> imagemodelarr;
    Context context;

    public FbImageAdapter(Context context,ArrayList<FbImageModel> ImageModel) {
        this.imagemodelarr = ImageModel;
        this.context= context;
        System.out.println("Item count init"+imagemodelarr.size());

        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return imagemodelarr.size();
    }

    public Object getItem(int i) {
        return imagemodelarr.get(i);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The returned value is not used.
        getItemViewType(position);



         ViewHolder holder;
        // Recycled views reuse the cached holder and skip the findViewById lookup. Glide then
        // replaces whatever image the reused view showed.
        if (view == null) {
            view = mInflater.inflate(R.layout.fbimages, viewGroup, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) view
                    .findViewById(R.id.imageview_list);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Log.e("NewsList ImageUrl",imagemodelarr.get(position).getSource());

        Glide.with(context).load(imagemodelarr.get(position).getSource())
                .into(holder.imageView);

        return view;
    }

    @Override
    public int getItemViewType(int position) {

        // Every row uses the same layout, so one view type is reported.
        return 0;
    }

    private class ViewHolder {

        ImageView imageView;

    }
}
