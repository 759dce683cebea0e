/*
 * Runs playlist jobs (load, expand from string-array resources, save) one intent at a time on the
 * IntentService worker thread, and reports each outcome through a LocalBroadcastManager broadcast.
 * Every step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any Context. The
 * loaded or expanded Playlist is kept in a static field that a later EXPAND or SAVE intent reads.
 * CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and the cancelled field; the worker checks these after each job step.
 */
package com.mivorio.dev295341.app348891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Callers start work with an explicit intent whose action is LOAD, EXPAND, SAVE or CANCEL; results
 * come back only as local broadcasts.
 */
public class Radio63582_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with getActionPrefix(), but the extra keys use a different
     * prefix without the Radio63582 segment, so receivers must match the extra keys exactly.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.LOAD";
    private static final String FILENAME_EXTRA = "com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty; written by LOAD, EXPAND and setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio63582_PlaylistManager() {
        super("Radio63582_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio63582_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file. A failure reported by the
     * loader is ERROR_LOADING; a cancel sets no status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);

                // A loader error sets ERROR_LOADING; a loader cancel returns null without a
                // status, and onHandleIntent then records CANCELLED_LOADING.
                if (this.loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if ((this.loader.isCancelled()) || (this.loader.hasError()))
                    return null;
                // Age of the stored data measured from just before the load began, e.g. now
                // 1,000,000 and timestamp 900,000 give 100,000 ms; a negative age (timestamp in
                // the future) also counts as stale.
                long loadTime = now - this.loader.timestamp;

                if ((maxAge > 0L) && ((loadTime < 0L) || (loadTime > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist (e.g. SAVE before any load) or an empty name fails with ERROR_SAVING;
        // fileName may be null here, and broadcastError then leaves out the FILENAME extra.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist to write, replacing any loader from an earlier
        // LOAD in this instance.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null)
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this to report the
     * right reason.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports true during EXPANDING as well as LOADING; isSaving does the same for EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Only names written by setStatus are stored here; valueOf would throw
                // IllegalArgumentException for any other string.
                return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress is not marked cancelled; a
        // pending or running load and expander are cancelled as the service goes away.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadCastIntent;
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 86,400,000 ms (24 hours); createLoadIntent
                // always supplies 0 instead.
                long maxAge = intent.getLongExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked even when a playlist came back, so a CANCEL that arrived during the load
                // wins and the result is dropped with CANCELLED_LOADING.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        broadCastIntent = new Intent();
                        broadCastIntent.setAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadCastIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before sending so a receiver calling getCurrentPlaylist sees the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadCastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", fileName);
                        broadCastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadCastIntent);
                    }

                } else {
                    broadCastIntent = new Intent();
                    broadCastIntent.setAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadCastIntent.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadCastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS", this.status.name());
                    broadCastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(broadCastIntent);
                }
            } else {
                if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expansion works on the last loaded or expanded playlist; with none, the job
                    // ends as ERROR_EXPANDING with no id in the broadcast.
                    Playlist playlist = currentPlaylist;

                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // Missing extras read as 0, which is not a valid resource id, so the
                        // caller must send all four array ids.
                        int filesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String fileName = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
                        // A null fileName passes the empty-string test, so with the flag set
                        // saving still runs and savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                        Playlist expandedPlaylist = null;
                        // Catches a CANCEL that arrived before any resources were read.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the current playlist's id, title and other
                                // fields and adds tracks built from four parallel string arrays
                                // taken from resources.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (this.expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    this.expander.description = playlist.description;
                                    this.expander.imageUrl = playlist.imageUrl;
                                    this.expander.author = playlist.author;
                                    this.expander.link = playlist.link;
                                    this.expander.ownerClassName = playlist.ownerClassName;
                                    expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }

                        // A cancel during addTracks or build discards the result even if one was
                        // produced.
                        if ((this.expander != null) && (this.expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);

                            return;
                        }
                        if (expandedPlaylist != null) {
                            // AudioService is notified first, then currentPlaylist is replaced and
                            // PLAYLIST_EXPANDED sent.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                broadCastIntent = new Intent();
                                broadCastIntent.setAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadCastIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                broadCastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(broadCastIntent);
                            }

                            // Runs after the broadcast, and savePlaylist moves the status on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING with its own
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever currentPlaylist holds at the time this intent is handled,
                    // which may be the result of a later LOAD or EXPAND than the caller expected.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME"));
                } else if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.CANCEL".equals(action))
                    ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is handled here on the main thread because onHandleIntent runs queued intents
        // one at a time and would reach this one only after the current job ends.
        if ((intent != null) && ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on, so it is queued and later handled in
        // onHandleIntent, where it triggers no further work.
        return super.onStartCommand(intent, flags, startId);
    }
}
