/*
 * Declares the callback through which the download cache reports a resource's new state, keyed by
 * the resource's key.
 */
package com.mivorio.dev295341.app348891;

/**
 * The download cache's interface, which AudioCacheService implements: the type of its status
 * listener.
 */
public interface CacheApi {

    /** Told of every status change of a cached resource. */
    interface StatusListener {
        void onResult(String key, CacheItem.ItemKind newStatus);
    }
}
