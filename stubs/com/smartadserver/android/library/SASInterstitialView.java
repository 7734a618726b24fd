/*
 * Stand-in for the ad SDK (ads are not served; see README): an interstitial whose load always reports that no ad came.
 */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView {

    public SASInterstitialView(Context context) {
    }

    /** Loads an interstitial; the listener is told that none is served. */
    public void loadAd(int siteId, String pageId, int formatId, String target, SASAdView.AdResponseHandler listener) {
        listener.adLoadingFailed(new Exception("No ad served for site " + siteId + ", page " + pageId + ", format " + formatId));
    }
}
