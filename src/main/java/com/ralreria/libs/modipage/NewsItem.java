/*
 * Holds one news entry: a date parsed from a YYYY-MM-DD string into year, month and day fields,
 * plus a title and a URL. isSet decides whether the entry is complete enough to show as a link,
 * and getDate formats the stored date back as month/day/year.
 */
package com.ralreria.libs.modipage;

import android.text.TextUtils;
import android.util.Log;

public class NewsItem
{
    static final String TAG = NewsItem.class.getSimpleName();

    int mYear;
    int mMonth;
    int mDay;
    String mTitle;
    String mUrl;

    /**
     * The -1 date fields make isSet return false until a valid date is set.
     */
    public NewsItem()
    {
        mYear = -1;
        mMonth = -1;
        mDay = -1;
        mTitle = null;
        mUrl = null;
    }

    /**
     * Unlike the no-argument constructor, a rejected date here leaves the fields at 0, which isSet
     * still treats as unset because month 0 is out of range.
     */
    public NewsItem(String date, String title, String url)
    {
        setDate(date);
        setTitle(title);
        setURL(url);
    }

    /**
     * Malformed input is logged and ignored, leaving any previous date in place.
     */
    public void setDate(String date)
    {
        if (TextUtils.isEmpty(date))
            android.util.Log.e(TAG, "Date cannot be set based on empty date string");
        else
        {
            String[] tmp = date.split("-");
            if (tmp == null || tmp.length != 3)
                android.util.Log.e(TAG, "Date string must be in SQL format: YYYY-MM-DD");
            else
            {
                // All three parts are parsed before any field is assigned, so one bad part leaves
                // the date unchanged rather than half updated.
                try
                {
                    int year = Integer.parseInt(tmp[0]);
                    int month = Integer.parseInt(tmp[1]);
                    int day = Integer.parseInt(tmp[2]);

                    mYear = year;
                    mMonth = month;
                    mDay = day;
                }
                catch (NumberFormatException e)
                {
                    android.util.Log.e(TAG, "Date string must be in SQL format: YYYY-MM-DD");
                }
            }
        }
    }

    public String getDate()
    {
        // No zero padding is added: parts 12, 03 and 07 come back as 3/7/12.
        return (mMonth + "/" + mDay + "/" + (mYear));
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setURL(String url)
    {
        mUrl = url;
    }

    public String getURL()
    {
        return mUrl;
    }

    /**
     * Every check runs instead of returning early; month must be 1 to 12 and day 1 to 31, with no
     * check of the day against the month.
     */
    public boolean isSet()
    {
        boolean isSet = true;

        if (mYear < 0)
            isSet = false;

        if (mMonth < 1 || mMonth > 12)
            isSet = false;

        if (mDay < 1 || mDay > 31)
            isSet = false;

        if (TextUtils.isEmpty(mTitle))
            isSet = false;

        if (TextUtils.isEmpty(mUrl))
            isSet = false;

        return isSet;
    }

    /**
     * The date fields must match exactly, while title and URL are compared ignoring case.
     */
    public boolean sameAs(NewsItem target)
    {
        boolean same = true;

        if (mYear != target.mYear)
            same = false;

        if (mMonth != target.mMonth)
            same = false;

        if (mDay != target.mDay)
            same = false;

        if (mTitle.equalsIgnoreCase(target.mTitle) == false)
            same = false;

        if (mUrl.equalsIgnoreCase(target.mUrl) == false)
            same = false;

        return same;
    }
}
