/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * It records progress as a PlaylistStatus in a field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can read it from any Context. A successful
 * load or expand replaces the static current playlist, and later EXPAND and SAVE requests read
 * that playlist back. CANCEL is caught in onStartCommand, which runs on the main thread, so it can
 * flag the loader or expander while the worker thread is still busy.
 */
package com.mivorio.dev295341.app348891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93674_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is replaced only by a successful LOAD or
     * EXPAND, or by setCurrentPlaylist, and stays null until one of those happens.
     */
    private static Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it also makes any later EXPAND in this instance end as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;

    /**
     * Hold whichever job was created last so that onStartCommand and onDestroy can reach it from
     * the main thread; savePlaylist also replaces the loader with one that wraps the playlist
     * being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus and is copied into error and not-loaded
     * broadcasts, so setStatus must run before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
     * extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio93674_PlaylistManager.class);
        intent.setAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name set in this class begins with this prefix, so receivers can
     * match on it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it reports the last status written, not whether a job is
     * running right now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, so this is true during either step.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Radio93674_PlaylistManager() {
		super("Radio93674_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio93674_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the STATUS key is absent; valueOf throws IllegalArgumentException for
     * any stored string that is not a constant name, and setStatus only writes names.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is set first and then persisted with commit, which writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so a receiver can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
            	broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
            }
        	if (playlistId != null) {
        		broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        	}
        	broadcastManager.sendBroadcast(broadcastIntent);
    }

     @Override
     public void onCreate() {
         super.onCreate();
		 // Set before any intent is handled, so every broadcast in onHandleIntent has a manager to
		 // send through.
		 broadcastManager = LocalBroadcastManager.getInstance(this);
     }

    /**
     * Intents reach onHandleIntent one at a time, so a CANCEL would otherwise wait behind the job
     * it is meant to stop; here the loader is marked CANCELLED, the expander is cancelled and the
     * service is asked to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone while the status is SAVING, so teardown does
        // not mark a save as cancelled; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or throws. A failure is
     * ERROR_LOADING; a cancel leaves LOADING in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // load the playlist
        Playlist playlist = null;
        // A new loader per call replaces the field, so a CANCEL that arrives during this read
        // reaches this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from when the read started. Example: file timestamp 10:00 and
                // start 10:30 give an age of 30 minutes, which passes a one-day limit.
                final long startTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (playlistLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }
                else {
                    final long ageMillis = startTime - playlistLoader.timestamp;
                    // A max age of 0 or less turns the age check off. A negative age, meaning a
                    // timestamp after the start time, fails whenever a limit is set.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no
        // write is attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy leaves this loader's
        // state untouched.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is set before the saved broadcast, so receivers that call getStatus see
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

   /**
    * Dispatches LOAD, EXPAND and SAVE; CANCEL and unknown actions do nothing here. Each branch
    * ends in exactly one status and at least one broadcast.
    */
   @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent sends 0, which turns
                // the limit off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                    // Checked after the read, so a cancel wins over a result: even a FRESH
                    // playlist is discarded, currentPlaylist keeps its old value and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on this success path.
                            currentPlaylist = playlist;

                            // put filename and playlistId in an intent and broadcast the intent
                            broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // notify error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left (NOT_FOUND, STALE or
                        // ERROR_LOADING), so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
           }
            else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy, so a setCurrentPlaylist call during expansion does not
                // change the playlist that is expanded here.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four ids name string-array resources that are read below; an extra that is
                // left out yields 0, and getStringArray throws Resources.NotFoundException for an
                // id it cannot find.
                int filesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFilename = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename with the flag set still
                // passes, and savePlaylist then reports ERROR_SAVING after a successful expansion.
                final boolean saveAfterExpanding = ("".equals(saveFilename) ? false : intent.getBooleanExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Resources res;
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null && (res = getResources()) != null && ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)) {
                    String[] audioUrls = res.getStringArray(filesResId);
                    String[] trackTitles = res.getStringArray(titlesResId);
                    String[] trackDescriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypeResId);

                    // Carries the source playlist's description, image, author, link and owner
                    // screen over to the expander.
                    playlistExpander.description = playlist.description;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.author = playlist.author;
                    playlistExpander.link = playlist.link;
                    playlistExpander.ownerClassName = playlist.ownerClassName;

                    // A null from build falls through to ERROR_EXPANDING below.
                    expandedPlaylist = playlistExpander.addTracks(audioUrls, trackTitles, trackDescriptions, trackTypes).build();
                }
                // Checked after build, so a cancel that arrives during expansion drops the result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is set before AudioService is told and before the broadcast; a
                    // following save then moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // set the current playlist to the expanded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expandedPlaylist;

                        // put playlistId into intent and broadcast the intent
                        broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                     if (saveAfterExpanding) {
                         savePlaylist(expandedPlaylist, saveFilename);
                     }
                }
                else {
                    // expansion of playlist failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            }
            else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

}
