/*
 * RecyclerView adapter that shows one image per LensModel. Each item is a horizontal_item_view row
 * whose image comes from the model's drawable resource id. The adapter keeps the caller's list,
 * and its size is read for every count and bind.
 */
package com.ralreria.colourvue.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.util.LensModel;

import java.util.List;

public class LensAdapter extends RecyclerView.Adapter<LensAdapter.MyViewHolder> {

    private List<LensModel> lensModelList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_child;

        public MyViewHolder(View view) {
            super(view);
            img_child = (ImageView) view.findViewById(R.id.img_child);
        }
    }


    public LensAdapter(List<LensModel> lensModelList) {
        this.lensModelList = lensModelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_item_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Log.e("Lens", "LensSize--->>>" + lensModelList.size());
        // getImageID must return a drawable resource id, since it is passed to setImageResource.
        holder.img_child.setImageResource(lensModelList.get(position).getImageID());
    }

    @Override
    public int getItemCount() {
        return lensModelList.size();
    }
}
