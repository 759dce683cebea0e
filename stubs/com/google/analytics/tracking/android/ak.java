// Stand-in for the Google Analytics v3 SDK's tracker (not served by any registry): the members
// AnalyticsTracker calls, recording what would be sent and sending nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class ak {
    private final Map<String, String> fields = new HashMap<String, String>();

    /** Sets a field sent with every later hit. */
    public void a(String key, String value) {
        fields.put(key, value);
    }

    /** Sends one hit: dropped, as there is no analytics service. */
    public void a(Map<String, String> hit) {
    }
}
