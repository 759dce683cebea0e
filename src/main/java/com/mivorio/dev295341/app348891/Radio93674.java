/*
 * Shows one radio playlist and drives playback of it through a bound AudioService, keeping the
 * list, transport buttons, title and time display in step with what the service reports. The
 * playlist is either built straight from resource arrays in onCreate or delivered by
 * Radio93674_PlaylistManager through local broadcasts. Whichever instance is current lives in the
 * playlist field, which the receivers, click handlers, service callbacks and CacheSyncTask all
 * read and replace. onStart binds the audio and cache services and registers three local
 * receivers; onStop saves, cancels the cache task, unbinds and unregisters, so the service calls
 * here expect the activity to be between those two. Context entries lead to a track details
 * dialog, ringtone setting behind two permission steps, sharing and cache actions, and much of the
 * dialog and menu state is saved to the instance bundle and restored in onCreate.
 */
package com.mivorio.dev295341.app348891;

import android.Manifest;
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

/**
 * Acts as the click listener for the transport buttons wired in onCreate and as the adapter's item
 * click and context menu listener, so list taps arrive in onItemClick and long presses in
 * onItemContextMenu with the row position.
 */
public class Radio93674 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener {
    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; the share paths use it for
     * the fallback display name.
     */
    int activityId = -1;
    private int toolbarColor;
    /**
     * Scroll offset of the details dialog, captured in onSaveInstanceState while the dialog shows
     * and applied in onPrepareDialog after recreation; showTrackInfo resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of details dialog 2; onPrepareDialog hides any of the
     * five sections after the title whose string is null or empty, and all six strings are saved
     * to and restored from the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is set when details are requested and cleared by
     * showTrackInfo, a cancel, a failed asset open or onDestroy, and it is saved as
     * GettingTrackInfo so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Together with pendingTrackIndex, remembers a ringtone, notification or alarm request (code
     * 1, 2 or 3) while a permission prompt or the system settings screen is open; -1 means nothing
     * is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial STREAM value only
     * holds before the first start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so the bundle
     * can carry it across recreation; the receivers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once refreshPlaylistView or the service connection has consumed it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks once for playback
     * of track 0 and is then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * One Toast reused by showToast, so quick successive mode changes replace the text instead of
     * stacking messages.
     */
    private Toast toast = null;
    /**
     * True while details dialog 2 is meant to be visible; its OK button and cancel clear it, it is
     * saved to the bundle, and when restored as true it makes onCreate pass a zero max age to the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Running details fetch, or null; the cancel listener of progress dialog 3 and onDestroy
     * cancel it, and the playlist receiver checks it so a second fetch is not started.
     */
    TaskListener trackInfoTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach the section views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Address of the last stream whose metadata fetch failed; volatile, so a write from any thread
     * is seen by the UI-thread reads in isNotLastBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist goes through the manager service, and so is saved in onStop and rebuilt
     * by the refresh action, instead of being built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    private static boolean initialized = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity for
     * isParentReachable.
     */
    private static ParentReachabilityChecker activityHelper = new ParentReachabilityChecker();
    /**
     * Set when the system asks for a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then replays the animation, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item kept from the last options menu inflation, or null when the menu was built
     * without it or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text;
     * applyThemeColor replaces it.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * shareAllowed gates the Share context entry and its handler; showShareAction decides whether
     * the toolbar share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time display: the blink runnable shows the view when this is true and
     * hides it when false, then flips it.
     */
    private boolean nowPlayingBlinkOn = false;

    /**
     * Service instance taken from the binder in playerConnection; it is set to null in onDestroy
     * but left in place on disconnect, so most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection; CacheSyncTask and the cancel and progress context
     * actions need it, while download and delete fall back to start intents for AudioCacheService
     * when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bindService call that
     * has not been unbound yet, so onStart does not bind twice and onStop knows it must call
     * unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * At most one sync task per start: startCacheSync creates it only while this is null, and only
     * onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * The three Allowed flags decide which set-as entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; it defers dialog work out of onPrepareDialog and out of showTrackInfo's caller.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Current playlist shown by the adapter; the playlist receiver replaces it with the loaded or
     * expanded list, and the service connection replaces it with the service's instance when both
     * hold the same list.
     */
    private Playlist playlist;

