/*
 * Stand-in for the ad SDK (ads are not served; see README): a banner view whose load always reports that no ad came.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

    private String scrollOffset = "0";

    public SASBannerView(Context context) {
        super(context);
    }

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads an ad for the site, page and format; the listener is told that none is served. */
    public void loadAd(int siteId, String pageId, int formatId, String target, AdResponseHandler listener) {
        listener.adLoadingFailed(new Exception("No ad served for site " + siteId + ", page " + pageId + ", format " + formatId));
    }

    /** Takes the list's scroll offset, which a served ad would read. */
    public void setScrollOffset(String offset) {
        scrollOffset = offset;
    }

    /** Shows the view. */
    public void display() {
        setVisibility(VISIBLE);
    }
}
