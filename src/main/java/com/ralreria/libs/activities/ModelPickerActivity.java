/*
 * Full-screen picker showing public and private model grids whose adapters come from Config.run
 * with the action codes below. Tapping an item outside delete mode returns a URI with scheme
 * public_model or private_model plus the position, then finishes. Delete mode is toggled through
 * deleteBtn (the done button and Back route to the same click), which swaps the visible buttons
 * and wiggles the private tiles. A confirmed delete stores selectedItem, calls Config.run with
 * DELETE_PRIVATE_MODEL and rebuilds the private grid.
 */
package com.ralreria.libs.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.ralreria.colourvue.R;
import com.ralreria.libs.adapter.AssetImageAdapter;
import com.ralreria.libs.drawable.RoundRectButtonDrawable;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.Flurry;

public class ModelPickerActivity extends Flurry.Activity {

	/**
	 * Action codes for Config.run; for codes 1 and 2 the callback must return an
	 * AssetImageAdapter, because the result is cast to that type.
	 */
	public static final int GET_PUBLIC_MODELS = 1;
	public static final int GET_PRIVATE_MODELS = 2;
	public static final int DELETE_PRIVATE_MODEL = 3;
	protected final static String TAG = "ModelPickerActivity";
	ImageAdapter privateAdapter;
	boolean mDelete = false;
	Button deleteBtn;
	Button deleteDoneBtn;