    /**
     * Found in onCreate and used without null checks by the receivers and click handlers, so those
     * paths assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onStart and cleared in onStop; the receivers and progressUpdater either look it
     * up again or fall back to the time text when it is null.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the ringtone set and error actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's results: a loaded or expanded list replaces the activity's playlist
     * and may be handed to the service, a missing saved list triggers an expand, and an expand
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no list yet or plays the same
                // list, which decides below whether the service takes the new instance.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // A newly loaded list always starts with repeat off, while shuffle follows the
                // saved PLAYLIST_MODE setting through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current-playlist slot, not
                // through the intent; a null slot leaves the activity's playlist unchanged.
                Playlist loadedPlaylist = Radio93674_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is set, because applyLoadedPlaylist compares the
                    // service's list with the playlist field; only then is the adapter given the
                    // new list.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    // The trackInfoTask check keeps a second fetch from starting while one already
                    // runs.
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        showDialog(3);
                    }
                    // Writes the loaded list back: savePlaylist puts it into the manager's slot
                    // and starts the manager's save action.
                    savePlaylist();
                    // playerType 3 is the player type this activity gives the service on every
                    // call that hands it a playlist.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons, which only change when the service now
                    // plays this list.
                    updatePlaybackUi();

                    // Blink the time display while paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93674_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        showDialog(3);
                    }
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the slot held no list, since the expand has finished
                // either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; an unknown name makes
                // valueOf throw IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expand has a running refresh animation to stop; load and
                        // save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the loaded list to the service while keeping the service's place in it. When the
         * service's list does not match but is the same list, the stored index is kept only if the
         * loaded list has the playing item there; otherwise the item is searched by identity, then
         * by URI. For example, if the service plays item X at index 4 and X sits at index 2 in the
         * loaded list, index 4 fails the check and indexOf returns 2, so index 2 becomes current.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no list in the service there is no position to carry over, so the loaded
                // list is handed over unchanged.
                if (servicePlaylist != null) {
                    Playlist.beginSync();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameList(loadedPlaylist)) {
                            // The service plays a different list, so it keeps that list and its
                            // position, and the loaded list is not given to it.
                            return;
                        }

                        int index = servicePlaylist.getCurrentIndex();
                        // The service's stored index is trusted only while it still points, in the
                        // loaded list, at the item the service is playing. -1 means there is no
                        // current index.
                        if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();

                            // Reselect the same item
                            if (item != null) {
                                // Identity search first, then a URI match, so an item rebuilt with
                                // the same address is still found.
                                index = loadedPlaylist.indexOf(item);
                                if (index == -1) {
                                    // Try based on URI
                                    index = loadedPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1, from an item found neither way or from no current item,
                        // fails isValidIndex, so the loaded list keeps its own current index.
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Copies the service's playback state so the rows can show playing or paused
                    // for the right entry.
                    loadedPlaylist.state = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Follows the audio service's broadcasts and mirrors them in the transport controls, the title
     * and the time display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are dropped, errors included, so playback started from
            // another screen does not change this one.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException and an unknown one IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stops any blinking left from a pause and makes the time text visible
                        // again, since the blink may have left it hidden.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar reference may be null here, so it is looked up before the
                        // reset to 0.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text, so
                        // that text stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display; the
                    // position is left as it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Preparing counts as playing for the buttons so pause is offered at once, and
                    // the position starts again at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, since the adapter marks the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions come from the SEEK_POSITION extra, 0 when absent; without a seek bar
                // only the time text is updated.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. A non-empty text arriving
                // while the service is stopped becomes an empty title when the current title is
                // anything other than no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app348891.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Builds the share text for an item as its title followed by the non-empty album, artist and
     * year in parentheses, then the address for URL items, all wrapped by the listening_to string.
     * For example, title Song, artist Band and year 1999 with no album give Song (Band, 1999); a
     * title with none of the three gives just Song. An item with no title uses its URI alone, and
     * a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            // Build the current now playing text
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistTitle = item.artist;
                String year = item.year;
                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveArtist = artistTitle != null && artistTitle.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText = trackTitle + " (";

                    if (haveAlbum) {
                        nowPlayingText += albumTitle;
                        if (haveArtist) {
                            nowPlayingText += ", " + artistTitle;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artistTitle;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                // URL items also carry their address, after a space when text precedes it.
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93674_activity_title);
    }

    /**
     * Creates the two managed dialogs: 2 shows track details in a reusable view, and 3 is the
     * indeterminate progress shown while they are fetched. onPrepareDialog fills or starts them
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both closing paths clear showingTrackInfo, so the flag saved to the bundle tells
                // whether the dialog was still open.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling the progress cancels the fetch and removes dialog 3, so the next
                // showDialog(3) creates it afresh; without a running task the cancel does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the trackInfo strings into the
     * view, only while showingTrackInfo is set; for 3 it starts the fetch for pendingTrackItem,
     * choosing a stream metadata task, an asset task or a remote task by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // The title always shows, falling back to track_has_no_title when empty.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below follows one rule: heading, divider and text are all shown
                    // when the string is non-empty and all gone otherwise, and a view missing from
                    // the layout is skipped.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after the new text has been laid
                            // out; ScrollView clamps scrollTo to the content height, so scrolling
                            // earlier could land short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 doubles as the trigger for the fetch: each showing starts the task chosen
            // below for the pending item.
            case 3: {
                // Get specific track info
                final AudioItem item = pendingTrackItem;
                // Restored before the playlist has loaded, the fetch waits for it: the playlist
                // receiver shows this dialog again.
                if (item != null && playlist == null) {
                    break;
                }
                if (item != null) {
                    // Live streams go through MetadataTask with the item's URI unless that URI is
                    // the one recorded as failing.
                    if (item.source.isLiveStream()) {
                        // Skip streams whose 7.html already failed
                        if (isNotLastBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            // On an error the stream's address is remembered, so the next request
                            // for it skips the fetch (saved across recreation as "LastBad7Html"),
                            // and the details still show, without listener figures.
                            MetadataTask metadataTask = new MetadataTask(new Radio93674_TrackDownloadListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Goes straight to the details with the empty result, so no network
                            // request is made for a stream that failed before.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // The file's artist, album and year are shown; a file that cannot be read
                        // shows its title and description only.
                        MetadataListener listener = new Radio93674_TrackMetadataCallback(this, item);
                        // Assets are opened from the app's assets, with the file name prefixed by
                        // the playlist's audio folder when one is set; folder radio and uri a.mp3
                        // open radio/a.mp3.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // playlist is non-null here because an item with a null playlist
                                // already left at the earlier break.
                                String playlistAssetFolder = playlist.audioFolder;
                                if (playlistAssetFolder != null && !"".equals(playlistAssetFolder)) {
                                    filename = playlistAssetFolder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Posted rather than done inline, because this runs inside
                                // onPrepareDialog for the very dialog being removed.
                                if (handler != null) {
                                    handler.post(new Radio93674_TrackInfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read by URI
                            // through RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item was pending, for example after a cancel cleared it, so the progress
                    // dialog is closed right after it is shown, with a toast.
                    if (handler != null) {
                        handler.post(new Radio93674_UnableToGetTrackInfoRunnable(this));
                    }
                    // Logged as an analytics error event whenever dialog 3 was shown with nothing
                    // pending.
                    AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AudioItem null)", null);
                }

                break;
            }
        }

    }

    /**
     * Ends a fetch: the pending fields are cleared at once on the calling thread, and the dialog
     * swap is posted to the handler so it runs on the UI thread. The posted work removes progress
     * dialog 3, fills the trackInfo strings from the item and any stream result, and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Only the instance returned by DownloadResult.empty() counts as "no data",
                    // because this is an identity check.
                    if (info != null && info != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        String subtitle = info.getStreamTitle();
                        // With a stream title the dialog title becomes the item title, two line
                        // separators and the stream title; without one, only the item title.
                        trackInfoTitle = subtitle.length() > 0 ? item.title + separator + separator + subtitle : item.title;

                        // Five lines of stream figures: online when status is non-zero and offline
                        // when it is 0, then current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // This path blanks artist, album and year, so those sections are hidden in
                    // dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top instead of at a scroll position left over
                    // from an earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label is decided when the runnable runs, from whatever
                    // lastBadHtml holds at that moment.
                    AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; with lastBadHtml null every
     * non-null URI passes, and a null URI always returns false.
     */
    private boolean isNotLastBadHtml(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside tap goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Set as Ringtone
    private void setAsWithStoragePermission(int requestCode, int trackIndex) {
        // requestCode 1, 2 or 3 selects ringtone, notification or alarm. trackIndex is the track
        // chosen in the context menu. Both pending fields hold -1 when nothing is waiting, and they
        // are always set and cleared together.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is checked next; when it is already granted the request runs at once
        // and the pending pair is cleared, otherwise it waits for onRequestPermissionsResult.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees it first; OK then requests the
            // permission under pendingRequestCode, so the answer reaches
            // onRequestPermissionsResult with the same 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested directly under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types; any
            // other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset request status
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony; the first
     * failed check shows a toast. When all pass, SetRingtoneService is started with the item, the
     * playlist's audio folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the alarm type skips the switch; any type outside the three throws
        // IllegalArgumentException, for example 7 gives Invalid type: 7.
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check returns true; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Used when the app cannot yet write system settings. OK sends the user to the system screen
     * for this package with request code 50, and the answer is handled in onActivityResult; Cancel
     * or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package for the settings screen to
                        // open on it.
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app348891"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request waits, it moves on to the storage step: choosing alarm for track 5 stores 3 and 5,
     * and after a grant setAsWithStoragePermission(3, 5) runs. A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The pending state is cleared after every result, including codes passed to super, so an
     * unrelated permission answer also drops a waiting ringtone request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array, as when the request is interrupted, counts as a refusal
                // and the request is dropped.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request status
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Ignores null or empty messages; otherwise it replaces the text of the single reusable toast
     * and shows it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no color was found; otherwise the controls bar takes the picked color,
     * and the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int popular, int theme) {
        if (popular != -1) {
            toolbarColor = popular;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(theme);
    }

    /**
     * A theme color of -1 falls back to the text color of the toolbar theme attribute, and when
     * that attribute is missing the previous textColor stays. secondaryColor starts as textColor
     * and is replaced by the theme's alternate color when the theme exists.
     */
    private void applyThemeColor(int theme) {
        if (theme == -1) {
            int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, themeResId));
            }
        } else {
            textColor = theme;
        }

