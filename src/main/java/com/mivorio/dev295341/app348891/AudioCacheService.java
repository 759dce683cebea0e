/*
 * Keeps one map of cached audio resources per cache file name and acts as a bound and started
 * service. It starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with
 * intents. Four inner receivers take their local broadcasts back, update the map, and re-broadcast
 * status to clients. The shared fields currentFile, savingFile, loadingFile, nextFile,
 * pendingDownloads and activeDownloads tie these steps together. Each download queued by
 * startDownload raises activeDownloads and puts the service in the foreground. When the last
 * finishes, is cancelled or fails, the map is saved if lastChangeTime is newer than lastSaveTime
 * and the foreground notification is removed. onCreate must run before any broadcast can be
 * received, since it registers the receivers and sets broadcastManager.
 */
package com.mivorio.dev295341.app348891;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/***
 *
 * The public API.
 *
 *   Find out the state of a specific resource or download a resource.
 *   Switch the cache to a different file
 *
 */
public class AudioCacheService extends Service implements CacheApi {

    /**
     * Table from cache file name to its map. It is static, so entries outlive a destroyed service
     * instance. It stays null until the first putCacheMap, which creates it as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Map for currentFile, read by every public query method. setCurrent and the merge path
     * replace it. onDestroy sets it to null, which is why the public methods check it before use.
     */
    AudioCacheMap cacheMap;

    /**
     * Name of the cache file the current map belongs to. When it is empty, switchTo takes the
     * first-switch branch, which merges the map in use into the new one instead of saving it under
     * a name.
     */
    private String currentFile = "";
    /**
     * File to load once a running save ends: every saver outcome (saved, cancelled, error) loads
     * it when it is non-empty and then clears it.
     */
    private String nextFile = "";
    /**
     * Name handed to the running saver, or empty. startSaver skips a second save of the same name.
     * Saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name handed to the running loader, or empty. loadFile skips a request for the same name.
     * CANCELLED and non-merge error broadcasts are only acted on when their file name matches this
     * one.
     */
    private String loadingFile;
    /**
     * Set to the current time by every status change and every successful load or merge.
     * hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports success, so after a cancelled or failed save hasChanged
     * stays true and a later save still runs.
     */
    private long lastSaveTime;
    /**
     * Number of downloads this service counted as started; it never goes below 0 because every
     * decrement is clamped. Reaching 0 triggers saveCacheIfChanged and stopForeground(true).
     */
    private int activeDownloads;

    // Stuff for notifications, in case we are downloading stuff
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken from the system in onCreate. It posts progress under the same id used for
     * startForeground, so the foreground notification itself is updated.
     */
    private NotificationManager notificationManager;

    // resources whose download was started and has not finished yet
    private Set<String> pendingDownloads;

    /**
     * In-process broadcasts: all results from the helper services arrive here, and all status sent
     * to clients leaves through it.
     */
    LocalBroadcastManager broadcastManager;

    // broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and set to null in
     * onDestroy. The null checks keep a second onCreate from registering it twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver to get feedback about downloads of resources
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // If a resource is downloaded, we mark it as downloaded (so we don't
        // download it again), and send a status update to anybody who is
        // listening.
        @Override
        public void onReceive(Context context, Intent intent) {
            // All five downloader actions are checked in turn with separate ifs, so only the
            // branch matching this action does anything.
            String action = intent.getAction();
            // The cache file that was current when the download was queued; startDownload and
            // cancelDownload put currentFile in this extra.
            String cacheFileName = intent.getStringExtra(
                    "com.mivorio.dev295341.app348891.extra.AUDIO_CACHE_FILENAME");

            // meant for the current cache file?
            boolean currentFileOK = (cacheFileName != null &&
                    cacheFileName.equals(currentFile));

            // downloading...
            if ("com.mivorio.dev295341.app348891.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING: marks the item, records it as pending and relays the start to
                // clients. addPending uses a set, so a repeated DOWNLOADING broadcast adds no
                // duplicate.
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileOK
                        || cacheMap.contains(fromUri))) {
                    String toName = intent.getStringExtra(
                            "com.mivorio.dev295341.app348891.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.ItemKind.DOWNLOADING);
                    addPending(fromUri);

                    sendDownloading(fromUri, toName);
                }
            }

