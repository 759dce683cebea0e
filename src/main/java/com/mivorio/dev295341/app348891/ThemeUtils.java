/*
 * Resolves a theme attribute to the style it names, then reads that style's text and accent
 * colours into one TypedArray. obtainAttributes must come first, and its array feeds both getters.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours of the toolbar's theme, which the theme names with an attribute.
 */
public final class ThemeUtils {
    /**
     * The order matters: getTextColor reads index 0 and getAltColor reads index 1.
     */
    private static final int[] COLORS = { android.R.attr.textColorPrimary, R.attr.colorAccent };

    private ThemeUtils() {
    }

    /** @return the style an attribute of the current theme names, or 0 */
    public static int getThemeResource(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // With references resolved, resourceId holds the resource the attribute finally points to.
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    /** The text and accent colours of a theme. */
    public static TypedArray obtainAttributes(Context context, int themeResId) {
        // The caller owns the returned TypedArray, and the framework expects it to be recycled
        // once both colours are read.
        return context.obtainStyledAttributes(themeResId, COLORS);
    }

    /** The colour of text drawn on the toolbar. */
    public static int getTextColor(TypedArray colors) {
        return colors.getColor(0, 0);
    }

    /** The accent colour, drawn beside the text; the fallback when the theme has none. */
    public static int getAltColor(TypedArray colors, int fallbackColor) {
        return colors.getColor(1, fallbackColor);
    }
}
