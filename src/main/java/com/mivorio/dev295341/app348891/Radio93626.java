/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending start-service intents,
 * built from action strings that the bound audio service supplies, while a second bound cache
 * service tracks downloads. Both services are bound in onStart and released in onStop; once both
 * are connected, a background task brings each row's cache state in line with the files and the
 * player. Local broadcast receivers registered in onStart feed playback state, position and
 * now-playing text back into the controls. They also feed the playlist manager's load and expand
 * results into the list, which is then reconciled with the service's own playlist object.
 * Context-menu actions set a row as a ringtone, notification or alarm sound after the
 * write-settings and storage permission steps, share it, fetch its metadata into a track-info
 * dialog, or start and manage downloads.
 */
package com.mivorio.dev295341.app348891;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio93626 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it, passing the string
	 * "material", whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
	/**
	 * Background color from onToolbarSwatchReady, painted onto the music controls bar whenever a
	 * swatch other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped track clears the title.
	 */
	private String statusText;
	/**
	 * Set from the binder on connection and cleared only in onDestroy; most UI paths check it for
	 * null because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cache binding guard: onStart binds only while this is false, and onStop unbinds only while
	 * it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one reconciliation runs: startCacheSync creates a task only while this is null, and
	 * onStop cancels and clears it so the next pair of connections starts a fresh one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, reset to 0 for each new track and restored with a
	 * posted scrollTo after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The six track strings are what the track-info dialog shows; an empty or null value hides
	 * that row. They survive recreation through the saved instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose track info is being fetched or is waiting for the playlist. It is saved as a
	 * parcelable so a recreated screen reopens the progress dialog and fetches again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when results arrive.
	 */
	TaskListener loadTask;
	/**
	 * Compared by isNewBadHtml: a live stream whose uri equals this value gets an empty result
	 * without a fetch. Volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager. It selects loading
	 * over building in onCreate, saving in onStop and the ad reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch not opened from a notification. Whichever of updateList or
	 * onServiceConnected first has both a playlist and the service starts track 0 and clears it.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set while a configuration change retains this instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null before the menu exists or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh-animation request made before the menu item existed; onCreateOptionsMenu
	 * starts the animation when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; saved so the dialog content
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private ResultCallbacks resultCallbacks;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resolved in onCreate while still -1; the share fallback names the activity through this id.
	 */
	int activityId = -1;
	/**
	 * Sound request in progress: 1 ringtone, 2 notification, 3 alarm, or -1 for none, with
	 * pendingPosition holding the list row. Both are kept across the permission dialogs and the
	 * settings screen, and are reset to -1 when the flow ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * One Toast is created lazily and reused, with its text replaced for every showToast message.
	 */
	private Toast toast = null;
	/**
	 * Text color for the controls; applyThemeColor replaces it with the color from the toolbar
	 * theme or swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * Alternate color computed from the toolbar theme in applyThemeColor, starting from textColor.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Audio binding guards: onStart binds only when both are false, and onStop unbinds when either
	 * is true, so a bind still in progress is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Context-menu switches: each one adds its menu entry and allows its action in
	 * onContextItemSelected. With a flag false the entry is not offered and a selected one is
	 * ignored.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blink runnable applies next; it flips after each tick so the time text
	 * alternates.
	 */
	private boolean blinkVisible = false;
	/**
	 * Constructed with the activity on the UI thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display when onCreate ran, or -1 if no display was found.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It overrides the
	 * default start at track 0 and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// On binding: keep the service instance, start the cache sync if the cache is also bound,
		// refresh the controls, blink if paused, then settle which playlist object the service and
		// this screen share before any autoplay.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over a reference to the service; the null checks further down cover
			// a reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The cache sync needs both services, so each connection callback tries it; the first
			// call that finds both set starts it.
			startCacheSync();
			updatePlayback();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Restore playlist in case it changed while we were not bound to the service
			if (playlist != null && audioService != null) {
				// A non-empty service list that is the same list replaces ours, so this screen
				// shows the service's current index and state. A null or empty one gets ours
				// instead. A different non-empty list leaves both untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						// 3 matches the PLAYER_TYPE extra sent with the play and start intents.
						audioService.playerType = 3;
						audioService.setPreserveState(false);
						// Update adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPreserveState(false);
				}

				// A track given in the launch intent wins over the default start at track 0. The
				// return keeps both from firing, and both flags are cleared so updateList won't
				// play again. As in updateList, only a stopped player, or one paused on another
				// playlist, is started.
				final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
					return;
				}
				if (shouldAutoPlay) {
					if (idle) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps pointing at the old instance until
		// onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On binding: keep the cache service, call mergeAndDeleteFile on audio_cache.dat, switch
		// to Radio93626_cache.dat, then try startCacheSync, so the sync runs against the file just
		// switched to.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.mergeAndDeleteFile("audio_cache.dat");
			cacheService.switchTo("Radio93626_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			resultCallbacks = null;
		}
	};

	// Toggles the visibility of the current time text while paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		// Each tick flips the time text between visible and invisible; stopBlinking leaves it
		// visible.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		// Updates the seek bar and time text from the service position once a second. It reposts
		// itself only while the service reports playing, so the loop ends by itself on pause or
		// stop.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar when it exists, else on the time view; both post
						// to the UI thread.
						seekBar.postDelayed(Radio93626.this.progressRunnable, 1000L);
					}
					return;
				}
				// Without a seek bar, only the time text follows the position.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio93626.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Station", artist "A", no year and album "B"
	 * gives "Station (A, B)". A web link then gets " " plus its uri appended. With no title the
	 * uri alone is used, and a null item yields the format with an empty argument.
	 */
	private String getListeningText(AudioItem audioItem) {
		String trackingListeningText = "";

		if (audioItem != null) {
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = audioItem.artist;
				String year = audioItem.year;
				String album = audioItem.album;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveMetadata = (haveArtist || haveYear || haveAlbum);
				if (haveMetadata) {
					// Example with all three: title "T", artist "A", year "1999" and album "B"
					// give "T (A, 1999, B)".
					trackingListeningText = trackName + " (";
					if (haveArtist) {
						trackingListeningText += artist;
						if (haveYear) {
							trackingListeningText += ", " + year;
						}
						if (haveAlbum) {
							trackingListeningText += ", " + album;
						}
					} else {
						// Without an artist the year leads: year "1999" and album "B" give "T
						// (1999, B)"; album alone gives "T (B)".
						if (haveYear) {
							trackingListeningText += year;
							if (haveAlbum) {
								trackingListeningText += ", " + album;
							}
						} else {
							if (haveAlbum) {
								trackingListeningText += album;
							}
						}
					}
					trackingListeningText += ")";
				} else {
					trackingListeningText = trackName;
				}
				if (audioItem.isUrl()) {
					if (trackingListeningText.length() > 0) {
						trackingListeningText += " ";
					}
					trackingListeningText += audioItem.uri;
				}
			} else {
				String nameOrFilename = audioItem.uri;
				if (nameOrFilename != null && nameOrFilename.length() > 0) {
					trackingListeningText = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, trackingListeningText);
	}

	/**
	 * Stores the request first, because the permission dialogs and onRequestPermissionsResult read
	 * it later. With storage write access already granted it dispatches at once: for example, code
	 * 2 and row 5 call setRingtone(5, TYPE_NOTIFICATION), and then the pending pair is cleared.
	 */
	private void setSoundWithPermission(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Get necessary permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain to the user why we need permission
				String rationale = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio93626.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										Radio93626.this.pendingRequestCode);
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			// No need for explanation
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Perform sound setting
		switch (requestCode) {
			case 1: {
				this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	/**
	 * Called with fetched metadata. Task state is cleared at once. The dialog work is posted to
	 * the UI thread, where progress dialog 3 is dropped, the fields are filled and dialog 2 opens
	 * scrolled to the top. The analytics label depends on isNewBadHtml for the item's uri.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		this.loadTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio93626.this.removeDialog(3);
					setTrackInfo(audioItem, downloadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", Radio93626.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html", null);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the screen's and the service's playlist objects, which may be one
	 * object, then stores its enum name under PLAYLIST_MODE, the key getShuffleMode reads first. A
	 * toast appears only for a non-empty message, so menu selections that pass null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode through the service, on the local playlist, and under REPEAT_MODE in the named
	 * preferences; as with shuffle, a null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * With a real download result, the title gains the stream title after a blank line: "Station"
	 * and "Song" give "Station", an empty line, then "Song". A five-line block of status,
	 * listeners, peak, maximum and bitrate is also built. Otherwise only the item title is used
	 * and the statistics row stays empty.
	 */
	private void setTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
		String shoutcastText;
		// Compared by identity with what DownloadResult.empty() returns, the value onPrepareDialog
		// passes when a fetch is skipped.
		if (downloadResult != null && downloadResult != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackTitle = downloadResult.getStreamTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + downloadResult.getStreamTitle() : audioItem.title;
			// The first line reads online for any non-zero status and offline for 0; the other
			// lines format the listener counts and bitrate from the result.
			shoutcastText = new StringBuilder()
					.append(getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate))).toString();
		} else {
			this.trackTitle = audioItem.title;
			shoutcastText = "";
		}
		this.trackShoutcast = shoutcastText;
		// Artist, album and year are blanked, so onPrepareDialog hides those rows for every item
		// shown through here.
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = audioItem.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * separate cancel listener covers a dismissal by cancel.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Play is hidden and pause shown only when toggle is true and the service is playing this
	 * playlist; otherwise it is the reverse. Buttons are looked up lazily and skipped when the
	 * layout lacks them.
	 */
	private void updatePlayPauseButtons(boolean toggle) {
		boolean playing = toggle && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty key. The file checked is the
	 * one the cache keeps for that key.
	 */
	private boolean cacheFileExists(String key) {
		return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getPath(key)).exists();
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Write-settings access is granted on a system screen, so OK opens that screen with request
	 * code 50, and onActivityResult resumes the stored request once access is confirmed. Cancel or
	 * dismissal clears the pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		String rationale = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the system screen that grants the WRITE_SETTINGS permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings screen on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev295341.app348891"));
						Radio93626.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void restoreServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When servicePlaylist.matches(this.playlist), the index carry-over is skipped and
				// only the state and setPlaylist steps run.
				if (!servicePlaylist.matches(this.playlist)) {
					// A different list is left alone: the service keeps its playlist and nothing
					// is handed over.
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// Update current track in new playlist to match current service track
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points, in the new
					// playlist, at the item the service is playing. Otherwise the item is looked up
					// in the new playlist, first by item and then by uri.
					if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Current track index is unknown or incorrect; try finding current track in new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// Example: the service index is 4, but row 4 of the new list holds another
					// item, and indexOf finds the playing item at 7, so the new list's current
					// index becomes 7. If neither lookup finds it, -1 fails isValidIndex and the
					// new list keeps its own index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's playback state is copied so the new list's rows reflect it.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service has no playlist, which then receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Reconciles the cache with the list once both services are connected. */
	private void startCacheSync() {
		if (this.audioService != null && this.cacheService != null && this.cacheSyncTask == null) {
			this.cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference from its
			// background thread.
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A foreground of -1 means the text color comes from the toolbar theme; if the theme lookup
	 * returns 0, the previous textColor stays. The text color is then applied to the play, pause,
	 * stop, title and time views, each skipped when missing.
	 */
	private void applyThemeColor(int foreground) {
		// Get text color from theme
		if (foreground == -1) {
			int selectedThemeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (selectedThemeId != 0) {
				foreground = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, selectedThemeId));
				this.textColor = foreground;
			}
		} else {
			this.textColor = foreground;
		}
		this.tintColor = this.textColor;
		int toolbarThemeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			// tintColor starts as the text color and is replaced by the theme's alternate color
			// when a toolbar theme exists.
			this.tintColor = ThemeUtils.getAltColor(ThemeUtils.obtainAttributes(this, toolbarThemeId), this.textColor);
		}
		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		imageView = (ImageView) this.findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ringtoneType is the sound type: 1, 2 or 4. This requires mounted external storage, a valid
	 * position and a non-stream item.
	 */
	private void setRingtone(final int actionPosition, final int ringtoneType) {
		// The literal equals Environment.MEDIA_MOUNTED; without mounted storage, a toast names the
		// sound type and nothing else happens.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(actionPosition)) {
					audioItem = this.playlist.getItem(actionPosition);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams are refused first, then a ringtone on a device without a phone
					// radio; notification and alarm sounds skip the phone check.
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work goes to SetRingtoneService with the item, the playlist's audio
					// folder and the type. SetRingtoneReceiver is registered for that service's
					// RINGTONE_SET and ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
					intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(final String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Marks the row current, then starts playback only when the adapter has an item there and the
	 * service is known: the list goes to the service, and a play intent carries the index.
	 * trackTitleView is nulled because updatePlayback sets the title only while that reference is
	 * null, so it rewrites the title from the service. If the service is not bound yet, binding
	 * starts and onServiceConnected does the update.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setPreserveState(false);

			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", index);
			this.startService(intent);

			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlayback();
		}
	}

	/**
	 * statusText keeps the text for saved state and for comparisons with the no_track string.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int soundType) {
		int resourceId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE: {
					resourceId = R.string.ringtone;
					break;
				}
				case RingtoneManager.TYPE_NOTIFICATION: {
					resourceId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: " + soundType);
				}
			}
		} else {
			resourceId = R.string.alarm_sound;
		}
		return this.getString(resourceId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist from an expander given only the path, the modes and the owner class, with
	 * no resource arrays, unlike the build in onCreate. It parks that playlist in the manager
	 * before the EXPAND intent goes out with the resource array ids and the file name. The
	 * receiver stops the refresh animation started here on PLAYLIST_EXPANDED or on an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Radio93626_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93626/radio_playlist_348891_295341_93626";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio93626_PlaylistManager.setLoadedPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93626_track_files);
		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93626_track_titles);
		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93626_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93626_track_types);
		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93626_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);

		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the row saved by savePlaylistState and performs the one-time autoplay. Without a playlist
	 * or a service, the autoplay flags are left for onServiceConnected.
	 */
	private void updateList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93626));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Activity-private preferences, the same file savePlaylistState writes listIndex into.
		final SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			final int listIndex = state.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			// Example: launched with AutoPlayTrack 3 and the service stopped, track 3 plays. If
			// the service is playing anything, or is paused on this same list, nothing starts, but
			// the request is still used up.
			if (this.autoPlayTrack >= 0) {
				final boolean playingThisPlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// No autoplay is pending, so this returns before clearing anything.
				if (!this.shouldAutoPlay) {
					return;
				}
				final boolean playingThisPlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
					this.playTrack(0);
				}
			}
			this.shouldAutoPlay = false;
		}
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev295341.app348891.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then the screen's playlist, then the service,
	 * then SEQUENTIAL. For example, nothing saved, no playlist and no service give SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = Playlist.shuffleModeOf(getPrefs().getString("PLAYLIST_MODE", null));
		if (savedShuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedShuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index. Called on pause and before a refresh.
	 */
	private void savePlaylistState() {
		// Save current list position in case we're relaunched
		if (this.layoutManager != null) {
			int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					// Also save the current playlist state
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates check this. It is false until the service is bound and a playlist exists,
	 * and false while the service plays some other list.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
	}

	/**
	 * Visibility is forced back on because the blink may have stopped on an invisible tick.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && this.timeCurrentView != null) {
			this.blinkHelper.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M there is no runtime grant for this access, so the check returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The string is Context.TELEPHONY_SERVICE. Only a reported phone type of NONE counts as
	 * unavailable; a missing manager counts as available.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephoneManager = (TelephonyManager) this.getSystemService("phone");
		return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, its action view is expanded now; otherwise
	 * startProgressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		// Start animating refresh button
		boolean waitForRefreshAction;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			waitForRefreshAction = false;
		} else {
			waitForRefreshAction = true;
		}
		this.startProgressWhenReady = waitForRefreshAction;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * The pending flag is cleared too, so a later menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		// Stop animating refresh button
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Runs only while the service plays this playlist. With a current track, the title is
	 * refreshed only when the view reference was cleared, and the position text is set. While
	 * playing, the progress loop starts after any copy already queued on the time view is removed.
	 * The buttons follow isPlaying.
	 */
	private void updatePlayback() {
		if (this.audioService != null && this.isPlayingPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int progress = this.audioService.getPosition();
				this.setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					// One loop at a time: a loop already posted is replaced.
					this.timeCurrentView.removeCallbacks(this.progressRunnable);
					this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist is parked in the manager before the SAVE intent for Radio93626_playlist.json is
	 * sent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.SAVE", null, this,
				Radio93626_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93626_playlist.json");
		Radio93626_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(serviceIntent);
	}

	private void startBlinking() {
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93626", null);
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.isPhoneAvailable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93626_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from the write-settings screen opened by requestWriteSettings. If access is
	 * now granted and a request is pending, it resumes through setSoundWithPermission, which may
	 * still ask for storage access; otherwise the pending pair is cleared. There is no break, so
	 * code 50 also reaches super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
						this.setSoundWithPermission(this.pendingRequestCode, this.pendingPosition);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingPosition = -1;
				}
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play re-sends this screen's playlist and its current index; pause and stop send the
	 * service's own actions. Previous and next go to the service only while it plays this list.
	 * Otherwise they move the local current index and redraw the rows, or show a toast when there
	 * is no list.
	 */
	@Override
	public void onClick(final View clickedView) {
		if (clickedView == null) {
			return;
		}

		final int id = clickedView.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, the index sent is 0.
				intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93626", null);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else {
			if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a
				// saved preference decides the starting point.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row and the group id the action. Groups 1 to 3 set sounds, needing
	 * write-settings access and then storage access. 4 shares, 6 fetches track info, 11 downloads
	 * then plays, 12 downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 stops caching
	 * and 19 deletes. Only 11, once it starts a download, and 14 or 15 reach the analytics event
	 * at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		if (groupId == 1) {
			// A disabled action is consumed without doing anything.
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.setSoundWithPermission(1, index);
					return true;
				}
				// The WRITE_SETTINGS permission is needed first
				this.requestWriteSettings(1, index);
			}
			return true;
		} else if (groupId == 2) {
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.setSoundWithPermission(2, index);
					return true;
				}
				this.requestWriteSettings(2, index);
			}
			return true;
		} else if (groupId == 3) {
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.setSoundWithPermission(3, index);
					return true;
				}
				this.requestWriteSettings(3, index);
			}
			return true;
		} else if (groupId == 4) {
			if (this.shareEnabled) {
				int toastResourceId;
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String text = this.getListeningText(audioItem);
						// Empty text falls back to naming the activity.
						String sharingText = text.length() == 0
								? getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId)) : text;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
					} else {
						toastResourceId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, toastResourceId, Toast.LENGTH_LONG).show();
					}
				} else {
					toastResourceId = R.string.error_no_playlist;
					Toast.makeText(this, toastResourceId, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		} else if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					// pendingItem is set before showDialog(3) because onPrepareDialog for the
					// progress dialog starts the fetch from it.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		} else if (groupId == 11) {
			if (this.playlist == null) {
				return true;
			}
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {
				return true;
			}
			// Create pending intent to run after download completes
			int requestId = IdGenerator.nextId();
			Playlist currentPlaylist = this.playlist;
			String itemTitle = audioItem.title;
			Intent sendIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.PLAY", null, this, AudioService.class);
			sendIntent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", index);
			sendIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null) {
				sendIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			sendIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_MANAGER_PREFIX", Radio93626_PlaylistManager.getActionPrefix());
			if (itemTitle != null && !itemTitle.isEmpty()) {
				sendIntent.putExtra("com.mivorio.dev295341.app348891.extra.TITLE", itemTitle);
			}

			// Lets the playback service load the playlist if it needs to
			Intent managerIntent = Radio93626_PlaylistManager.createLoadIntent(this, "Radio93626_playlist.json");
			// The playback service can fire this pending intent to have the manager load the saved
			// playlist file.
			sendIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.nextId(), managerIntent, 0));

			PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, sendIntent, 0);
			if (autoplayIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}

			// A bound cache service is called directly; otherwise the same request goes out as a
			// DOWNLOAD intent that carries the uri, the autoplay flag and the play pending intent.
			if (cacheService != null) {
				// Download and play from cache
				cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
			} else {
				// The AudioCacheService does the download
				Intent downloadIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT", autoplayIntent);
				startService(downloadIntent);
			}
		} else if (groupId == 12) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				// Only downloadable items that are not live streams are downloaded.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		} else if (groupId == 13) {
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		} else if (groupId == 14 || groupId == 15) {
			playTrack(index);
		} else if (groupId == 16) {
			// Pause applies only to the row that is current in the list the service is playing;
			// group 17 uses the same test for stop.
			if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.playerType = 3;
				audioService.setPreserveState(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		} else if (groupId == 17) {
			if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.playerType = 3;
				audioService.setPreserveState(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		} else if (groupId == 18) {
			// The current row stops playback and zeroes its cache progress. Any other row only has
			// its progress zeroed, and only when the cache is bound. Rows are redrawn only if
			// something changed.
			if (audioService != null && playlist != null) {
				boolean cachingStopped = false;
				if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setPreserveState(false);
					audioService.stopCurrent();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getKey(index), 0);
					}
					cachingStopped = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getKey(index), 0);
					cachingStopped = true;
				}
				if (cachingStopped) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		} else if (groupId == 19) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						// A direct call when the cache is bound, else a DELETE intent with the
						// uri.
						cacheService.deleteDownload(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}

		// Reached only by groups 11, 14 and 15.
		getEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93626", null);
		return true;
	}

	/**
	 * Order matters here. The controls layout is inflated from its stub before the buttons are
	 * looked up. Saved state is restored before the autoplay and load decisions. The playlist is
	 * either loaded by the manager or built here and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93626_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps its own root id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.activityId == -1) {
			this.activityId = ActivityIdResolver.getDefaultId(this);
		}
		// True when the dialog was showing or a fetch was pending; either case forces a fresh
		// playlist load below.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showTrackInfo = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a launcher start gives true; a start from a notification, or a recreation with
		// saved state, gives false.
		this.shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, no second load starts; only the flags and, during an
		// expansion, the refresh animation are restored.
		if (!Radio93626_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93626_track_types, R.array.Radio93626_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A cached playlist is always reloaded while track info is showing
				long maxAge = !this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L;

				// Load playlist and expand when it's loaded
				Intent serviceIntent = new Intent("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.action.LOAD", null, this,
						Radio93626_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93626_playlist.json");
				// 86400000 ms is 24 hours.
				serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(serviceIntent);
			} else {
				// Just build the playlist and display it
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93626/radio_playlist_348891_295341_93626";
				final Playlist.PlaylistExpander filledExpander = expander.loadResources(this, R.array.Radio93626_track_files, R.array.Radio93626_track_titles,
						R.array.Radio93626_track_descriptions, R.array.Radio93626_track_types);
				filledExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				filledExpander.shuffleMode = this.getShuffleMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = this.getClass().getName();
				// Built synchronously from the four resource arrays and shown at once; no manager
				// request is made here.
				this.playlist = filledExpander.build();
				this.updateList();
			}
		} else {
			// A fresh launch has no saved flags, so they are computed from the resources.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93626_track_types,
						R.array.Radio93626_track_files);
			}

			if (Radio93626_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the text color from the toolbar theme.
		this.applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog; both OK and
	 * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it
	 * cancels the running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				class CloseTrackInfoListener implements DialogInterface.OnClickListener {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						Radio93626.this.showingTrackInfo = false;
					}
				}
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new CloseTrackInfoListener())
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								Radio93626.this.showingTrackInfo = false;
							}
						}).create();
			}
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio93626.this.loadTask != null) {
							Radio93626.this.loadTask.cancel(true);
							Radio93626.this.loadTask = null;
							Radio93626.this.pendingItem = null;
							Radio93626.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned to the action bar with its icon, or removed. Refresh stays only when
	 * needRefreshAction is set, and an animation requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// Saves the list position first so updateList can scroll back to it once the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", "Radio93626", null);
				AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", null, null);
				consumed = true;
				break;
			}
			case R.id.repeat_mode_all: {
				consumed = playlist != null;
				if (consumed) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				consumed = playlist != null;
				if (consumed) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				consumed = playlist != null;
				if (consumed) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.share: {
				String sharingText = "";
				// The service's now-playing text is preferred unless it is the no_track string,
				// and a web link appends its uri. Example: text "Song" with uri u gives the
				// listening_to text for "Song", a space, then u. Without a current service track,
				// the local current item is formatted by getListeningText.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						sharingText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (sharingText.length() > 0) {
							sharingText += " ";
						}
						sharingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharingText = this.getListeningText(playlist.getCurrentItem());
				}

				// Empty text falls back to naming the activity.
				String text = sharingText.length() == 0
						? getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId)) : sharingText;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
			default: {
				consumed = false;
				break;
			}
		}
		if (!consumed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				// Title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title string.
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view so scrollTo runs after this preparation
							// returns, once the new text is in place.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio93626.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			// Restored before the playlist has loaded, the fetch waits for it: the playlist
			// receiver shows this dialog again.
			if (item != null && playlist == null) {
				return;
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					// A uri equal to lastBadHtml skips the fetch and shows an empty result at
					// once.
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						MetadataTask task = new MetadataTask(new Radio93626_TrackDownloadListener(this, item));
						this.loadTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				this.pendingItem = item;
				final Radio93626_TrackMetadataCallback listener = new Radio93626_TrackMetadataCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					this.loadTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist.audioFolder;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.loadTask = null;
						this.pendingItem = null;
						// Posted so it runs after this preparation returns.
						if (handler != null) {
							handler.post(new Radio93626_TrackInfoFailureRunnable(this, item));
						}
						return;
					}
				}
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				this.loadTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no item, the failure message is posted and an analytics error is recorded.
			if (handler != null) {
				handler.post(new Radio93626_UnableToGetTrackInfoRunnable(this));
			}
			AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AudioItem null)", null);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reload();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app348891.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		// The seek bar reference is dropped in onStop and looked up again here before
		// updatePlayback uses it.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		this.updatePlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio93626_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			this.toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev295341.app348891.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with repeat OFF and the
	 * saved shuffle mode, reconcile it with the service and redraw. PLAYLIST_NOT_LOADED starts an
	 * expansion. An ERROR with status ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the previous one. It is true when the service is known and has no list
				// or the same list.
				boolean serviceChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio93626_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restoreServicePlaylist(playlist);
					updateList();
					// Resumes a track-info request that onPrepareDialog put off because no
					// playlist existed yet.
					if (pendingItem != null && loadTask == null) {
						showDialog(3);
					}
					// The loaded list is written back through the manager; the expanded branch
					// below skips this step.
					savePlaylist();

					if (serviceChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayback();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio93626_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restoreServicePlaylist(playlist);
					updateList();
					if (pendingItem != null && loadTask == null) {
						showDialog(3);
					}

					if (serviceChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop animation
				stopRefreshAnimation();
				return;
			}
			if (!"com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev295341.app348891.Radio93626.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's list. State changes update
	 * the title, buttons, blinking and rows; position changes move the seek bar and time text.
	 * Now-playing changes set the title, and errors with a message show it as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button and restarts the display at 0:00.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped track clears the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlayback();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						// The position isn't updated while paused, so blink it
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}

				// Update playlist item rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as position 0.
					int position = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// While the service is stopped, a new text is blanked unless the title already
					// reads no_track; an empty or missing text shows no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev295341.app348891.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the cache files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; every read of the playlist and services goes
		 * through it from the background thread.
		 */
		Radio93626 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// For another list the current item is AudioItem.empty(), and the
					// playingThisPlaylist tests below keep the player-state step off every row.
					AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					updated = false;
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem audioItem = activity.playlist.getItem(track);
						if (audioItem != null) {
							String filename = audioItem.uri;
							boolean currentFile = audioItem.matches(currentAudioItem);
							if (activity.cacheService.contains(filename)) {
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								if (cacheItem.pinned) {
									// A pinned entry stays downloaded only when file checks are
									// enabled and its file exists; for example, with checks
									// disabled it is marked not downloaded.
									if (!(checkFiles && activity.cacheFileExists(filename))) {
										activity.cacheService.setDownloaded(filename, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED) {
									if (checkFiles && activity.cacheFileExists(filename)) {
										activity.cacheService.setDownloaded(filename, true);
									} else {
										activity.cacheService.setStatus(filename, CacheItem.ItemKind.NONE);
									}
									updated = true;
								}
								CacheItem.ItemKind state = cacheItem.status;
								// Queued entries restart only when automatic download is enabled
								// and the item is downloadable and not a live stream.
								if (resumeQueued && state == CacheItem.ItemKind.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.ItemKind.PLAYING || state == CacheItem.ItemKind.STREAMING)
										&& (!playingThisPlaylist || !currentFile)) {
									// Stale playing state
									activity.cacheService.setStatus(filename, CacheItem.ItemKind.STOPPED);
									updated = true;
								}
							}
							// The current row gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other player state the row is skipped without a
							// write.
							if (playingThisPlaylist && currentFile) {
								// This item is playing; store the player state
								AudioCacheService service;
								CacheItem.ItemKind newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.ItemKind.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.ItemKind.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.ItemKind.PAUSED;
								}
								service.setStatus(filename, newState);
								updated = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					updated = false;
					// The same file checks as above, without any player-state handling.
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem audioItem = activity.playlist.getItem(track);
						if (audioItem != null) {
							String filename = audioItem.uri;
							if (activity.cacheService.contains(filename)) {
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								if (cacheItem.pinned) {
									if (checkFiles && activity.cacheFileExists(filename)) {
										continue;
									}
									activity.cacheService.setDownloaded(filename, false);
								} else {
									if (cacheItem.status != CacheItem.ItemKind.DOWNLOADED) {
										continue;
									}
									if (checkFiles && activity.cacheFileExists(filename)) {
										activity.cacheService.setDownloaded(filename, true);
									} else {
										activity.cacheService.setStatus(filename, CacheItem.ItemKind.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheServiceLocal = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
