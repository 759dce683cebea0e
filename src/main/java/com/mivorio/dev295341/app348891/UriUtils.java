/*
 * Small checks on a URI's scheme decide how a link is treated, and decoding plus truncation turn a
 * URI into a label of at most 40 characters.
 */
package com.mivorio.dev295341.app348891;

import android.net.Uri;

/**
 * Classifies URIs for the web page and shortens them for display.
 */
public final class UriUtils {

    /** The scheme of links to the app's own pages, mivorio://PageClass/path. */
    static final String APP_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        // A URI without a scheme gives null here, which equalsIgnoreCase treats as no match.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** URIs served from the device itself: assets, files and content providers. */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme);
    }

    /** A tel: URI written as tel://number becomes tel:number, which dialers read. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String trimForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // For example, a 50-character text keeps 39 characters plus the ellipsis, 40 in all.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