	public @Override void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_model_picker);

		Button cancelBtn = (Button)findViewById(R.id.cancelbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
		cancelBtn.setBackgroundDrawable(new RoundRectButtonDrawable());

		deleteDoneBtn = (Button)findViewById(R.id.deletedonebtn);
		deleteBtn = (Button)findViewById(R.id.deletebtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Button db = (Button)v;
				if (mDelete)
					mDelete = false;
				else
					mDelete = true;
				updateDeleteBtns();
				updateWiggles();
			}
		});


		deleteDoneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The done button only delegates to deleteBtn, so the toggle logic lives in one
				// listener.
				deleteBtn.performClick();
			}
		});

		deleteBtn.setBackgroundDrawable(new RoundRectButtonDrawable());
		deleteDoneBtn.setBackgroundDrawable(new RoundRectButtonDrawable());

		// Starts outside delete mode, so this shows deleteBtn and hides the done button.
		updateDeleteBtns();

		setupPublicGridView();
		setupPrivateGridView();
	}

	public void updateDeleteBtns()
	{
		if (mDelete) {
			deleteDoneBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
		}
		else {
			deleteDoneBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
		}
	}



	public void updateWiggles(View v)
	{
		if (mDelete == true)
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mf_widget_wiggle));
		else
			v.clearAnimation();
	}
	public void updateWiggles()
	{
		// Only the attached children are reached here; rows scrolled in later get their wiggle
		// state from ImageAdapter.getView. Each child is an ImageAdapter frame whose first child
		// is the real item view.
		GridView gridView = (GridView) findViewById(R.id.privateGridView);
		for (int i = 0; i < gridView.getChildCount(); i++) {
			FrameLayout fv = (FrameLayout)gridView.getChildAt(i);
			privateAdapter.updateWiggle(fv.getChildAt(0));
		}
	}


	/**
	 * The delete callback gets this activity as its parameter and reads selectedItem to know which
	 * private model to remove.
	 */
	public int selectedItem = -1;
	/**
	 * getView wiggles only positions at or above this value while deleting; at 0 every item
	 * wiggles.
	 */
	public int wiggleStart = 0;
	public void deleteItem(int which)
	{
		selectedItem = which;
		Config.run(this, DELETE_PRIVATE_MODEL);
		refreshPrivateGridView();
	}

	public void refreshPrivateGridView() {
		GridView gridView = (GridView) findViewById(R.id.privateGridView);

		AssetImageAdapter assetAd = (AssetImageAdapter)Config.run(this, GET_PRIVATE_MODELS);
		// With no private models the grid and its header are hidden, delete mode is left through
		// performClick (which flips mDelete back to false), and the delete button is hidden.
		if (assetAd == null || assetAd.getCount() == 0)
		{
			gridView.setAdapter(null);
			gridView.setVisibility(View.GONE);
			findViewById(R.id.privateText).setVisibility(View.GONE);
			if (mDelete)
				deleteBtn.performClick();
			deleteBtn.setVisibility(View.GONE);
		}
		else
		{
			privateAdapter = new ImageAdapter(this, assetAd);

			gridView.setAdapter(privateAdapter);
			deleteBtn.setVisibility(View.VISIBLE);
		}
	}

	void setupPrivateGridView()
	{	
		GridView gridView = (GridView) findViewById(R.id.privateGridView);
		// Column width is two times DeviceInfo.ppc(), cast down to an int.
		gridView.setColumnWidth((int)(2 * DeviceInfo.ppc()));

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				selected(false, position);
			}
		});

		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {				
				askDelete(position);
				return true;
			}
		});

		refreshPrivateGridView();
	}

	void askDelete(final int position)
	{
		DialogUtils.showAlert(this, 
				"Delete private model?", 
				"Delete", "No", 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) 
			{
				Log.d(TAG, "which = " + which);
				deleteItem(position);
			}
		});
	}

	public void setupPublicGridView() 
	{		
		GridView gridView = (GridView) findViewById(R.id.publicGridView);
		gridView.setColumnWidth((int)(2 * DeviceInfo.ppc()));

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				selected(true, position);
			}
		});
		// The public grid is filled once here and never refreshed; an empty adapter hides the grid
		// and its header.
		AssetImageAdapter assetAdapter = (AssetImageAdapter)Config.run(this, GET_PUBLIC_MODELS);
		gridView.setAdapter(new ImageAdapter(this, assetAdapter));
		if (assetAdapter.getCount() == 0)
		{
			gridView.setVisibility(View.GONE);
			findViewById(R.id.publicText).setVisibility(View.GONE);
		}
	}

	public void selected(boolean publicSelection, int position)
	{
		if (mDelete == false)
		{	
			Intent data = new Intent();
			if (publicSelection == true)
				data.setData(Uri.parse("public_model://" + position));
			else
				data.setData(Uri.parse("private_model://" + position));
			ModelPickerActivity.this.setResult(RESULT_OK, data);
			finish();
		}
		else
		{
			if (publicSelection == false)
				askDelete(position);
		}
	}


	public void onBackPressed()
	{
		// While deleting, Back only leaves delete mode instead of closing the picker.
		if (mDelete)
			deleteBtn.performClick();
		else
			super.onBackPressed();
	}


	/**
	 * Wraps another adapter and places each of its item views, centered, inside a FrameLayout, so
	 * the wiggle animation runs on the inner view. Count, items and ids are passed straight
	 * through.
	 */
	private class ImageAdapter extends BaseAdapter {
		private final static String TAG = "AssetImageAdapter";
		BaseAdapter adapter;
		Context context;   

		public ImageAdapter(Context ctx, BaseAdapter baseAdapter) {
			adapter = baseAdapter;
			context = ctx;
		}

		public int getCount() {
			return adapter.getCount();
		}

		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {						
			View  aconvert = null;
			FrameLayout frame;
			// A recycled frame hands its first child back to the inner adapter for reuse; a new
			// frame has none, so the inner view is added only in that case.
			if (convertView != null)
			{
				frame = (FrameLayout)convertView;
				aconvert = frame.getChildAt(0);
			}
			else
				frame = new FrameLayout(context);

			final View v = adapter.getView(position, aconvert, frame);

			LayoutParams oparams = v.getLayoutParams();
			// Copies the inner view's width and height into FrameLayout params with centered
			// gravity, so the inner adapter's views must already carry layout params.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(oparams.width, oparams.height);
			params.gravity = Gravity.CENTER;
			v.setLayoutParams(params);
			if (aconvert == null)
				frame.addView(v);

			if (mDelete && wiggleStart <= position)
				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.mf_widget_wiggle));
			else
				v.clearAnimation();

			return frame;
		}

		public void updateWiggle(View v)
		{
			if (mDelete == true)
				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.mf_widget_wiggle));
			else
				v.clearAnimation();
		}

	}
}
