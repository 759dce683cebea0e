/*
 * Resolves the app's own label for display: getDefaultId reads the label's string resource id from
 * the application info, and getDisplayName turns any such string id into text through the given
 * context.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;

/**
 * Names the app in texts such as the share text: by default with the app's label.
 */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /** @return the string resource of the app's label */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context context, int id) {
        return context.getString(id);
    }
}
