/*
 * Keeps per-resource cache state, each key's CacheItem holding status, downloaded flag, progress
 * and file path, in a concurrent table. Setters go through edit, which creates an item on first
 * use, while getters fall back to CacheItem.empty() and never add one. writeTo and readFrom store
 * the table as tab-separated lines in one file.
 */
package com.mivorio.dev295341.app348891;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file: a table from key (the resource's URI) to its CacheItem. The maps are
 * shared with the loader, saver and updater threads through AudioCacheService.putCacheMap.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the cached files, set by AudioCacheService in onCreate. */
    static String directory;

    DeleteListener deleteListener;
    /**
     * Told of every status set through setStatus; when null, nothing is reported.
     */
    CacheApi.StatusListener statusListener;

    /**
     * ConcurrentHashMap lets the service threads read and edit at once, but it rejects null, so a
     * null key throws NullPointerException in every lookup here.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The key's item, or CacheItem.empty() for an unknown key. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is returned, not stored, so looking up an unknown key never adds it.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemKind getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    /** Sets the key's status and reports it to the status listener. */
    public void setStatus(String key, CacheItem.ItemKind status) {
        edit(key).status = status;
        if (statusListener != null) {
            statusListener.onResult(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        // The downloaded flag lives in the item's pinned field, which isCached reports.
        edit(key).pinned = downloaded;
    }

    public void setProgress(String key, int percent) {
        edit(key).progress = percent;
    }

    public void setPath(String key, String path) {
        edit(key).fileName = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in the cache folder for the key: the key's hash and its last path segment. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Copies the other map's items into this one; they replace items of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects and an edit
        // through one is seen through the other.
        items.putAll(other.items);
    }

    /** Writes the items, one a line: key, status, downloaded flag and path, tab-separated. */
    void writeTo(File file) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.status + "\t" + item.pinned + "\t" + item.fileName + "\n");
            }
        } finally {
            out.close();
        }
    }

    /** Adds the items of a file written by writeTo. */
    void readFrom(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields; a line with fewer than four fields or
                // an unknown status throws, leaving the items read before it in the map.
                String[] fields = line.split("\t", -1);
                CacheItem item = edit(fields[0]);
                item.status = CacheItem.ItemKind.valueOf(fields[1]);
                // Any text but "true", ignoring case, reads as false.
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
            }
        } finally {
            in.close();
        }
    }

    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
