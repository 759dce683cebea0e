/*
 * Runs playlist load, expand and save jobs as an IntentService: intents are handled one at a time
 * on a worker thread, while CANCEL is caught earlier in onStartCommand and flags the loader or
 * expander in use. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so static helpers such as isLoading can read it from any ContextWrapper
 * without a service instance. Results go out as LocalBroadcastManager broadcasts and as
 * AudioService callbacks. The current playlist lives in the static loadedPlaylist, which EXPAND
 * and SAVE read, so a LOAD or a setLoadedPlaylist call must come first.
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
 The PlaylistManager handles long-running playlist functions.
 */
public class Radio93626_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by the static accessors; set by a successful load, by an
     * expansion, or by setLoadedPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast report
     * its name. It is volatile, like the fields below, because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * The job objects now in use; onStartCommand and onDestroy mark them cancelled while the
     * worker thread may still be running them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    public Radio93626_PlaylistManager() {
        super("Radio93626_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent addressed to this service. The max age is set to 0, which turns off the
     * staleness check in loadPlaylist, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(
        final Context context,
        final String filename) {
        
        final Intent intent = new Intent(
            "com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.LOAD",
            null,
            context,
            Radio93626_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A failure is
     * ERROR_LOADING; a cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(
        final String filename,
        final long maxAgeMillis) {
        
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        // Each load replaces this.loader so that onStartCommand can cancel the loader now running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so time spent inside load() does not count toward the
                // playlist's age.
                final long loadedMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.hasError()) {
                    return null;
                }
                
                // Worked case: with the 24-hour default of 86,400,000 ms and a loader timestamp 25
                // hours old, age is 90,000,000, which is over the limit and gives STALE. A
                // negative age, meaning a timestamp ahead of the clock, is also STALE. A max age
                // of 0 or less skips the check.
                final long age = loadedMillis - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // Reached only after a load that was not cancelled, had no error and was not
                // stale. Status becomes FRESH and AudioService is told before onHandleIntent
                // stores and broadcasts the result.
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            if (errorStatus != null) {
                this.setStatus(errorStatus);
            }
        }
        
        return playlist;
    }
    
    public static String getActionPrefix() {
        return "com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Writes playlistToSave to filename through a PlaylistLoader built from it, then broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an ERROR broadcast that carries the filename.
     */
    private void savePlaylist(
        final Playlist playlistToSave,
        final String filename) {
        
        boolean errorSaving = true;
        if (playlistToSave != null
            && filename != null
            && !"".equals(filename)) {
            
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a CANCEL during the save mark this loader, though onDestroy
            // leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.loader == null) {
                return;
            }
            
            try {
                this.loader.save(this, filename);
                // Cleared only after save returns, so an exception leaves errorSaving true.
                errorSaving = false;
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (final IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        
        if (errorSaving) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and stores the enum name under STATUS with commit(), which writes
     * synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status, so setStatus must be
     * called with the failure reason first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(
        final String filename,
        final String playlistId) {
        
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted status and returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return playlistStatus;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because it needs a Context, and every broadcast sent from onHandleIntent
        // and its helpers goes through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is torn down, but not while saving,
        // so a save in progress is left to finish. A running expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to 24 hours. Intents from createLoadIntent always carry
            // 0, which turns off the age limit.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);  // 24 hours
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: if a CANCEL arrived during the load, a
                // playlist returned anyway is dropped and CANCELLED_LOADING is reported.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Writes the static field through this; the new playlist becomes the input
                        // for later EXPAND and SAVE intents.
                        this.loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist from the last LOAD, expansion or setLoadedPlaylist
            // call; with none, it reports ERROR_EXPANDING with no filename or id.
            final Playlist playlistToExpand = Radio93626_PlaylistManager.loadedPlaylist;
            if (playlistToExpand == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            } else {
                Playlist expandedPlaylist = null;
                final String playlistId = playlistToExpand.id;
                // Resource ids of four parallel string arrays that are passed to addTracks; an
                // absent extra reads as 0.
                final int filesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here. A null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander copies the source playlist's id, title, author,
                        // description, image URL and owner class, so the built playlist keeps them
                        // along with the tracks added from the four arrays.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = playlistToExpand.title;
                            this.expander.author = playlistToExpand.author;
                            this.expander.description = playlistToExpand.description;
                            this.expander.imageUrl = playlistToExpand.imageUrl;
                            this.expander.ownerClassName = playlistToExpand.ownerClassName;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Checked after build, so a CANCEL that arrived during the expansion overrides the
                // result.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; loadedPlaylist is replaced by it
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so listeners see the expansion
                    // before SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        } else if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null
            && "com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // Sets the flag, cancels both current job objects and asks the service to stop;
            // intents with any other action go straight to the queue.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }
            
            this.stopSelf();
        }
        
        // CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
