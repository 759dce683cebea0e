// Stand-in for the Google Analytics v3 SDK's Tracker (not served by any registry): the members
// AnalyticsTracker calls, sending nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

    /** Sets a field sent with every later hit: dropped, as there is no analytics service. */
    public void set(String key, String value) {
    }

    /** Sends one hit: dropped, as there is no analytics service. */
    public void send(Map<String, String> hit) {
    }
}
