/*
 * Shows a splash screen with the app's version name, then opens MainActivity after SPLASH_DURATION
 * milliseconds. onResume schedules the launch on a Handler and onPause cancels it, so the timer
 * runs only while the screen is in the foreground. The launch passes on any extras the splash was
 * started with.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.telsanex.android.core.CustomApplication;
import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds between onResume and the jump to MainActivity.
     */
    private static final int SPLASH_DURATION = 2000;

    private final Handler handler = new Handler();
    /**
     * Copies the splash's launch extras onto the MainActivity intent, cross-fades, and finishes so
     * Back from the main screen does not return here.
     */
    private final Runnable pendingLauncherRunnable = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            Bundle extras = getIntent().getExtras();
            if(extras !=null) {  i.putExtras(extras); }
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    };

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_splash);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 48 dp is turned into pixels for this device and applied as bottom padding, so the
        // version text sits above the navigation bar.
        if (UiUtils.hasNavigationBar(this)) {
            int bottomMargin = (int) UiUtils.getPixels(48, this);
            View view = findViewById(R.id.splash_version);
            view.setPadding(0, 0, 0, bottomMargin);
        }

        TextView version = (TextView) findViewById(R.id.splash_version);
        try {
            // If the package lookup throws, the exception is only printed and the text keeps its
            // layout value.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("v"+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Sets the shared static flag on CustomApplication while the splash is being created.
        CustomApplication.wasInBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume; the matching removal is in onPause.
        handler.postDelayed(pendingLauncherRunnable, SPLASH_DURATION);
    }

    @Override
    protected boolean shouldLoadInterstitial() {
        return false;
    }

    @Override
    protected void onPause() {
        // onResume posts this runnable again, so a return to the splash waits its full time anew.
        handler.removeCallbacks(pendingLauncherRunnable);
        super.onPause();
    }

    @Override
    public int getLayoutId() {
        return R.layout.splash;
    }

}
