package com.telsanex.android.core;

import android.app.Application;

import com.telsanex.android.utils.StatUtils;
import com.telsanex.foodreporter.datas.DataService;

/**
 * Sets up the data service and the stats at start, and frees caches when memory runs low.
 */
public class CustomApplication extends Application {

    /** Set when the app comes back to the foreground; BaseActivity then loads an interstitial. */
    public static boolean wasInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        DataService.init(this);
        StatUtils.init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DataService.get().onLowMemory();
    }
}
