/*
 * Stand-in for the ad SDK (ads are not served; see README): an interstitial whose load always reports that no ad came.
 */
package com.smartadserver.android.library;

import android.content.Context;

public class a_2 {

    public a_2(Context context) {
    }

    /** Loads an interstitial; the listener is told that none is served. */
    public void a(int siteId, String pageId, int formatId, String target, com.smartadserver.android.library.i.a_2.a_3 listener) {
        listener.adLoadingFailed(new Exception("No ad served for site " + siteId + ", page " + pageId + ", format " + formatId));
    }
}
