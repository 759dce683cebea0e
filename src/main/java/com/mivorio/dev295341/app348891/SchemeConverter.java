/*
 * Static helpers that return a URI with its scheme normalized; toExternalUri first refuses URIs
 * that UriUtils reports as local or as app links.
 */
package com.mivorio.dev295341.app348891;

import android.net.Uri;

/**
 * Rewrites a URI before it goes to another app.
 */
public final class SchemeConverter {

    private SchemeConverter() {
    }

    /**
     * @return the URI with its scheme in lower case, as other apps' intent filters match it
     */
    public static Uri convert(Uri uri, int kind) {
        // normalizeScheme lowercases only the scheme; host and path are left as they are.
        return uri.normalizeScheme();
    }

    /** A link for the browser: app-local pages cannot be shown there. */
    public static Uri toExternalUri(Uri uri) {
        if (UriUtils.isLocalUri(uri) || UriUtils.isAppLink(uri)) {
            // Callers get an exception, not null, for these.
            throw new IllegalArgumentException("Not an external link: " + uri);
        }
        return uri.normalizeScheme();
    }
}
