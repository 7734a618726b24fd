/*
 * Stand-in for Google Play services analytics (see README).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** The shared instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
