/*
 * Each request runs on the IntentService's single worker thread, one after another, so loads never
 * overlap. The reply goes out once the map is registered or the attempt has failed.
 */
package com.mivorio.dev295341.app348891;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers it under that name
 * (AudioCacheService.putCacheMap) and replies LOADED, FILE_NOT_FOUND or ERROR by local broadcast
 * with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        String reply = "LOADED";
        if (!file.exists()) {
            reply = "FILE_NOT_FOUND";
        } else {
            try {
                // A fresh map is registered only after readFrom finished, so a file that breaks
                // midway never leaves a partly read map registered.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(file);
                AudioCacheService.putCacheMap(filename, map);
            } catch (Exception e) {
                reply = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast." + reply).putExtras(intent));
    }
}
