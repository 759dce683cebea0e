// Stand-in for the Google Analytics v3 SDK's tracker (not served by any registry): the members
// AnalyticsTracker calls, sending nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class ak {

    /** Sets a field sent with every later hit: dropped, as there is no analytics service. */
    public void a(String key, String value) {
    }

    /** Sends one hit: dropped, as there is no analytics service. */
    public void a(Map<String, String> hit) {
    }
}
