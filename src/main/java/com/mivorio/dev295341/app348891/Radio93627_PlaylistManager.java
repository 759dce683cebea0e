/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action and extra names are built from fixed
 * prefixes. Every step records a PlaylistStatus in both a field and a private preferences file, so
 * the static isLoading, isSaving and isExpanding queries can read it from any context. The loaded
 * or expanded Playlist is kept in a static field that callers reach through getCurrentPlaylist.
 * Expand and save work on whatever that field holds, so a load has to succeed first. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander; the worker checks those flags once loading or expanding returns.
 */
package com.mivorio.dev295341.app348891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93627_PlaylistManager extends IntentService
{
	//--------------------------------------------------------------------------------------------
	// Public actions and packed extras
	private static final String sActionPrefix = "com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.";
	
	public static String getActionPrefix() {
		return sActionPrefix;
	}

	/**
	 * Broadcast actions take the form of the action prefix plus "broadcast." plus a name, for
	 * example the prefix followed by "broadcast.ERROR".
	 */
	private static final String sBroadcastPrefix = sActionPrefix + "broadcast.";

	/**
	 * Extras use this prefix rather than the action prefix, because it lacks the Radio93627
	 * segment, so receivers must build extra keys from it.
	 */
	private static final String sBundlePrefix = "com.mivorio.dev295341.app348891.PlaylistManager.";
	
	//--------------------------------------------------------------------------------------------
	// Constructor
	public Radio93627_PlaylistManager() {
		super("Radio93627_PlaylistManager");
	}
	
	//--------------------------------------------------------------------------------------------
	// Object member vars
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set on the main thread by a CANCEL and read on the worker thread. Nothing in this class
	 * clears it, so later requests to the same service instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist survives after the IntentService stops itself once its queue is
	 * empty.
	 */
	static private Playlist currentPlaylist;
	
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		// The preferences file name is the action prefix with its trailing dot removed, matching
		// the name setStatus writes to.
		SharedPreferences pref = context.getSharedPreferences(sActionPrefix.substring(0, sActionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (pref != null)
			if (pref.contains("STATUS"))
				value = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return value;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public statics
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
		// an automatic save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Expanding counts as saving as well
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(sActionPrefix + "action.LOAD", null, context, Radio93627_PlaylistManager.class);
		intent.putExtra(sBundlePrefix + "extra.FILENAME", filename);
		intent.putExtra(sBundlePrefix + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//--------------------------------------------------------------------------------------------
	// Overrides
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 *  (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((sActionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(sBundlePrefix + "extra.FILENAME");
				// When the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// which is one day.
				long ageMillisecs = intent.getLongExtra(sBundlePrefix + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				Playlist result = null;
				// A null or empty filename skips loading. The error broadcast then carries
				// ERROR_LOADING and no filename extra, since broadcastError drops a null filename.
				if (filename != null && !"".equals(filename)) 
					result = loadPlaylist(filename, ageMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loadPlaylist returns and overrides its result. A
				// playlist that did load is then not stored in currentPlaylist, even though
				// loadPlaylist may already have passed it to AudioService.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (result == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(sBroadcastPrefix + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(sBundlePrefix + "extra.STATUS", status.name());
					broadcast.putExtra(sBundlePrefix + "extra.FILENAME", filename);
					
					broadcaster.sendBroadcast(broadcast);
				}
				else {
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(sBroadcastPrefix + "PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = result;
						broadcast.putExtra(sBundlePrefix + "extra.FILENAME", filename);
						broadcast.putExtra(sBundlePrefix + "extra.PLAYLIST_ID", result.id);
						
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if ((sActionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local snapshot, so that a setCurrentPlaylist call made during the expand does
				// not change the base being used.
				Playlist basePlaylist = currentPlaylist;
				Playlist result = null;

				if (basePlaylist != null) {
					String basePlaylistID = basePlaylist.id;

					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(sBundlePrefix + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(sBundlePrefix + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(sBundlePrefix + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(sBundlePrefix + "extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra(sBundlePrefix + "extra.FILENAME");
					// A null filename still passes this test. If the save flag is set,
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(sBundlePrefix + "extra.SAVE_AFTER_EXPANDING", false);

					// This early cancel check runs before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the base playlist's metadata so the expanded playlist
								// keeps it.
								playlistExpander.description = basePlaylist.description;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.link = basePlaylist.link;
								playlistExpander.ownerClassName = basePlaylist.ownerClassName;
								
								result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel observed after building takes priority over a non-null result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
						return;
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the expanded playlist before the shared
						// playlist is replaced.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(sBroadcastPrefix + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra(sBundlePrefix + "extra.PLAYLIST_ID", result.id);
							
							broadcaster.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so listeners receive
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
						if (autoSave) savePlaylist(result, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistID);
					}
				}
				else {
					// With no current playlist, the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((sActionPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING if that
				// is null or the filename is null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(sBundlePrefix + "extra.FILENAME"));
			}
			else if ((sActionPrefix + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The loader is left running while status is SAVING, because savePlaylist reuses
		// playlistLoader to write the file.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) 
			playlistExpander.cancel();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((sActionPrefix + "action.CANCEL").equals(action)) {
				// This runs on the main thread before the intent is queued, so it can reach work
				// that is already running on the worker thread.
				cancelled = true;
				if (playlistLoader != null) 
					playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and it reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	//--------------------------------------------------------------------------------------------
	// Private members

	private Playlist loadPlaylist(String filename, long ageMillisecs) {
		Playlist result = null;
		PlaylistStatus status;
		
		// Stored in the volatile field so that onStartCommand and onDestroy can mark it cancelled
		// from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancel returns without setting a status; a failure is ERROR_LOADING.
				if (playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) return null;
				// Example: with a maximum of 86,400,000 and a timestamp 3,600,000 ms before now,
				// the elapsed time of 3,600,000 is within range and the result is FRESH. A
				// timestamp later than now gives a negative elapsed time and the result is STALE,
				// unless the maximum is 0 or less.
				long ageElapsed = now - playlistLoader.timestamp;
				if (ageMillisecs <= 0 || (ageElapsed >= 0 && ageElapsed <= ageMillisecs)) {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
					return result;
				}
				else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return result;
	}
	
	/**
	 * Both rejection branches set ERROR_SAVING before broadcasting, so the error broadcast carries
	 * that status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left over from a load, so a later CANCEL or onDestroy acts on this
		// saving loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(sBroadcastPrefix + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(sBundlePrefix + "extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field lets broadcastError read the status without a file read. The synchronous commit
	 * makes the value visible to getStatus before the broadcasts that follow.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(sActionPrefix.substring(0, sActionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the status field, so callers must call setStatus before this.
	 * Filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(sBroadcastPrefix + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(sBundlePrefix + "extra.STATUS", status.name());
		if (filename != null) intent.putExtra(sBundlePrefix + "extra.FILENAME", filename);
		if (playlistID != null) intent.putExtra(sBundlePrefix + "extra.PLAYLIST_ID", playlistID);
		
		broadcaster.sendBroadcast(intent);
	}
}
