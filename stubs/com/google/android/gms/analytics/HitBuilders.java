/*
 * Stand-in for Google Play services analytics (see README).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        /** Builds the hit. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        /** Sets one parameter. */
        public EventBuilder set(String key, String value) {
            hit.put(key, value);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> build() {
            Map<String, String> built = new HashMap<>(hit);
            built.put("&t", "event");
            return built;
        }
    }
}
