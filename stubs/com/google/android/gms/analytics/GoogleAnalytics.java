/*
 * Stand-in for Google Play services analytics (see README), with the member names the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** The shared instance. */
    public static synchronized GoogleAnalytics a(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given tracking id. */
    public Tracker a(String trackingId) {
        return new Tracker(trackingId);
    }
}
