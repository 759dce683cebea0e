/*
 * Each request runs on the IntentService worker thread, and the write replaces the file's contents
 * with the map's current items. AudioCacheUpdater extends this class and so inherits the
 * foreground start in onCreate.
 */
package com.mivorio.dev295341.app348891;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under the cache file's name FILENAME (AudioCacheService.putCacheMap)
 * to that file in the app's files, and replies SAVED or ERROR by local broadcast with the
 * request's extras. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after;
        // doing it in onCreate covers every request the instance then handles.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String reply = "SAVED";
        try {
            // FileOutputStream truncates the file, so items no longer in the map also vanish from
            // it.
            map.writeTo(getFileStreamPath(filename));
        } catch (Exception e) {
            // no map registered under the name, or the write failed
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast." + reply).putExtras(intent));
    }
}
