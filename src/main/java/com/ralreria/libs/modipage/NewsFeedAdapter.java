/*
 * Binds a list of NewsItem entries to rows through a BaseAdapter, each row showing a date and a
 * title. Styling values (typefaces, text sizes, padding, highlight color) are kept in fields and
 * applied only when getView first inflates a row, so setters affect rows created afterwards, not
 * rows that already exist. Rows whose item passes isSet open the item's URL with a view intent
 * when clicked; other rows show only the title and are not clickable. The context is held weakly
 * and read back through getContext at click time.
 */
package com.ralreria.libs.modipage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.libs.drawable.ButtonDrawable;
import com.ralreria.utils.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NewsFeedAdapter extends BaseAdapter
{
    /**
     * Caches a row's two text views; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder
    {
        TextView date;
        TextView title;
    }

    ArrayList<NewsItem> mListData;
    /**
     * Held weakly so the adapter does not keep the context alive; getContext returns null once it
     * is collected or if the reference itself is absent.
     */
    WeakReference<Context> mContextRef;
    Typeface mDefaultTypeface;
    Typeface mLightTypeface;
    /**
     * Text sizes are in pixels, because getView applies them with COMPLEX_UNIT_PX.
     */
    float mDateTextSize;
    float mTitleTextSize;
    int mDefaultPadding;
    int mHighlightColor;

    public NewsFeedAdapter(Context context, ArrayList<NewsItem> listData)
    {
        mListData = listData;
        mContextRef = new WeakReference<Context>(context);
        mDefaultTypeface = Typeface.DEFAULT;
        mLightTypeface = Typeface.DEFAULT;
        // Defaults are converted from dp once here: 20 dp for the date, 10 dp for the title and 10
        // dp for padding.
        mDateTextSize = DeviceInfo.dpToPixels(20);
        mTitleTextSize = DeviceInfo.dpToPixels(10);
        mDefaultPadding = DeviceInfo.dpToPixels(10);
        mHighlightColor = Color.LTGRAY;
    }

    public Context getContext()
    {
        return (mContextRef == null ? null : mContextRef.get());
    }

    public void setDefaultTypeface(Typeface tf)
    {
        mDefaultTypeface = tf;
    }

    public void setLightTypeface(Typeface tf)
    {
        mLightTypeface = tf;
    }

    /**
     * Both values are taken as pixels, not dp; convert with DeviceInfo.dpToPixels first if working
     * in dp.
     */
    public void setTextSizes(float date, float title)
    {
        mDateTextSize = date;
        mTitleTextSize = title;
    }

    public void setHighlightColor(int color)
    {
        mHighlightColor = color;
    }

    public void setDefaultPadding(int padding)
    {
        mDefaultPadding = padding;
    }

    /**
     * Replaces the whole list and tells attached views to redraw; only other setData calls are
     * excluded by the lock, since the read methods are not synchronized.
     */
    public synchronized void setData(ArrayList<NewsItem> data)
    {
        mListData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mListData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mListData.get(position);
    }

    /**
     * The position doubles as the id, so an id can point at a different item after setData.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Only a freshly inflated row gets styled; a recycled convertView keeps the styling it was
        // given when it was created.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.modipage_news_item, parent, false);
            // Vertical padding is three times the default, e.g. 30 px top and bottom when the
            // default is 10 px.
            convertView.setPadding(0, mDefaultPadding * 3, 0, mDefaultPadding * 3);

            ButtonDrawable bg = new ButtonDrawable();
            bg.toColor = mHighlightColor;
            convertView.setBackgroundDrawable(bg);

            holder = new ViewHolder();

            holder.date = (TextView)convertView.findViewById(R.id.item_date);
            holder.date.setTypeface(mLightTypeface);
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDateTextSize);
            holder.date.setPadding(mDefaultPadding,mDefaultPadding, mDefaultPadding, mDefaultPadding);

            holder.title = (TextView)convertView.findViewById(R.id.item_title);
            holder.title.setTypeface(mDefaultTypeface);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
            holder.title.setPadding(mDefaultPadding,mDefaultPadding, mDefaultPadding, mDefaultPadding);

            // Stores the holder so the else branch below can recover it from a recycled row.
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        final NewsItem item = mListData.get(position);
        // Valid items get a date, a title and a click handler; the URL is copied into a final
        // local so the listener keeps this item's URL even after the row is reused.
        if (item.isSet())
        {
            holder.date.setText(item.getDate());
            holder.title.setText(item.getTitle());

            final String newsUrl = item.getURL();
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent webLaunch = new Intent(Intent.ACTION_VIEW);
                    webLaunch.setData(Uri.parse(newsUrl));
                    // The context is resolved from the weak reference at click time, not when the
                    // row is bound.
                    getContext().startActivity(webLaunch);
                }
            });
        }
        else
        {
            Log.d("", "INVLIADE " + item.getTitle());
            // Text and listener are cleared explicitly because a recycled row may still carry the
            // values and click handler of a valid item.
            holder.date.setText(null);
            holder.title.setText(item.getTitle());
            convertView.setClickable(false);
            convertView.setOnClickListener(null);
        }

        return convertView;
    }
}
