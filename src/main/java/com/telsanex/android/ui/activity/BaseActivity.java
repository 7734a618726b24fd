/*
 * Base screen for the app's activities. It locks portrait orientation, inflates the layout named
 * by getLayoutId, enables the action bar's up button (which finishes the activity), and tags the
 * page for statistics on each resume. A static flag copied from CustomApplication.wasInBackground
 * at creation lets onResume decide whether to request an interstitial ad; loadBanner must be
 * called by whoever wants a banner. The click handlers take the clicked View, matching the
 * signature layouts use for onClick methods. External intents go through startExternalIntent, so a
 * missing app does not crash the screen.
 */
package com.telsanex.android.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telsanex.android.core.CustomApplication;
import com.telsanex.android.ui.ScreenComponent;
import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.AboutActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public abstract class BaseActivity extends Activity implements ScreenComponent
{
    private SASBannerView bannerView;
    private SASInterstitialView interstitialView;
    /**
     * Static, so it is shared by every BaseActivity instance: it is set on each onCreate from the
     * application's background flag and cleared once onResume has requested an interstitial.
     */
    private static boolean outOfBackground;

    /**
     * Method called on create.
     * Setup the action bar + view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Captured before anything else, so the onResume that follows this creation still knows
        // whether the app came from the background.
        outOfBackground = CustomApplication.wasInBackground;
        // Orientation is requested before super.onCreate and setContentView, so the layout is
        // built in portrait from the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        SpannableString s = new SpannableString(getTitleString());
        s.setSpan(new TypefaceSpan(this, "Opificio_rounded.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("");
            // Up navigation is handled in onOptionsItemSelected, where android.R.id.home finishes
            // this activity instead of navigating to a parent.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // True when either the static flag or the application's background flag is set. Only
        // outOfBackground is cleared after the load, so CustomApplication.wasInBackground alone
        // keeps this true on later resumes while it stays set.
        if (shouldLoadInterstitial()) {
            //Loading InterstitialAd
            loadInterstitial();
            outOfBackground = false;
        }

        // Pages with a null or empty name are not tagged.
        if (!TextUtils.isEmpty(getPageName()))
        {
            StatUtils.tagPage(getPageName(), this);
        }
    }

    /**
     * Base Activity need to handle on button in action bar : <br/>
     * Home from an activity should finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return a string to set the page title
     */
    protected String getTitleString()
    {
        return getString(R.string.app_name);
    }

    protected abstract String getPageName();

    /**
     * Method to retrieve view and set text
     *
     * @param id       retrieve view identifier.
     * @param sequence the sequence to be set
     */
    public void setTextViewText(int id, CharSequence sequence)
    {
        TextView title = (TextView) findViewById(id);
        title.setText(sequence);
    }

    /**
     * open the address of the button in a maps app.
     */
    public void goTo(View v)
    {
        Button b = (Button) v;
        // The button's visible text becomes the map search query; for example, a label of Bakery
        // yields geo:0,0?q=Bakery. The 0,0 coordinates let the maps app locate the result from the
        // query alone.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + b.getText().toString());
        startExternalIntent(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
    }

    /**
     * call the specified number
     */
    public void call(View v)
    {
        Button b = (Button) v;
        // The text is trimmed before building the tel: URI. ACTION_DIAL opens the dialer with the
        // number filled in and does not place the call, so no call permission is needed.
        Uri telUri = Uri.parse("tel:" + b.getText().toString().trim());
        startExternalIntent(new Intent(Intent.ACTION_DIAL, telUri));
    }

    public void goProfile(View view) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("launchFromBottom", true);
        // Request code 103 lets onActivityResult tell a profile result apart from the login
        // result, which uses 101.
        startActivityForResult(intent, 103);
    }

    public void goLogin(View view) {
        startActivityForResult(new Intent(this, LoginActivity.class), 101);
    }

    public void goAbout(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Do start external intent if the app can resolve it. return true if intent is started.
     */
    protected boolean startExternalIntent(Intent intent)
    {
        boolean s = false;
        // Check if it is possible to resolve this intent
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
            s = true;
        }
        return s;
    }

    protected void logDebug(String msg){
    }

    public void showCommonError() {
        Toast.makeText(this, getString(R.string.error_common), Toast.LENGTH_SHORT).show();
    }

    public void showShouldBeLoggedError() {
        Toast.makeText(this, getString(R.string.error_not_logged), Toast.LENGTH_SHORT).show();
    }

    public void showCustomError(int error) {
        Toast.makeText(this, getString(error), Toast.LENGTH_SHORT).show();
    }

    public void showCustomError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Subclasses can override this to suppress or force the resume-time interstitial.
     */
    protected boolean shouldLoadInterstitial() {
        return outOfBackground || CustomApplication.wasInBackground;
    }

    public void loadInterstitial() {

        // The ad is skipped when DataService disables ads or StatUtils reports that no display is
        // due; both checks run before any ad view is created.
        if (!DataService.get().showAds()) {
            return;
        }

        if (!StatUtils.needsDisplayAdd()) {
            return;
        }

        // Created lazily once per activity and reused for later loads; the response handler
        // ignores both success and failure.
        if (interstitialView == null) {
            interstitialView = new SASInterstitialView(this);
        }

        interstitialView.loadAd(getResources().getInteger(R.integer.ad_site_id),
                getString(R.string.ad_page_inter_id),
                getResources().getInteger(R.integer.ad_format_inter_id),
                "",
                new SASAdView.AdResponseHandler() {

                    @Override
                    public void adLoadingCompleted(SASAdElement adElement) {
                    }

                    @Override
                    public void adLoadingFailed(Exception arg0) {

                    }
                });
    }

    public void loadBanner() {

        if (!DataService.get().showAds()) {
            return;
        }

        if (bannerView == null) {
            // The banner is looked up in the current layout on first use, so any layout whose
            // activity calls loadBanner must contain R.id.banner; otherwise bannerView is null and
            // the loadAd call throws.
            bannerView = (SASBannerView) findViewById(R.id.banner);
        }
        bannerView.loadAd(getResources().getInteger(R.integer.ad_site_id),
                getString(R.string.ad_page_id),
                getResources().getInteger(R.integer.ad_format_id),
                "",
                new SASAdView.AdResponseHandler() {

                    @Override
                    public void adLoadingCompleted(SASAdElement adElement) {
                        // Visibility changes go through runOnUiThread because views may only be
                        // touched on the UI thread. A loaded ad shows the banner, and a failure
                        // sets it to GONE so it takes no layout space.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bannerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void adLoadingFailed(Exception arg0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bannerView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }
}