            if ("com.mivorio.dev295341.app348891.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentFileOK
                        || cacheMap.contains(fromUri))) {
                    String toName = intent.getStringExtra(
                            "com.mivorio.dev295341.app348891.extra.TO_PATH");

                    // The item is flagged as downloaded before its status changes, so a listener
                    // reacting to DOWNLOADED already sees the flag set.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.ItemKind.DOWNLOADED);

                    // When the download was queued with autoplay, the PendingIntent carried in the
                    // broadcast is fired now that the file exists. A cancelled PendingIntent is
                    // silently skipped.
                    if (intent.getBooleanExtra(
                            "com.mivorio.dev295341.app348891.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Must be computed before the URI leaves pendingDownloads below, since
                    // isPending returns false once it is removed.
                    boolean downloadReportPending = currentFileOK || isPending(fromUri);

                    // An emptied set is dropped to null; isPending treats null as empty and
                    // addPending recreates it.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(fromUri, toName);

                    // if downloads are done for the moment, save our cache
                    if (downloadReportPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // downloaded for another cache file: let the updater
                // service add the item to that file's cache map
                if (!currentFileOK) {
                    String toName = intent.getStringExtra(
                            "com.mivorio.dev295341.app348891.extra.TO_PATH");
                    // Cache file name, URI and target path must all be non-empty, since the
                    // updater needs each one to locate and update the other file's map.
                    if (cacheFileName != null && cacheFileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toName != null && toName.length() > 0) {
                        // pack all intent extras into an intent for the
                        // updater service
                        Intent append =
                                new Intent("com.mivorio.dev295341.app348891.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                        // All downloader extras, including the autoplay flag and intent, are
                        // copied first. The file name, key and path are then put under the names
                        // the updater reads.
                        if (intent != null)
                            append.putExtras(intent.getExtras());

                        append.putExtra("com.mivorio.dev295341.app348891.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        append.putExtra("com.mivorio.dev295341.app348891.extra.KEY", fromUri);
                        append.putExtra("com.mivorio.dev295341.app348891.extra.PATH", toName);

                        // start the foreground service that will append the item
                        ContextCompat.startForegroundService(AudioCacheService.this, append);
                    }

                }
            }

            // progress?
            if ("com.mivorio.dev295341.app348891.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS: only redraws the notification; the cache map is not touched.
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileOK
                        || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            "com.mivorio.dev295341.app348891.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "com.mivorio.dev295341.app348891.extra.TOTAL_BYTES", 0L);
                    String toName = intent.getStringExtra(
                            "com.mivorio.dev295341.app348891.extra.TO_PATH");

                    // show only the file name part of the path
                    if (toName != null) {
                        // Keeps only the last path segment, looking for '/' first and '\' only if
                        // there is none. Example: "/data/files/audio/abc.mp3" becomes "abc.mp3"; a
                        // null path becomes "".
                        int idx = toName.lastIndexOf('/');
                        if (idx < 0) idx = toName.lastIndexOf('\\');
                        if (idx >= 0) toName = toName.substring(idx + 1);
                    } else {
                        toName = "";
                    }

                    // setProgress takes (max, current, indeterminate). Example: 4000000 total
                    // bytes and 1000000 received draw a quarter-full bar. The builder is shared,
                    // so title and flags set in getNotificationBuilder carry over.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toName)
                            .setProgress(
                                    (int) totalBytes,
                                    (int) progressBytes,
                                    false)
                            .build();
                    // Same id as startForeground in startDownload, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // cancelled?
            if ("com.mivorio.dev295341.app348891.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // CANCELLED: the new status reaches clients through the map's status listener. The
                // counter logic matches DOWNLOADED, but no autoplay is fired and nothing is
                // relayed as downloaded.
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileOK
                        || cacheMap.contains(fromUri))) {
                    // send a status update
                    cacheMap.setStatus(fromUri, CacheItem.ItemKind.CANCELLED);
                    if (currentFileOK || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // if downloads are done for the moment, save our cache
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            }

            // error?
            if ("com.mivorio.dev295341.app348891.FileDownloader.broadcast.ERROR".equals(action)) {
                // ERROR: besides the ERROR status, a client broadcast is sent. It carries the
                // downloader's message and the URI when a message exists, and is a bare error
                // broadcast otherwise.
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileOK
                        || cacheMap.contains(fromUri))) {
                    // send a status update
                    cacheMap.setStatus(fromUri, CacheItem.ItemKind.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        sendErrorMessage(fromUri, errorMessage);
                    } else {
                        sendError();
                    }

                    // isPending is checked before removal here, as in the DOWNLOADED branch, so
                    // only counted downloads lower activeDownloads.
                    if (currentFileOK || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // if downloads are done for the moment, save our cache
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for savingFile only. Each of the three outcomes clears
     * savingFile and then starts loading nextFile if one is waiting, so a load never overlaps the
     * save it waited for.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save updates lastSaveTime, making hasChanged false until
                    // the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    // Cleared before loadFile so a later save of the same name is not blocked.
                    savingFile = "";

                    // is there pending loading to do now?
                    if (nextFile != null && nextFile.length() > 0) {
                        // loadFile itself clears nextFile when the names match. The following
                        // assignment also clears it when loadFile returns early because the file
                        // is already loading.
                        loadFile(nextFile);
                        nextFile = "";
                    }

                }
            }
            if ("com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The client broadcast carries the file name, unlike the error branch, which
                    // sends a bare error.
                    sendCancelled(filename);
                    savingFile = "";

                    // is there pending loading to do now?
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }


                }
            }
            if ("com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";

                    // is there pending loading to do now?
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Normal loads finish a setCurrent request for currentFile.
     * Merge-and-delete loads, started by mergeAndDeleteFile, fold the loaded map together with the
     * current one and remove the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                // A LOADED broadcast without a file name is ignored entirely.
                if (filename != null && filename.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra(
                            "com.mivorio.dev295341.app348891.extra.MERGE_AND_DELETE", false);

                    // merge and delete operation?
                    boolean deleteOK = false;
                    if (isMergeAndDelete) {
                        if (!filename.equals(currentFile)) {
                            // The loaded map is looked up in the static table by name. If nothing
                            // is registered under the name, no merge happens and LOADED is not
                            // relayed.
                            AudioCacheMap map = getCacheMap(filename);

                            // if there is no earlier saved cache map with the filename we
                            // were given, we cannot do the merge and delete operation
                            // after all
                            if (map != null) {

                                // The loaded map becomes the current one below, so it needs this
                                // service's listeners to report deletions and status changes.
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;

                                // don't merge the map with itself
                                if (map != cacheMap) {
                                    if (cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = map;
                                // Registers the merged map under the current name. With an empty
                                // currentFile, putCacheMap ignores the call and the map is only
                                // held in the field.
                                putCacheMap(currentFile, cacheMap);

                                // delete file from file system if it's there
                                File cacheFile = getFileStreamPath(filename);
                                final String toBeDeleted = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {

                                    // The delete result is not checked; the file name is marked
                                    // not found below either way.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // the result is ignored
                                                }
                                            });
                                    // delete the file asynchronously
                                    task.execute(toBeDeleted);

                                }

                                // mark the merged file so it isn't merged again
                                markNotFound(AudioCacheService.this, filename);

                                // forget the merged cache map
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                deleteOK = true;

                            }
                        }

                        // A successful merge counts as a change, so the next saveCacheIfChanged
                        // writes the merged map to currentFile.
                        if (deleteOK) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }


                    } else {

                        // if this is what we asked for, call setCurrent()
                        // then broadcast that it's all ready for reading now
                        if (filename.equals(currentFile)) {
                            // override current
                            setCurrent(filename, true);
                            if (filename.equals(nextFile)) nextFile = "";
                            // Marks the state as unsaved, so the merged result is written on the
                            // next saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                            // loadingFile is cleared only for a load of the current file; a LOADED
                            // for another name leaves it set.
                            loadingFile = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                // Unlike LOADED, this branch compares with loadingFile, not currentFile.
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            }
            // A missing source file for a merge is marked, so mergeAndDeleteFile stops retrying
            // it. markNotFound ignores a null or empty name.
            if ("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev295341.app348891.extra.MERGE_AND_DELETE", false);

                // if this was a merge and delete operation, we mark the file
                // as non-existent so we don't have to do the merge and delete
                // operation again
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {

                    // if this is what we asked for, send an error and clear loadingFile
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
            // Merge errors are not marked, so a later mergeAndDeleteFile for the same name starts
            // the loader again.
            if ("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev295341.app348891.extra.MERGE_AND_DELETE", false);

                // errors of a merge and delete operation are ignored
                if (!isMergeAndDelete) {
                    // if this is what we asked for, send an error and clear loadingFile
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file.
     * Example: a download queued under file A stays pending after switchTo("B"). B's map lacks the
     * URI, so DOWNLOADED skips the counting block and starts the updater. The updater's SAVED
     * finds the URI pending, removes it and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // The updater reports the resource URI under the KEY extra and the file path under
                // PATH, the same names the downloader receiver put on the updater intent.
                String key = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(
                            "com.mivorio.dev295341.app348891.extra.PATH");

                    // Autoplay fires here as well, so a resource downloaded for another cache file
                    // can still start playback.
                    if (intent.getBooleanExtra(
                            "com.mivorio.dev295341.app348891.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // update not initiated by us?
                    if (!isPending(key)) {
                        sendDownloaded(key, path);
                        return;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    sendDownloaded(key, path);

                    // if downloads are done for the moment, save our cache
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.KEY");
                if (key != null && key.length() > 0) {

                    // update not initiated by us?
                    if (!isPending(key)) {
                        return;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // if downloads are done for the moment, save our cache
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }

                }
            }
            if ("com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(
                        "com.mivorio.dev295341.app348891.extra.KEY");
                if (key != null && key.length() > 0) {

                    // update not initiated by us?
                    if (!isPending(key)) {
                        return;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // if downloads are done for the moment, save our cache
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current. It turns each delete result into a DELETED
     * broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Saves to currentFile only when a status change or load happened after the last successful
     * save. startSaver then ignores an empty currentFile or a save of the same name already
     * running.
     */
    private void saveCacheIfChanged() {

        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Marks the file in the shared preferences, so that it is not loaded
     * again for a merge and delete operation.
     *
     * @param fileName the file to mark (with a Shared preference)
     */

    private static void markNotFound(Context context, String fileName) {

        // Writes "notfound_" plus the name as true into the "AudioCacheService" preferences, the
        // same key mergeAndDeleteFile reads. apply() writes to disk asynchronously.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Field initializers run before this body, so deleteListener is already set here. The status
     * listener is attached later in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Returns a local binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients binding to the service get a binder holding this instance and call the public
        // cache methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Saving runs in AudioCacheSaver. The intent carries only the file name, so the map is first
     * registered in the static table under that name. savingFile is set before the start, so the
     * saver's broadcast can be matched back.
     */
    private void startSaver(final String filenameToSave, final AudioCacheMap mapToSave) {

        // saving is done by the saver service, so we don't block on IO
        if (filenameToSave != null && filenameToSave.length() > 0) {
            if (mapToSave != null) {
                if (!filenameToSave.equals(savingFile)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                    // register the map under the filename and pass
                    // the filename to the saver
                    putCacheMap(filenameToSave, mapToSave);
                    saveIntent.putExtra("com.mivorio.dev295341.app348891.extra.FILENAME", filenameToSave);

                    savingFile = filenameToSave;
                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                }
            }
        }
    }

    /**
     * Makes filename current. If the table has a map for it, that map becomes current, with the
     * old items merged in when loadMap is true. Otherwise a fresh empty map is registered and the
     * loader is started. Example: switchTo("b") with no map for "b" installs an empty map. The
     * loader's LOADED for "b" later calls setCurrent("b", true).
     */
    private void setCurrent(String filename, boolean loadMap) {

        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;

            // register this one in the global look-up table so
            // we get the same instance back the next time
            // we ask for a map for this filename
            putCacheMap(filename, cacheMap);
            // loadFile uses its parameter, so starting it before currentFile is updated below
            // makes no difference.
            loadFile(filename);
        } else {
            // we have an old status object for this filename, so
            // we can just decide to make this one the current map
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheStatusListener;

            if (loadMap) {
                // merge the items of the map in use into it
                if (cacheMap != null && newMap != cacheMap)
                    newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }

        // Set last in both branches, so the receivers compare broadcasts against the new name from
        // now on.
        currentFile = filename;
    }

    /**
     * Both timestamps start at 0, so a fresh service reports no change until the first status
     * change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Every progress update and startForeground call mutate the same
     * builder. The channel id "audio_cache" must match the one created in
     * setupNotificationChannelAndroid.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Setup notification channels.
    // Notification channels exist only from Android 8 on.
    @TargetApi(Build.VERSION_CODES.O)
    private void setupNotificationChannelAndroid() {
        // Low importance, hidden on the lock screen, with no badge, lights or vibration. Creating
        // a channel whose id already exists is allowed by the platform, so this runs on every
        // onCreate.
        NotificationChannel channel =
                new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);

        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static directory for all cache maps, under the app's private files directory. It is set
        // before any download can call getDirectory or createPath.
        AudioCacheMap.directory = getFilesDir() + "/audio";
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8, and without one the notifications built
        // above would not show there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannelAndroid();
        }

        // The EMPTY placeholder map is replaced so the service never writes into it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // From here on, every status change on the current map updates lastChangeTime and is
        // broadcast to clients.
        cacheMap.statusListener = cacheStatusListener;

        // register a broadcast receiver for download status information
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app348891.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app348891.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app348891.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app348891.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app348891.FileDownloader.broadcast.ERROR");

            // The outgoing send methods add the same default category to their broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register a broadcast receiver for saver status information
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared on registration so a stale name cannot make startSaver skip the first
                // save.
                savingFile = "";
            }
        }

        // register a broadcast receiver for loader status information
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // register a broadcast receiver for updater status information
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app348891.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // remove broadcast listeners
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // remove broadcast listeners
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before the final saveCacheIfChanged lets that save start even if
            // a save of the same file was still running.
            savingFile = "";
        }

        // remove broadcast listeners for loader
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // remove broadcast listeners for updater
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if we have to, save any changes done to
        // the cache map to its file

        saveCacheIfChanged();

        // detach our listeners from the cache map
        if (cacheMap != null) {
            // The map stays in the static table after destruction, so its listeners are detached
            // so it cannot call back into this dead service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        // now let the service die
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START only creates or keeps the service; SET_ITEM is accepted
        // but changes nothing.
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.mivorio.dev295341.app348891.AudioCache.action.START")) {
            // nothing to do
        } else

            // SAVE CACHE  --- DATA => FILE
            if (intentAction.equals("com.mivorio.dev295341.app348891.AudioCache.action.SAVE_CACHE")) {

                String filenameToSave = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.FILENAME");
                // An empty or missing file name falls back to currentFile, if one is set.
                if ((filenameToSave == null || filenameToSave.length() == 0)
                        && currentFile != null && currentFile.length() > 0) {
                    filenameToSave = currentFile;
                }

                // the caller wants us to avoid saving if
                // the data hasn't changed since we last saved
                boolean requestSave =
                        !intent.getBooleanExtra("com.mivorio.dev295341.app348891.extra.ONLY_IF_CHANGED", false)
                                || hasChanged();

                if (requestSave) {
                    saveCache(filenameToSave);
                }

            } else

                // LOAD CACHE --- FILE => DATA
                if (intentAction.equals("com.mivorio.dev295341.app348891.AudioCache.action.LOAD_CACHE")) {

                    String filenameToLoad = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.FILENAME");
                    if ((filenameToLoad == null || filenameToLoad.length() == 0)
                            && currentFile != null && currentFile.length() > 0) {
                        filenameToLoad = currentFile;
                    }

                    // loadFile ignores an empty name and a file that is already loading.
                    loadFile(filenameToLoad);

                } else

                    // SET ITEM --- DATA ==> DATA
                    if (intentAction.equals("com.mivorio.dev295341.app348891.AudioCache.action.SET_ITEM")) {

                        // not handled

                    } else

                        // start the download service
                        if (intentAction.equals("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD")) {

                            // DOWNLOAD passes the intent's extras to startDownload; missing
                            // booleans default to false and a missing autoplay intent to null.
                            String fromUri = intent.getStringExtra(
                                    "com.mivorio.dev295341.app348891.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra(
                                    "com.mivorio.dev295341.app348891.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra(
                                    "com.mivorio.dev295341.app348891.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT");

                            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

                        } else if (intentAction.equals("com.mivorio.dev295341.app348891.AudioCache.action.DELETE")) {
                            String fromUri = intent.getStringExtra(
                                    "com.mivorio.dev295341.app348891.extra.FROM_URI");
                            deleteDownload(fromUri);
                        }
        // A killed service is not recreated until the next start or bind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // return false if we don't want onRebind() to be called the
        // next time a client binds to this Service
        return true;
    }

    /**
     * Always saves the current map, whatever name is given.
     */
    private void saveCache(String filenameToSave) {
        startSaver(filenameToSave, cacheMap);
    }

    /**
     * Starts the loader unless this name is already loading. loadingFile is set before starting so
     * the loader's broadcasts can be matched back. A waiting nextFile with the same name is
     * dropped because this load already covers it.
     */
    void loadFile(String filenameToLoad) {

        if (filenameToLoad != null && filenameToLoad.length() > 0) {
            if (!filenameToLoad.equals(loadingFile)) {

                Intent startLoader = new Intent(this, AudioCacheLoader.class);
                startLoader.putExtra("com.mivorio.dev295341.app348891.extra.FILENAME", filenameToLoad);
                loadingFile = filenameToLoad;

                startService(startLoader);

                if (filenameToLoad.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
     * ArraySet keeps each URI at most once, so a URI added twice is removed by a single remove.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }


    /**
     * Each send method below builds one local broadcast with the default category; clients tell
     * them apart by action.
     */
    final void sendLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DELETED and DOWNLOADING all carry the resource URI and its local path under the
     * same two extras.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare error with an empty FILE extra: clients get no URI or message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev295341.app348891.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra holds whatever the caller passes; here that is always a resource URI.
     */
    final void sendErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev295341.app348891.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /***
     *
     * Methods of our implementation of the service
     *
     */

    public CacheItem getItem(String fromUri) {
        // Without a map, callers get an empty item instead of null.
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public void setStatus(String fromUri, CacheItem.ItemKind newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, newStatus);
        }
    }

    public void setProgress(String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }

    public void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isDownloaded);
        }
    }

    public boolean contains(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            // Whether the current map has an entry for the key, whatever the item's status.
            result = cacheMap.contains(fromUri);
        }
        return result;
    }

    /**
     * Defers to the map, which may apply stricter rules than contains(); the file's existence on
     * disk is not checked here.
     */
    public boolean isCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    /**
     * Returns "" when there is no map.
     */
    public String getPath(String toUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(toUri);
        }
        return result;
    }

    // Loads the given cache file to merge it into the current cache map and
    // delete it afterwards, unless it is the current one or was marked as not found.
    public void mergeAndDeleteFile(String filename) {
        // The file name must not be null. A name marked not found, or the current file, is
        // skipped. The loader is started without setting loadingFile; its answer is told apart by
        // the MERGE_AND_DELETE extra.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent startLoader = new Intent(this, AudioCacheLoader.class);
                startLoader.putExtra("com.mivorio.dev295341.app348891.extra.FILENAME", filename);
                startLoader.putExtra("com.mivorio.dev295341.app348891.extra.MERGE_AND_DELETE", true);
                startService(startLoader);
            }
        }
    }

    // Makes the given cache file the current one; the previous map is saved first.
    public void switchTo(String filename) {
        // Switching to the current name does nothing. With no current name yet, the map in use is
        // merged into the target. Otherwise the old map is registered and saved under the old
        // name, and the target replaces it with no merge. Example: "a" to "b" saves "a", then
        // installs "b" from the table or starts loading it.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            setCurrent(filename, false);
        }
    }

    /**
     * Plain download: the cache is checked first, with no autoplay.
     */
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or newly queued. Returns
     * false for a missing map or URI, or when caching is disabled.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        boolean result = false;

        // A pending URI is not queued again and does not raise the counter a second time.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
                result = false;
            } else {

                boolean promptForDownload = true;

                // Unless overwriting, a cached item whose file is still
                // on disk needs no new download.
                if (!overwrite && cacheMap.isCached(fromUri)) {

                    String existingPath = cacheMap.getPath(fromUri);
                    // A cached entry whose file was removed from disk falls through and is
                    // downloaded again.
                    if (new File(existingPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemKind.READY);

                        Intent intent = new Intent();

                        intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.TO_PATH", existingPath);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                        promptForDownload = false;
                    }
                }

                if (promptForDownload) {
                    // When caching is disabled, the item keeps its status and nothing is queued.
                    if (CacheSettings.isCacheEnabled()) {

                        cacheMap.setStatus(fromUri, CacheItem.ItemKind.QUEUED);

                        // if the file's directory doesn't exist,
                        // create it
                        new File(cacheMap.getDirectory()).mkdirs();

                        // The target path is created and stored in the map first, then read back
                        // from the map for the downloader.
                        String filename = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, filename);

                        Intent download = new Intent(
                                AudioCacheService.this,
                                FileDownloader.class);
                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.FROM_URI", fromUri);
                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.TO_PATH", cacheMap.getPath(fromUri));
                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.ACCEPT_HEADER", "audio/*");
                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.AUTOPLAY", autoplay);
                        // Receivers compare this with currentFile to see whether a result still
                        // belongs to the map in use.
                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.AUDIO_CACHE_FILENAME",
                                currentFile);

                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.TIMESTAMP",
                                System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            download.putExtra(
                                    "com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                        }

                        // The downloader always receives false here; the overwrite parameter only
                        // decides whether the cache check above is skipped.
                        download.putExtra(
                                "com.mivorio.dev295341.app348891.extra.OVERWRITE",
                                false);

                        // HTML is the one MIME type passed to the downloader as unacceptable.
                        ArrayList<String> bad = new ArrayList<>();
                        bad.add("text/html");
                        download.putStringArrayListExtra(
                                "com.mivorio.dev295341.app348891.extra.UNACCEPTABLE_MIME_TYPES", bad);

                        // Only a queued download raises the counter and enters the foreground.
                        // startForeground() uses the same id as the progress notifications.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification,
                                getNotificationBuilder().setContentText("").build());

                        // The URI is added to pending right after queuing so later calls for it
                        // return early and its results count down activeDownloads.
                        startService(download);
                        addPending(fromUri);
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    // used to cancel download of any resource that is
    // being downloaded or waiting for download
    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items can be cancelled. The outcome comes back as a
        // downloader CANCELLED broadcast, handled by the receiver above.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.ItemKind cacheStatus = cacheMap.getStatus(fromUri);
            if (cacheStatus == CacheItem.ItemKind.QUEUED ||
                    cacheStatus == CacheItem.ItemKind.DOWNLOADING) {

                Intent i = new Intent(
                        "com.mivorio.dev295341.app348891.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                i.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev295341.app348891.extra.TIMESTAMP",
                        System.currentTimeMillis());
                i.putExtra("com.mivorio.dev295341.app348891.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                startService(i);
            }
        }
    }

    public boolean deleteDownload(final String fromUri) {


        // Returns true for any cached entry while caching is enabled, even if it has no path. The
        // actual delete runs asynchronously, and its result reaches clients as DELETED or ERROR.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                CacheSettings.isCacheEnabled() &&
                cacheMap.isCached(fromUri)) {

            String toName = cacheMap.getPath(fromUri);

            if (toName != null && toName.length() > 0) {
                final String path = toName;
                if (new File(toName).exists()) {

                    // The callback works on this map, as onDestroy() sets cacheMap to null.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {

                                    if (success) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.ItemKind.READY);

                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendErrorMessage(
                                                fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    // delete the file asynchronously
                    task.execute(toName);
                } else {
                    // With no file on disk, the entry is only reset; no DELETED broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.ItemKind.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Listener registered with our cache map, which will take care of any
     * status changes that are reported by the map internals
     */
    private CacheApi.StatusListener cacheStatusListener =
            new CacheApi.StatusListener() {
                // Every status change from the current map comes here. It marks the cache as
                // changed for saveCacheIfChanged and broadcasts STATUS_CHANGE with the enum name
                // and the resource key under FILE. It then forwards the change to statusListener
                // if one is set.
                @Override
                public void onResult(String key, CacheItem.ItemKind newStatus) {
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev295341.app348891.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.mivorio.dev295341.app348891.extra.STATUS", newStatus.name());
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onResult(key, newStatus);
                    }
                }
            };

    /**
     * Optional second listener. Each change from cacheStatusListener is forwarded to it when it is
     * not null.
     */
    private StatusListener statusListener;
}
