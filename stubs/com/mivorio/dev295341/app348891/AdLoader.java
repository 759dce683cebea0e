// Stand-in for the ad service's loader (the ad service is not rebuilt): loads no ad and leaves
// the ad container empty.
package com.mivorio.dev295341.app348891;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.dev295341.app348891.ads.AdConfig;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig kind) {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void reload() {
    }
}
