/*
 * Holds the mutable state of one cached resource in public fields: status NONE, unpinned, no file
 * and zero progress to begin with. empty() hands out one shared instance for resources the cache
 * does not know.
 */
package com.mivorio.dev295341.app348891;

/**
 * The state of one cached resource, as AudioCacheMap keeps it under the resource's URI.
 */
public class CacheItem {

    public enum ItemKind { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public ItemKind status = ItemKind.NONE;
    /** True once the resource is downloaded to fileName. */
    public boolean pinned;
    /** The path of the cached file, "" until one is chosen. */
    public String fileName = "";
    public int progress;

    /** The item of a resource the cache does not know; shared, so never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
