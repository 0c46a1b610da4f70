package com.ralreria.colourvue.intro;

import android.os.Bundle;
import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.ralreria.colourvue.adapter.MyPagerAdapter;

/**
 * The onboarding: five pages, whose Skip and Got it open the main screen.
 */
public class AppIntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new MyPagerAdapter(this, 5));
        setContentView(pager);
    }
}
