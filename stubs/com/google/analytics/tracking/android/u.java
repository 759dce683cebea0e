// Stand-in for the Google Analytics v3 SDK's default tracker type (not served): AnalyticsTracker
// only declares a field of it.
package com.google.analytics.tracking.android;

public class u {
}
