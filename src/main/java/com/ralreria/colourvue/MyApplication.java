package com.ralreria.colourvue;

import android.app.Application;

import com.ralreria.utils.AppKeys;

/**
 * The application: hands itself to AppKeys before any activity starts, which gives every
 * context-based helper its context.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppKeys.setApplication(this);
    }
}
