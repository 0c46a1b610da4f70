/*
 * Fills a grid or list with square thumbnails of APK asset images, one per path in the array given
 * to the constructor. getView reuses or builds an ImageView of imageSize by imageSize pixels. It
 * gives that view a ReloadableBitmapDrawable over a reopenable stream of the asset, capped at the
 * cell's pixel count.
 */
package com.ralreria.libs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.utils.ReopenableStream;
import com.ralreria.utils.DeviceInfo;

public class AssetImageAdapter extends BaseAdapter {
	private Context context;
	String[] assetFiles;
			
	private static final String TAG = AssetImageAdapter.class.getSimpleName();
	public int imageSize = (int)(DeviceInfo.ppc()*2);
	public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	
	/**
	 * Two passes, counting then copying, keep the order: {"a", null, "b"} becomes {"a", "b"}. The
	 * constructor rejects nulls, so callers can clean arrays here first.
	 */
	public static String [] removeNulls( String [] s ){
		int count =0;
		for( String ss : s ) if( ss != null ) count++;
		
		String [] ret = new String[ count ];
		count = 0;
		for( int i=0; i<s.length; i++ )
			if( s[i] != null )
				ret[ count++ ] = s[i];
		
		return ret;
	}
	
	public AssetImageAdapter( Context context, String[] af ) {		
		this.context = context;
		
		if( af == null )
			throw new NullPointerException("assetFiles suplied is null" );
		
		assetFiles = af;
		
		for( String s : assetFiles )
			if( s == null )
				throw new NullPointerException("element in assetFiles is null" );
				
	}
	
	@Override
	public int getCount() {
		return assetFiles == null ? 0 :assetFiles.length;
	}
	
	@Override
	public Object getItem(int position) {
		// The position itself is the item, not the asset path.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		final int sz = imageSize;
		ImageView imageView = null;
		
        // Recycled views keep the size, scale type and padding they got when built, so later
        // changes to imageSize or scaleType reach only new views.
        if (convertView == null) {
        	 imageView = new ImageView(parent.getContext());
			AbsListView.LayoutParams gvlp =  new AbsListView.LayoutParams( sz, sz );
			imageView.setLayoutParams(gvlp);
			
			imageView.setScaleType(scaleType);
			imageView.setPadding(5, 5, 5, 5);
        } else {
        	imageView =  (ImageView) convertView;
        }

		ReloadableBitmapDrawable bd0;
		bd0 = new ReloadableBitmapDrawable( ReopenableStream.createReopenable( assetFiles[ position ], context.getAssets() ) );
		// Limits decoding to one cell's worth of pixels, e.g. a 200-pixel cell allows 40000.
		bd0.maxPixelCount = sz * sz;
		imageView .setImageDrawable( bd0 );
		
		return imageView;
	}
}
