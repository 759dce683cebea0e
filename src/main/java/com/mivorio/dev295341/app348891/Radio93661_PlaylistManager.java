/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, which handles
 * queued intents one at a time, and reports each outcome through local broadcasts. onStartCommand
 * runs on the main thread and sees cancel requests before they reach the queue, so it can flag the
 * running loader or expander. onHandleIntent sends load, expand and save actions to loadPlaylist
 * and savePlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks work without a
 * service reference. The loaded or expanded playlist lives in a static field that the expand and
 * save actions read.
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

public class Radio93661_PlaylistManager extends IntentService
{
	private static final String ActionPrefix = "com.mivorio.dev295341.app348891.Radio93661.";
	// Intent extras use a prefix of their own.
	private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app348891.PlaylistManager.";

	/**
	 * The preferences file is named from the same base as the actions, and the code here writes
	 * only the status string, under the key STATUS.
	 */
	private static final String PREFERENCES_NAME = ActionPrefix + "PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";

	/*
	 * Prefix of the actions handled by this service and of the broadcasts it
	 * sends. Append one of the actions below to get the full action string.
	 */
	public static String getActionPrefix()
	{
		// Example: the load action becomes ActionPrefix followed by "PlaylistManager.action.LOAD".
		return ActionPrefix + "PlaylistManager.";
	}

	// -----------------------------------------------
	// Intents
	// -----------------------------------------------

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * The file name must be non-empty, or handling the intent ends with ERROR_LOADING and an error
	 * broadcast.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93661_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 loads the saved playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * When true, the expanded playlist is then saved to the EXTRA_FILENAME file, unless that name
	 * is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Takes its target in EXTRA_FILENAME, and saves whatever playlist is current when the intent
	 * is handled.
	 */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// -----------------------------------------------
	// Broadcast intents
	// -----------------------------------------------

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Holds status.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile; nothing here resets it once set.
	 */
	private volatile boolean					cancelled;
	private volatile PlaylistStatus				status				= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager				broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared by every caller of the static
	 * accessors.
	 */
	private static Playlist						currentPlaylist;
	/**
	 * Each load or save replaces this loader; onStartCommand and onDestroy act on whichever one is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;

	public Radio93661_PlaylistManager()
	{
		super("Radio93661_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here rather than in onHandleIntent because the worker thread may be
		// busy with the very load or expand being cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is writing the file, so it is left to finish rather than
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Loading...
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86,400,000 ms) applies only when the extra is absent;
			// createLoadIntent always sets it.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 0 == no age limit
			if (fileName == null || "".equals(fileName))
			{
				// Invalid filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Cancellation is checked after the load returns, from the service flag, the
				// loader and any expander this instance created.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// Playlist loaded ok?
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Playlist load error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadPlaylist left behind, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expanding...
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist.
			Playlist current = getCurrentPlaylist();
			if (current == null)
			{
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			Playlist playlist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
			boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander keeps the current playlist's id, title and metadata, then adds
					// tracks from four string-array resources read in parallel.
					playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.author = current.author;
						playlistExpander.description = current.description;
						playlistExpander.link = current.link;
						playlistExpander.imageUrl = current.imageUrl;
						playlistExpander.ownerClassName = current.ownerClassName;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand while addTracks or build runs.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			{
				// Playlist expanded ok?
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist before currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after AudioService has received the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same thread, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(playlist, fileName);
				}
				else
				{
					// Playlist expand error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saving...
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
			savePlaylist(getCurrentPlaylist(), fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand.
		}
	}

	/**
	 * The field is set first, then persisted with commit, which writes at once, so other
	 * components reading preferences see the new value after this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_NAME_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_NAME_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// An expand in progress also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; null
	 * file name or id extras are left out.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null unless the file loads with no error or cancellation and is recent enough; in
	 * each other case the status records why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is read before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					long fileAgeMillis = now - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit, so the status is STALE. A timestamp in the
					// future gives a negative age and is also stale. A maxAgeMillis of 0 skips the
					// check.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Read file into a playlist.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it as
						// current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Because the status is already SAVING, onDestroy will not cancel this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			else
			{
				boolean saved = false;
				try
				{
					playlistLoader.save(this, fileName);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// True only if save returned without throwing an IOException.
				if (saved)
				{
					setStatus(PlaylistStatus.SAVED);
					// Broadcast playlist saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Lets other code seed the shared playlist, so an expand or save can run without a load first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
