/*
 * Supplies onboarding pages to a ViewPager: each page is inflated from one layout, gets an image
 * chosen by its 1-based page number, and wires its skip and got-it texts to open MainActivity and
 * finish the host. The fields hold only the views of the most recently inflated page.
 */
package com.ralreria.colourvue.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.free.MainActivity;

public class MyPagerAdapter extends PagerAdapter {

	int size;
	View      layout;
	ImageView pageImage;
	TextView pagenumber1, pagenumber2, pagenumber3, pagenumber4,
			pagenumber5,text_Skip,text_gotit;
    Button click;

	/**
	 * Must be an Activity, since both click handlers cast it to finish the onboarding screen after
	 * starting MainActivity.
	 */
	Context act = null;

	public MyPagerAdapter(Context con, int noofsize) {
		size = noofsize;
		act = con;
	}

	public int getCount() {
		return size;
	}

	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater =
				(LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.pages, null);
		pagenumber1 = (TextView) layout.findViewById(R.id.pagenumber1);
		text_Skip = (TextView) layout.findViewById(R.id.text_skip);
		text_gotit = (TextView) layout.findViewById(R.id.text_gotit);
		pageImage = (ImageView) layout.findViewById(R.id.imageView1);

		// Converts the 0-based position, e.g. position 4 becomes page 5, which picks onboardfive
		// and shows the got-it text.
		int pagenumberTxt = position+1;
		text_Skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act,MainActivity.class);
				act.startActivity(intent);
				((Activity) act).finish();


			}
		});
		text_gotit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act,MainActivity.class);
				act.startActivity(intent);
				((Activity) act).finish();


			}
		});

		try{
		
		if(pagenumberTxt==1){

			pageImage.setBackgroundResource(R.drawable.onboardone);
		}
		else if(pagenumberTxt==2){

			pageImage.setBackgroundResource(R.drawable.onboardtwo);

		}
		else if(pagenumberTxt==3){

			pageImage.setBackgroundResource(R.drawable.onboardthree);

		}
		else if(pagenumberTxt==4){


			pageImage.setBackgroundResource(R.drawable.onboardfour);

		}
		else if(pagenumberTxt==5){

			// Only page five changes this, and every page is freshly inflated, so other pages keep
			// the visibility the layout declares.
			text_gotit.setVisibility(View.VISIBLE);

			pageImage.setBackgroundResource(R.drawable.onboardfive);

		}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		((ViewPager) container).addView(layout, 0);

		return layout;
	}

	/**
	 * Removes the view that instantiateItem returned, which isViewFromObject matches by reference.
	 */
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager saves no adapter state.
		return null;
	}

}