        secondaryColor = textColor;
        int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAltColor(ThemeUtils.obtainAttributes(this, themeResId), textColor);
        }

        // Only play, pause, stop, the title and the current time are tinted; each view is skipped
        // when absent from the layout.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved track-info and menu state, reads auto-play
     * wishes from the intent, and starts or performs the playlist load. Binding to the services
     * happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93674_activity_title);

        // The music_controls stub is replaced by radio_controls; with the inflated id set to NO_ID
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that its own size does not depend on the adapter contents, so content
        // changes need not relayout it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean resetPlaylist = false;

        // Resolved only when no id was set before, using the default for this context.
        if (activityId == -1) {
            activityId = ActivityIdResolver.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open details dialog or a pending fetch both set resetPlaylist, which below
            // selects a zero max age for the load.
            resetPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                resetPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text from before recreation, which also stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent receivedIntent = getIntent();
        boolean fromNotification = false;
        if (receivedIntent != null) {
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is wanted only on a fresh start not opened from a notification; a
        // rotation brings a bundle and so turns it off.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Load playlist
        if (!Radio93674_PlaylistManager.isLoading(this)) {
            // Reached only when the manager is not already loading; when it is, no second load
            // starts and the receiver handles the manager's result broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93674_track_types, R.array.Radio93674_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a dialog or fetch is being restored and 86,400,000 ms,
                // that is 24 hours, otherwise.
                long maxAge = 0;
                if (!showingTrackInfo && !resetPlaylist) {
                    maxAge = 86400000L;
                }
                Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.LOAD", null, this, Radio93674_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93674_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A list that cannot be expanded is built here at once from the resource arrays,
                // with automatic updates, the saved shuffle mode and repeat off, and shown without
                // involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93674/radio_playlist_348891_295341_93674";
                Playlist.PlaylistExpander resourceBuilder = builder.loadResources(this, R.array.Radio93674_track_files, R.array.Radio93674_track_titles, R.array.Radio93674_track_descriptions,
                        R.array.Radio93674_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable flag and refresh choice come from the bundle, so they
            // are computed again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93674_track_types, R.array.Radio93674_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand keeps its spinner across recreation; if the menu is not built yet,
            // the request is remembered.
            if (Radio93674_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the display rotation at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color from the toolbar theme until the swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * The ad is loaded into the content layout again once the delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options, keeps or removes the share and refresh actions, and replays a refresh
     * animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set here because startRefreshAnimation needs the item; removing the
        // item clears the reference as well.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar and overflow actions; anything not processed here goes to the superclass,
     * and the method returns false only when neither handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            // Shuffle choices apply and persist even without a playlist, but are not marked
            // processed, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Share text prefers the service's now-playing text when it has a track, with the
            // current URL appended for URL items; otherwise the playlist's current item is
            // described, and when both give nothing the activity's display name is used.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are stored before the list is rebuilt, so
                // refreshPlaylistView can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", "Radio93674", null);
                AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", null, null);
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }

        if (!processed && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other position is played from this list.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93674", null);
    }

    /**
     * Context entries encode the action as the group id and the track position as the item id,
     * which onContextItemSelected reads back; for track 7, Track info is group 6 with id 7.
     * Entries are added only for a valid position.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Create the context menu.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service through its own action
     * strings; prev and next go to the service only when it plays this list and otherwise just
     * move the list's selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        switch (id) {
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.play:
                // Start playing the current track
                if (audioService != null) {
                    // The service is given this list before play, so play switches the service to
                    // it even if it was playing another; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93674", null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without service playback only the local selection moves and the rows are
                    // redrawn; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between sequential and shuffle, starting from the saved setting.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF and only the service and the setting change.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Saves what onCreate reads back under the same keys; the pending item is stored only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * statusText is updated before the view is checked, so the saved state keeps the text even
     * without a view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The key test used across the activity: true only when the service is bound and holds the
     * same list as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Makes trackIndex current, then, when the adapter has an item there and the service is bound,
     * hands this list to the service and starts play through an intent. If the service is not
     * bound yet it is also bound with that intent; otherwise the UI is refreshed right away.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // Start playing the current track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPreserveState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi fetch it again and write the
            // service's now-playing text into it.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index, in this activity's own preferences; commit writes synchronously, so
     * the values are on disk before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to the JSON
     * file afterwards. The manager's slot first receives a built list carrying the path and modes;
     * the spinner starts at once and stops on PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93674_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93674/radio_playlist_348891_295341_93674";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio93674_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93674_track_files);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93674_track_titles);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93674_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93674_track_types);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93674_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list is put into the manager's slot before the save action starts, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.action.SAVE", null, this, Radio93674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93674_playlist.json");
        Radio93674_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect it takes the service from the binder, starts the cache sync, updates the UI and
     * reconciles the two lists: an empty service gets this list, and when both hold the same list
     * the activity switches to the service's instance so they share one current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            startCacheSync();
            updatePlaybackUi();

            // Blink the time display while paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                } else {
                    if (playlist.isSameList(servicePlaylist)) {
                        // Adopting the service's object keeps later index changes in one place;
                        // the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPreserveState(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track from the launching intent takes priority over auto-play of track 0. Each
                // is consumed once. As in refreshPlaylistView, only a stopped player, or one paused
                // on another playlist, is started.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both caches are loaded on every connect. On disconnect, cacheBound is cleared.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The merge of audio_cache.dat runs before the switch to this activity's cache file,
            // and the sync starts after both.
            cacheService.mergeAndDeleteFile("audio_cache.dat");
            cacheService.switchTo("Radio93674_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /**
     * Reconciles the cache with the list once both services are connected.
     */
    private void startCacheSync() {
        // Starts only when both services are connected, so whichever connects second triggers it,
        // and only while no task exists.
        if (audioService != null && cacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to this list and to the service's list, which may be a different object,
     * then stores the mode name as PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save to settings
        SharedPreferences pref = getSettingsPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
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
     * The service gets the repeat mode through its setter and the local list directly, and the
     * name is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save to settings
        SharedPreferences pref = getSettingsPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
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
     * Shows exactly one of play and pause: pause only when the service is playing or preparing and
     * the list is this activity's.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        boolean playing = playingOrPreparing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order of preference: the PLAYLIST_MODE setting, then the activity's list, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.shuffleModeOf(getSettingsPreferences().getString("PLAYLIST_MODE", null));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A named preference file, unlike the per-activity preferences that savePlaybackState uses.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev295341.app348891.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds the two services and registers the three local receivers, each only when not already
     * done; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        Intent intent;
        // serviceStarting is set before bindService so a second onStart does not bind again before
        // the connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            intent = new Intent("com.mivorio.dev295341.app348891.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null, so the next start registers a new one.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio93674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // progressBar was cleared in onStop, so it is looked up again before updatePlaybackUi.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Carries out a context entry: the group id picks the action and the item id is the track
     * index. Items with id -1 and unknown groups go to the superclass; actions that find nothing
     * to do break out and still report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Determine if this is a ringtone, notification sound or alarm sound.
        switch (item.getGroupId()) {
            case 1:

                // Set ringtone
                if (ringtoneAllowed) {
                    // Writing system settings is checked first; without it, the request waits for
                    // the settings screen before the storage permission step.
                    if (canWriteSettings()) {
                        setAsWithStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:

                // Set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:

                // Set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4: {

                // Share the selected track
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6: {

                // Show track details
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Showing dialog 3 starts the fetch for this item in onPrepareDialog.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download then play: an intent that would start playback of this track is wrapped in
            // a PendingIntent and given to the cache service, or put on a download intent when
            // that service is not bound.
            case 11: {

                // Download the selected track and then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct, since getService
                        // with an equal intent and the same request code would return an existing
                        // one.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev295341.app348891.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_MANAGER_PREFIX", Radio93674_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev295341.app348891.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio93674_PlaylistManager.createLoadIntent(this, "Radio93674_playlist.json");
                        // The manager's load intent for the saved file travels inside the play
                        // intent as its own PendingIntent.
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93674", null);
                        return true;
                    }
                }
                break;
            }
            case 12: {

                // Download the selected track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it the case breaks out.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:

                // Play track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93674", null);
                return true;
            // Pause, and stop below, act only when the service plays this list and this track is
            // its current one.
            case 16: {

                // Pause the current track
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                // Stop playing the current track
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Resets the stored progress of the track to 0; when it is the track playing from this
            // list, playback is stopped first. Rows are redrawn only when something changed and an
            // adapter exists.
            case 18: {
                boolean cacheChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPreserveState(false);
                        audioService.stopCurrent();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(trackIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getKey(trackIndex), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {

                // Delete the file
                if (playlist != null) {
                    // Deletion goes to the bound cache service, or to AudioCacheService through a
                    // start intent when it is not bound.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Attaches the list to the adapter, scrolls to the saved first row, then consumes any pending
     * auto-play. With no service yet, the auto-play flags stay set for the service connection to
     * handle.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // This may not be initialized yet
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93674);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An intent track wins over track 0. Play starts only when the service is stopped, or
            // paused on another list, and either way the wish is dropped; a fresh launch with the
            // service stopped plays track 0, while one with the service playing another list plays
            // nothing.
            if (autoPlayTrack >= 0) {
                boolean playerPlaylistDifferent = !playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playerPlaylistDifferent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playerPlaylistDifferent = !playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playerPlaylistDifferent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: autoPlayOnStart is already false.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache task, unbinds, unregisters the receivers, and drops view references that onStart and
     * the setters look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio93674_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop asynctasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService needs a matching bindService, so a bind still in flight counts as well.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running details fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ads are reloaded on restart only when the list is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reload();
        }
    }

    /**
     * Marks a configuration change in progress; the mark stays until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expanding the action view shows the refresh progress; without a menu item yet, the request
     * is kept in progressStartPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only acts when the service plays this list. It writes the title when the view reference was
     * cleared, sets the time (0:00 for no track or a position of -1), starts the one-second
     * updater while playing, and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                // Periodically update the progress bar if necessary
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // One loop at a time: a loop already posted is replaced.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays, moving the seek bar and time text to
     * the service position, and stops once playback stops. Without a seek bar it posts on the time
     * text instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPosition;
                if (progressBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Keep checking the track progress unless we aren't playing anymore
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // Keep checking the track progress unless we aren't playing anymore
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the time display on each tick to make it blink
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        // BlinkHelper runs this on each tick between its start and stop calls.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (nowPlayingBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                nowPlayingBlinkOn = !nowPlayingBlinkOn;
            }
        }
    });

    /**
     * Reconciles the cache records with the playlist off the UI thread, then redraws the rows on
     * the UI thread if anything changed. It reads the activity's fields directly, so activity must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93674 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // An entry counts as cached only when caching is enabled, the record names a file,
                // and that file exists at the service's path.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list no track is current, so the empty item
                    // is what the rows are compared with.
                    boolean playingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem audioTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackIndex;

                    int count = activity.playlist.size();
                    for (trackIndex = 0; trackIndex < count; trackIndex++) {
                        // The cancel from onStop is checked before each item, so the loop ends at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = playingPlaylist && item.matches(audioTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone is marked not downloaded; a
                                // pinned entry whose file exists is left alone.
                                if (cacheItem.pinned) {
                                    boolean cached = cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED) {
                                    boolean cached = cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                    if (cached) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemKind.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.ItemKind state = cacheItem.status;
                                // Queued entries are downloaded only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autodownload && state == CacheItem.ItemKind.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.ItemKind.PLAYING || state == CacheItem.ItemKind.STREAMING) &&
                                        !currentTrack) {
                                    // An entry left as playing or streaming for a track that is no
                                    // longer current is set to STOPPED.
                                    state = CacheItem.ItemKind.STOPPED;
                                    activity.cacheService.setStatus(uri, state);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; other states leave it as it is.
                            if (currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheChanged = true;
                                        activity.cacheService.setStatus(uri, CacheItem.ItemKind.STREAMING);
                                    } else {
                                        cacheChanged = true;
                                        activity.cacheService.setStatus(uri, CacheItem.ItemKind.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheChanged = true;
                                    activity.cacheService.setStatus(uri, CacheItem.ItemKind.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, with no queued, playing or
                    // stopped updates.
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED) {
                                    boolean cached = cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                    if (cached) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemKind.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        /**
         * Redraws the rows only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

}
