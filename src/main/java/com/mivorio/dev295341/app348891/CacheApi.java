package com.mivorio.dev295341.app348891;

/**
 * The cache's public API, implemented by AudioCacheService.
 */
public interface CacheApi {

    /** Told of every status change of a cached resource. */
    interface StatusListener {
        void onResult(String key, CacheItem.ItemKind newStatus);
    }
}
