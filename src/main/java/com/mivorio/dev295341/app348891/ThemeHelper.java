/*
 * Looks up the primary colour in the context's current theme, following references through to the
 * final colour value, and returns -1 when the theme defines none.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours from the current theme.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * @return the theme's primary colour, the toolbar's, or -1 when the theme has none
     */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return -1;
    }
}
