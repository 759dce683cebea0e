/*
 * Fixed answers to the cache's settings queries: both methods always return true, and nothing can
 * change them.
 */
package com.mivorio.dev295341.app348891;

/**
 * The cache's settings: caching is always on, and queued downloads resume by themselves.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
