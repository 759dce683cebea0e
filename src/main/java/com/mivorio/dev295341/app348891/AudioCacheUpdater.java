/*
 * Changes one key and saves it in the same request on the inherited worker thread, so no separate
 * save request is needed.
 */
package com.mivorio.dev295341.app348891;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks the download KEY done at PATH in the cache file AUDIO_CACHE_FILENAME that is not the
 * current one: in its registered map, or else in the file as read from the app's files. Saves
 * that file in the foreground (as the saver does) and replies SAVED or ERROR by local broadcast
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app348891.extra.";

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String reply = "SAVED";
        try {
            // With no registered map a private one is read from the file, so the file's other
            // items are kept; with a registered map the change lands in the shared map and any
            // status listener hears it.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // Flag and path are set before setStatus, so a status listener told DOWNLOADED already
            // finds the path.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setStatus(key, CacheItem.ItemKind.DOWNLOADED);
            map.writeTo(file);
        } catch (Exception e) {
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast." + reply).putExtras(intent));
    }
}
