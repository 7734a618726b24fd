/*
 * Stand-in for Google Play services analytics (see README): keeps and logs the hits it is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private final Map<String, String> values = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets a value sent with every later hit. */
    public void set(String key, String value) {
        values.put(key, value);
    }

    /** Sends a hit. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        hits.add(hit);
        Log.i(TAG, trackingId + " hit " + hit);
    }
}
