/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, so service references are
 * only usable between these two calls. When the playlist is not expandable it is built at once
 * from resource arrays; otherwise Radio93627_PlaylistManager loads or expands it, and its
 * broadcasts replace the playlist field, reconcile it with the service's list and redraw the rows.
 * Once both services are connected, a background CacheSyncTask reconciles cache entries with the
 * list. Context-menu actions play, download, share, fetch track info into a dialog, or set a track
 * as a ringtone, notification or alarm sound after permission checks.
 */
package com.mivorio.dev295341.app348891;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio93627 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener
{
    /**
     * Dialog ids for the legacy showDialog API: onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every show to fill the info dialog or to start the metadata fetch
     * behind the progress dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It differs
     * from the RC_ values 1 to 3, which come back through onRequestPermissionsResult instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These codes serve two roles: they are the request codes for the storage permission prompt
     * and the value kept in pendingPermissionRequest, so onRequestPermissionsResult and
     * onActivityResult can map them back to a RingtoneManager sound type.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;

    /**
     * Group ids for context-menu entries; onContextItemSelected switches on the group and reads
     * the list position from the item id. onItemContextMenu adds the TRACK_INFO, RINGTONE,
     * NOTIFICATION, ALARM and SHARE groups; the other groups are handled in onContextItemSelected
     * as well.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REMOVE = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean defaultFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" so the title comes back after
     * recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first connection,
     * so almost every use checks it directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task exists at a time. startCacheSync creates one only while this is null,
     * and the field is not cleared when the task finishes, so one sync runs per onStart/onStop
     * cycle; onStop cancels it and resets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. It is saved and restored so a
     * rotation reopens the dialog at the same place; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text of the track info dialog. showTrackInfo
     * fills them, onSaveInstanceState saves them, and onPrepareDialog hides any row whose string
     * is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It stays non-null while a fetch is pending and is saved as
     * "GettingTrackInfo", so a recreated activity restarts the fetch; showTrackInfo clears it when
     * the result is shown.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in flight. The progress dialog's cancel and onDestroy both cancel it, and the playlist
     * receiver re-shows the progress dialog only while this is null.
     */
    TaskListener trackInfoTask;
    /**
     * Address that isNewHtml treats as already failed. volatile makes a write on any thread
     * visible to the next read on the UI thread; the value is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from the playlist manager rather than plain resource arrays. It
     * controls saving in onStop and the ad reload in onRestart, and it is restored from the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once the playlist and the service are both ready. It is set
     * only on a fresh launch that did not come from a notification, and it is consumed once by
     * refreshPlaylistView or onServiceConnected.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; both of that dialog's dismissal paths clear it, and
     * onPrepareDialog skips filling the rows when it is false.
     */
    boolean showingTrackInfo;

    /**
     * List this activity shows. It is replaced wholesale by the playlist receiver, and may be
     * swapped for the service's own instance in onServiceConnected, so other objects should not
     * cache it.
     */
    private Playlist playlist;
    private ResultCallbacks cacheRequest;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share actions use it to name
     * the station when no track text exists.
     */
    int activityId = -1;
    /**
     * pendingPermissionRequest and pendingTrackIndex hold a sound request (an RC_ code and a row)
     * that waits on a permission prompt; -1 means none. Every outcome of a prompt resets both to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again in every onStart because the setting can change while the app is running.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private int controlColor = 0xdfffffff;
    private int controlAltColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only if both are false, and onStop unbinds if either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main looper; showTrackInfo and the failure
     * runnables use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Row to play taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayIndex = -1;

    /**
     * Playback service connection. On connect it stores the service, tries to start the cache
     * sync, refreshes the controls, then either hands this activity's list to the service or
     * adopts the service's copy, and finally handles any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder binder)
        {
            // The stored reference may still be null here; the following steps check audioService
            // before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Needs both services; whichever of the two connections completes last actually starts
            // the task.
            startCacheSync();
            updatePlaybackUi();
            if (audioService != null)
            {
                // A service paused on this list must show the blinking time even if no Paused
                // broadcast arrives while the activity is visible.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // Make sure blinking happens
                    if (blinker != null) blinker.start();
                }
            }
            // Three cases follow. An empty service gets this list; a service holding the same list
            // gets adopted, so the rows show the service's current index and state; a service
            // playing another list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0)
                {
                    // Service has no playlist yet - set it up with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                }
                else if (playlist.isSameList(serviceList))
                {
                    // From here on the activity and the service share one Playlist object, so
                    // index changes made by either side are seen by both.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the launching intent wins over the play-from-the-top
                // request. Both are cleared after use so a later reconnect does not start playback
                // again. As in refreshPlaylistView, only a stopped player, or one paused on another
                // list, is started.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
                if (autoPlayIndex >= 0)
                {
                    if (idle) playTrack(autoPlayIndex);
                    // Example: an intent with AutoPlayTrack 5 and a stopped service plays row 5;
                    // with the service paused on this list, idle is false and nothing starts, yet
                    // the index is still cleared.
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it points the cache at this activity's data file and
     * tries the sync; on disconnect it drops the pending cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // These two calls run in this order on every connection: the file "audio_cache.dat" is
            // passed to mergeAndDeleteFile first, and only then is the service switched to this
            // activity's own file.
            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.switchTo("Radio93627_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the time label's visibility. blinkVisible starts false, so the first tick
     * hides the label and the next shows it; the Playing, Preparing and Stopped handlers stop the
     * blinker and force the label visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Make the time text blink
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It posts itself again only while isPlaying is
     * true, so the loop ends by itself on pause or stop; updatePlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    // getPosition returns -1 when no position is known; that case shows "0:00"
                    // instead of a formatted time.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Run this again if the MediaPlayer is still playing
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time label is updated, and the loop is then
                    // posted on that label instead of the bar.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    // Run this again if the MediaPlayer is still playing
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. The title gets a parenthesised list of the non-empty album,
     * artist and year, a URL item also gets its address, and an item without a title falls back to
     * its address alone; the result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Night", album empty, artist "Ann", year "1999" gives "Night
                // (Ann, 1999)"; with only an album "Live" it gives "Night (Live)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isUrl())
                {
                    // Append the stream address
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // No title: the address is used as is, without the isUrl test applied above.
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks storage permission before setting a sound. With permission it calls
     * setTrackAsSoundType at once and clears the pending pair; otherwise it keeps the pair and
     * asks, either after a rationale dialog or directly, and the answer arrives in
     * onRequestPermissionsResult with the RC_ code as request code.
     */
    private void setTrackAsSound(int type, int trackIndex)
    {
        // Save type to return to after permission request
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // WRITE_SETTINGS has already been checked by the caller; this is the second permission in
        // the chain.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Need to show rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // pendingPermissionRequest still holds the type here, so it becomes
                            // the request code that onRequestPermissionsResult switches on.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio93627.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal ends the chain, so the pending pair is cleared to stop
                                // onActivityResult from replaying it.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Back button was pressed
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Do not need to show rationale; just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // The permission has already been granted
            switch (type)
            {
                // An unknown type matches no case, sets nothing, and still clears the pending pair
                // below.
                case RC_SET_RINGTONE:
                    setTrackAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RC_SET_NOTIFICATION_SOUND:
                    setTrackAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RC_SET_ALARM_SOUND:
                    setTrackAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // Runs on UI thread
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Both null and the object returned by DownloadResult.empty() (compared by
                    // reference) lead to the plain title form with no statistics.
                    if (result != null && result != DownloadResult.empty())
                    {
                        // Track info was returned
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Station" and stream title "Song" give "Station",
                        // two line separators, then "Song"; an empty stream title leaves just
                        // "Station".
                        trackTitle = (result.getStreamTitle().length() > 0) ? item.title + lineSep + lineSep + result.getStreamTitle() : item.title;

                        // Build the Shoutcast string
                        StringBuilder sb = new StringBuilder();

                        // Status is added at the beginning (the first line)
                        String statusDesc = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(statusDesc).append(lineSep);

                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        sb.append(listeners).append(lineSep);

                        listeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        sb.append(listeners).append(lineSep);

                        listeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        sb.append(listeners).append(lineSep);

                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        sb.append(bitrate);

                        trackShoutcast = sb.toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // These strings are blanked, so onPrepareDialog hides the artist, album and
                    // year rows for every item shown through here.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label depends on whether the item's address still passes isNewHtml at
                    // the time the dialog is shown.
                    AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be separate
     * objects, and stores its name under PLAYLIST_MODE so getShuffleMode returns it on the next
     * build. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
        }
        // commit() writes synchronously on the calling thread.
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name()).commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list and stores its name under
     * REPEAT_MODE. The playlist receiver still resets a loaded or expanded list to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name()).commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the which argument; the back key
     * goes to onCancel instead, so both listeners must clear any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onBtnClick, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onBtnClick).setNegativeButton(android.R.string.cancel, onBtnClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows the pause button only when the argument is true and isPlayingPlaylist holds, otherwise
     * the play button; the two views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean animate)
    {
        final boolean showPauseButton = animate && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null address other than the last failed one; a null address gives false, so
     * a live item without an address shows its info without a network fetch.
     */
    private boolean isNewHtml(String text)
    {
        return text != null && !text.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to grant WRITE_SETTINGS on the system screen; the
     * return lands in onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which replays
     * setTrackAsSound from the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        // Save type to return to after permission request
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the system activity that will allow the user to grant permission to the app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this package directly rather
                        // than the list of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app348891"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Back button was pressed
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its current track. If the service
     * plays a different list, nothing is handed over. If it plays an older copy of this list, the
     * playing item is located in the new list and made current, and the service's state is copied
     * across.
     */
    private void synchronizePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.beginSync();
                // When the service list matches the activity's list, no reindexing is done; only
                // the state is copied and the new list handed over.
                if (!serviceList.matches(this.playlist))
                {
                    // A different list stays with the service: this return also skips setPlaylist
                    // below.
                    if (!serviceList.isSameList(newList))
                    {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if the new list's item there is still
                    // the item it plays. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by address. Example: a reload inserts a track
                    // at the top, so the playing track moves from 3 to 4, and indexOf finds 4.
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so rows drawn from the new list show the same playing
                // or paused marker.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /** Reconciles the cache with the list once both services are connected. */
    private void startCacheSync()
    {
        // Starts only when both services are present and no task exists for this cycle; it is
        // called from each connection callback for that reason.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Created once with empty text, then reused with setText, so rapid messages update the
            // same toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the text colour of the toolbar theme, otherwise the given colour. The colour is
     * applied as an SRC_IN tint to the play, pause and stop icons and as text colour to the title
     * and time labels.
     */
    private void applyThemeColors(int color)
    {
        int themeResId;
        // When the theme resource is 0 and -1 was passed, controlColor keeps its current value.
        if (color == -1)
        {
            // set the default colors
            themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, themeResId));
            }
        }
        else
        {
            controlColor = color;
        }

        controlAltColor = controlColor;
        themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            controlAltColor = ThemeUtils.getAltColor(ThemeUtils.obtainAttributes(this, themeResId), controlColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item, and a
     * phone radio (for ringtones only); the first failed check shows a toast. On success the item,
     * audio folder and sound type go to SetRingtoneService, whose results come back as local
     * broadcasts.
     */
    private void setTrackAsSoundType(int trackIndex, int type)
    {
        Intent service;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        // Cannot set live stream as ringtone or alarm
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Cannot set ringtone on wifi-only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Any failure from here on is reported by the service through its ERROR
                        // broadcast, not by this method.
                        service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        service.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear it, unlike
     * trackTitleView.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays one row. The list cursor is moved, the row is read back through the adapter, the
     * service gets this list and a play intent with the index, and the activity binds if needed.
     * Nothing is sent when the adapter has no item there or the service is not yet connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is used without a null check, so this must not run before onCreate sets it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            // Now select the track using the index
            audioService.playerType = 3;
            audioService.setPreserveState(false);

            Intent playAt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAt.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
            startService(playAt);
            // Clearing the view reference makes updatePlaybackUi look the title view up again and
            // set it from the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent; the connection
            // callback later refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playAt, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text is saved even when the
     * view is missing.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            // Callers pass only RingtoneManager TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION;
            // any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event": the lower-cased type name followed by "_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty expander
     * configured like the one in onCreate is published through setCurrentPlaylist, then EXPAND
     * carries the array ids and file name; PLAYLIST_EXPANDED or ERROR comes back to the playlist
     * receiver, which stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93627_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93627/radio_playlist_348891_295341_93627";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Must be published before startService so the manager finds the expander when it handles
        // the intent.
        Radio93627_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93627_track_files);
        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93627_track_titles);
        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93627_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93627_track_types);
        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93627_playlist.json");
        // With this flag the expanded list is also written to the JSON file, so the next LOAD can
        // read it.
        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list and applies any pending auto-play. The adapter is
     * created once and only given new lists after that; the scroll position saved by
     * savePlaybackState is restored; auto-play runs only once both the list and the service exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93627));
        }
        else
        {
            // Replace the existing playlist in the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Position the list view at the same place as before
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the file private to this activity, separate from getAppPreferences.
        if (appPrefs != null)
        {
            int index = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                // Autoplay if the service is stopped, or paused on another playlist
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !sameList). A stopped service
                // always autoplays, and a paused one only when it was paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else
            {
                // Without a pending request nothing further happens and autoPlayPending keeps its
                // value.
                if (!autoPlayPending)
                {
                    return;
                }
                // Autoplay the first track if the service is stopped, or paused on another playlist
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            // Reached after both branches, so an explicit AutoPlayTrack index also cancels the
            // play-from-the-top request.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev295341.app348891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the stored mode name, then the local list's mode, then the service's mode, then
     * SEQUENTIAL when neither object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.shuffleModeOf(getAppPreferences().getString("PLAYLIST_MODE", null));
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row (0 if none), plus the list state and current index when
     * a playlist exists. Nothing is written before the layout manager is set.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, for example while the list is
            // empty.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null)
            {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as the activity, whether it is playing, paused or
     * stopped; it also guarantees audioService is non-null.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && this.playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install, so this returns true there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Permission must be requested but can be granted from within Settings
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a late onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only while the service holds this list. The title is taken from the
     * service only when trackTitleView is null; the time is refreshed and the polling loop
     * restarted while playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // A non-null view means the title was already set by a broadcast or a restore, so
                // it is not overwritten here.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                // Run this again if the MediaPlayer is still playing
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // One loop at a time: a loop already posted is replaced.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            // Passing isPlaying makes the pause button appear only while the service is actually
            // playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current list through setCurrentPlaylist before the SAVE intent, so the manager
     * writes this object to the JSON file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.action.SAVE", null, this, Radio93627_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93627_playlist.json");
        Radio93627_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playTrack is
     * called.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93627", null);
    }

    /**
     * Builds the row menu. The item id of each entry is the row position, which
     * onContextItemSelected reads back. Track info appears only when the row has an item; each
     * sound and share entry appears only when its flag is set, and the ringtone entry also needs
     * phone service.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * request is pending, setTrackAsSound runs again and goes on to the storage permission check;
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // Returning from Settings after granting WRITE_SETTINGS
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    // Redo whatever it was that wanted to write settings but didn't have permission
                    setTrackAsSound(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands this list to the service and starts it at the
     * list's current index. Previous and next go through the service when it holds this list, else
     * they move the local cursor only. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null) return;

        final int btnId = view.getId();
        if (btnId == R.id.play)
        {
            if (audioService != null)
            {
                // Pressing play switches the service to this list even when it was playing another
                // one.
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                final Intent playAt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at row 0 when there is no playlist; getCurrentIndex may also return -1
                // when no row is current.
                int startIndex = 0;
                if (this.playlist != null)
                {
                    startIndex = playlist.getCurrentIndex();
                }
                playAt.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", startIndex);
                playAt.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                startService(playAt);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93627", null);
            }
        }
        else if (btnId == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (btnId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (btnId == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previous);
            }
            else if (this.playlist != null)
            {
                // Without the service only the highlighted row moves; notifyDataSetChanged redraws
                // the marker.
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (btnId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            }
            else if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (btnId == R.id.indicator_shuffle)
        {
            // Anything other than SEQUENTIAL counts as on, so the toggle turns it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (btnId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches row menu choices by group, taking the row from the item id; -1 is passed to the
     * superclass. Every handled group returns true even when its checks fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (this.playlist != null)
                {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // Both kinds of item take the same path here; onPrepareDialog chooses the
                        // fetch by item kind when the progress dialog is shown.
                        if (selectedItem.source.isLiveStream())
                        {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                        else
                        {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Two permissions are chained: WRITE_SETTINGS here, then storage inside
                    // setTrackAsSound.
                    if (canWriteSettings())
                    {
                        setTrackAsSound(RC_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestSettingsPermission(RC_SET_RINGTONE, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(RC_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestSettingsPermission(RC_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(RC_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestSettingsPermission(RC_SET_ALARM_SOUND, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    int errorMessage = 0;
                    Intent share = null;
                    if (this.playlist == null)
                    {
                        errorMessage = R.string.error_no_playlist;
                    }
                    else
                    {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // buildNowPlayingText always wraps its text in listening_to; the
                            // fallback below names the station instead.
                            String body = buildNowPlayingText(selectedItem);
                            if (body.length() == 0)
                            {
                                body = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else
                        {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    }
                    if (share != null)
                    {
                        startActivity(share);
                    }
                    else
                    {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93627", null);
                return true;

            case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE:
                if (this.playlist != null)
                {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // downloads started one after the other do not reuse one PendingIntent
                        // with the other's extras.
                        int rcPlayBtn = IdGenerator.nextId();
                        final Playlist listBeforePlay = this.playlist;
                        final String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                        if (listBeforePlay != null)
                        {
                            playIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_ID", listBeforePlay.id);
                        }
                        playIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_MANAGER_PREFIX", Radio93627_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev295341.app348891.extra.TITLE", trackTitle);
                        }
                        // A nested PendingIntent that reloads the saved JSON playlist travels with
                        // the play intent, so the service can rebuild the list when the download
                        // finishes.
                        Intent playlistLoadIntent = Radio93627_PlaylistManager.createLoadIntent(this, "Radio93627_playlist.json");
                        playIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, rcPlayBtn, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // With the service bound the download is started directly; otherwise
                            // the same request goes out as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                // The AudioCacheService is not bound; ask it to download via an intent
                                Intent downloadIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93627", null);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (this.playlist != null)
                {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(selectedItem.uri);
                        }
                        else
                        {
                            // The AudioCacheService is not bound; ask it to download via an intent
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback here, unlike
                // download and delete.
                if (this.playlist != null && this.audioCacheService != null)
                {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                if (this.playlist != null)
                {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteDownload(selectedItem.uri);
                        }
                        else
                        {
                            // The AudioCacheService is not bound; ask it to delete via an intent
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", selectedItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_PAUSE:
                // Acts only when the row is the current track of the list the service holds; a
                // pause for any other row is ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrent(position))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setPreserveState(false);
                    final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                return true;

            case CONTEXT_MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(position))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setPreserveState(false);
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                return true;

            // Resets the row's stored cache progress to 0, first stopping playback when the row is
            // the current track of the service's list; the rows are redrawn only if something was
            // changed.
            case CONTEXT_MENU_GROUP_REMOVE:
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean updateAdapter = false;
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrent(position))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setPreserveState(false);

                        // Stop the player if it is playing this track
                        this.audioService.stopCurrent();
                        if (this.audioCacheService != null)
                        {
                            // The progress is keyed by playlist.getKey(position), not by the
                            // item's address.
                            this.audioCacheService.setProgress(this.playlist.getKey(position), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getKey(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in order: control bar, buttons, list, saved state, intent extras, then the
     * playlist. If the manager is busy, its broadcasts will deliver the list. If the list is
     * expandable a LOAD is started and its result arrives as a broadcast. Otherwise the list is
     * built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93627_activity_title);

        // The controls must be inflated before the buttons are looked up below, or findViewById
        // would not find them.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id from its own root view instead of taking
            // the stub's inflated id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // activityId is resolved once, before any share text needs it.
        if (activityId == -1)
        {
            activityId = ActivityIdResolver.getDefaultId(this);
        }
        // Set when the saved state shows the dialog open or a fetch pending; either one sets the
        // refresh age to 0 below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title here keeps it visible before the service reconnects and sends
            // new text.
            if (this.statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean sentFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Example: a fresh launch with AutoPlayTrack 2 sets autoPlayIndex to 2 and
            // autoPlayPending to true; the index wins later and both are cleared.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            sentFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A notification tap or a recreation never auto-plays the first track.
        autoPlayPending = (savedInstanceState == null && !sentFromNotification);

        // When the manager is already working on this list, starting another load is skipped and
        // the flags are restored or recomputed below.
        if (!Radio93627_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93627_track_types, R.array.Radio93627_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Refresh if it is more than 24 hours old (86400000 milliseconds),
                // but not while track info is shown or being fetched
                long maxAge = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000 : 0;
                Intent loadIntent = new Intent("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.action.LOAD", null, this, Radio93627_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93627_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // A plain resource list is built here on the UI thread and shown at once, with no
                // broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93627/radio_playlist_348891_295341_93627";
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Radio93627_track_files, R.array.Radio93627_track_titles, R.array.Radio93627_track_descriptions, R.array.Radio93627_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the flags come from the saved state, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93627_track_types, R.array.Radio93627_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion still running from before recreation keeps the spinner going until
            // PLAYLIST_EXPANDED or ERROR arrives.
            if (Radio93627_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme's own colours; onToolbarSwatchReady may apply other colours later.
        applyThemeColors(-1);
    }

    /**
     * Builds each dialog once. The info dialog clears showingTrackInfo on both OK and back. The
     * progress dialog, when cancelled, cancels the fetch and removes itself so it is built fresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        LayoutInflater inflater;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // A cancel with no task running leaves the dialog and the pending item in
                        // place.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Adjusts the inflated menu: share is kept as an always-visible action or removed, and refresh
     * is kept only when needRefreshAction is set. refreshItem is captured so a spinner requested
     * earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction)
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed, such as one from onCreate
            // while an expansion was running.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference, so connection callbacks that arrive
     * later find audioService null.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions. Share builds its text from the service's now-playing text, then from
     * the list's current row, then from the station name. Refresh saves the scroll position and
     * expands the list. Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String body = "";
                // The now-playing text is skipped when it equals no_track; a URL item still adds
                // its address.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isUrl())
                        {
                            // Append the stream address
                            if (body.length() > 0)
                            {
                                body += " ";
                            }
                            body += currentItem.uri;
                        }
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    body = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Reached when neither source gave text, for example with no service track and no
                // current row.
                if (body.length() == 0)
                {
                    body = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(share);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first, so refreshPlaylistView can restore it when
            // PLAYLIST_EXPANDED replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", "Radio93627", null);
                AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", null, null);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving here keeps the scroll position and track for the next refreshPlaylistView, even if
     * the process is killed while in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current scroll position to use later
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each row and hides any row whose
     * string is empty. For the progress dialog it starts the fetch that fits the item: stream
     * statistics for a live stream, file tags for an asset, or a remote fetch otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog may be prepared during a restore while it is closed; nothing is filled
            // then.
            if (!this.showingTrackInfo || this.trackInfoView == null)
            {
                return;
            }
            // A missing title is shown as track_has_no_title rather than an empty row.
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // The artist, album, year, statistics and description rows below follow one pattern: a
            // heading, a divider line and a text view, all shown or all hidden together.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posting waits for layout, so scrollTo applies to the measured text
                        // rather than an empty view.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            final AudioItem track = trackInfoItem;
            // Restored before the playlist has loaded, the fetch waits for it: the playlist
            // receiver shows this dialog again.
            if (track != null && playlist == null)
            {
                return;
            }
            if (track != null)
            {
                // A live stream whose address already failed skips the network and shows the
                // dialog with no statistics.
                if (track.source.isLiveStream())
                {
                    // Try to get Shoutcast data
                    if (isNewHtml(track.uri))
                    {
                        this.trackInfoItem = track;
                        // The task is stored before it runs so a cancel of the progress dialog can
                        // reach it.
                        final MetadataTask task = new MetadataTask(new TrackDownloadListener(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else
                    {
                        // Show track info without Shoutcast data
                        showTrackInfo(track, DownloadResult.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = track;
                    final TrackMetadataCallback callback = new TrackMetadataCallback(this, track);
                    // Example: audio folder "music" and item address "a.mp3" open the asset
                    // "music/a.mp3"; an empty folder opens "a.mp3".
                    if (track.isAsset())
                    {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.trackInfoTask = task;
                        try
                        {
                            String assetPath = track.uri;
                            String audioFolder = this.playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            final AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException ex)
                        {
                            // Opening the asset failed: the fetch state is cleared and the failure
                            // is reported on the UI thread through the handler.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new TrackInfoFailureRunnable(this, track));
                            }
                        }
                    }
                    else
                    {
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            }
            else
            {
                // No item is pending, for example after a cancel; an error is shown and logged
                // instead of an empty dialog.
                if (this.handler != null)
                {
                    this.handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AudioItem null)", null);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type and uses the stored row. A denied or cancelled
     * prompt gives an empty or denied result and does nothing. The pending pair is cleared for
     * every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RC_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RC_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RC_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdLoader.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's strings, the pending fetch item and the menu and refresh flags, so
     * onCreate can rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending fetch is saved; onCreate treats its presence as a fetch in progress and
        // restarts it later.
        if (this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            // The scroll is read from the live view only while the dialog is shown; otherwise the
            // last stored value is kept.
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three receivers, looks up the seek bar again and
     * refreshes the controls. onStop reverses each step, so the pair must stay balanced.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the setting here because it might change while the app is running
        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // Both flags are checked so a bind already in progress, for example one started by
        // playTrack, is not repeated.
        if (!this.serviceBound && !this.serviceBinding)
        {
            // Bind to the AudioService if it is not already bound
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service is done here without a start intent; the connection callback
        // selects the cache file.
        if (!this.cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // it, so one registration exists per start.
        if (this.audioServiceReceiver == null)
        {
            // Filter for the local broadcast from the AudioService
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            // Filter for the local broadcast from the SetRingtoneService
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Looked up again because onStop cleared it; it may be null when the layout has no seek
        // bar.
        this.progressBar = (SeekBar)findViewById(R.id.seekbar);
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
     * unregisters the receivers, drops view references and stops the spinner. A bind still in
     * progress is unbound too.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Radio93627_PlaylistManager.isSaving(this))
        {
            // Save the Playlist
            savePlaylist();
        }

        // If the CacheSyncTask is still running, cancel it now
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the title view makes the next updatePlaybackUi take the title from the service
        // again.
        this.trackTitleView = null;
        this.progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * Colours the control bar with the toolbar colour when one is given (-1 means none) and always
     * re-tints the controls with the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            // Set the music controls bar background to the toolbar color
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //-----------------------------------------------------------------------------------------
// class SetRingtoneReceiver
//-----------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //-----------------------------------------------------------------------------------------
// class PlaylistManagerReceiver
//-----------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to playlist manager results. A loaded or expanded list replaces the field, gets
         * repeat OFF and the stored shuffle mode, is synced with the service and shown, and a
         * pending info fetch is resumed. A failed load falls back to expanding, and an expand
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist.
                boolean autoPlay = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist with the one already playing (if it is still listed)
                    synchronizePlaylist(playlist);

                    refreshPlaylistView();
                    // Resumes a fetch restored in onCreate that onPrepareDialog deferred because
                    // no playlist existed yet.
                    if (trackInfoItem != null && trackInfoTask == null) showDialog(DIALOG_GET_TRACK_INFO);
                    // The loaded list is written back at once, so the file holds the adjusted
                    // modes.
                    savePlaylist();

                    if (autoPlay)
                    {
                        // Set the audio service's playlist to this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // Make sure blinking happens
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was found on disk, so the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio93627_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist with the one already playing (if it is still listed)
                    synchronizePlaylist(playlist);

                    refreshPlaylistView();
                    if (trackInfoItem != null && trackInfoTask == null) showDialog(DIALOG_GET_TRACK_INFO);

                    if (autoPlay)
                    {
                        // Set the audio service's playlist to this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev295341.app348891.Radio93627.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------
// class AudioCacheServiceReceiver
//-----------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //-----------------------------------------------------------------------------------------
// class AudioServiceReceiver
//-----------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Relays playback service broadcasts to the controls. Every broadcast is ignored unless
         * the service holds this activity's list. State changes reset or update the time, buttons
         * and blinking and then redraw the rows; position, text and error broadcasts update the
         * labels.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the service must send a
                // PlaybackState constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The pause state leaves the time frozen and makes it blink until Playing,
                    // Preparing or Stopped stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    // A stopped player resets the bar and time and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show the playing marker from the shared list state, so all of them are
                // redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same SEEK_POSITION extra drives the bar and the label; without a bar only
                // the label changes.
                if (progressBar != null)
                {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // Example: with the service Stopped and the title showing a track name, new
                    // text becomes ""; if the title already shows no_track, the new text is used
                    // as sent.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the list off the UI thread. For each row found in the cache it
     * unpins or clears entries whose files are gone, confirms downloaded ones, queues offline
     * downloads and resets stale playing marks. It returns whether any entry changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync before execute; the task reads the activity's service and playlist
         * fields through it.
         */
        Radio93627 activity;

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            boolean listChanged = false;

            // When the cache service is missing, nothing is checked and false is returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                // With caching off, fileExists is false for every entry below, so each pinned
                // entry is unpinned and each DOWNLOADED entry is reset to NONE.
                boolean enableCaching = CacheSettings.isCacheEnabled();
                boolean enableOffline = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean playingInCurrentList = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used in place of a
                    // playing item, and the playing-status branch below is skipped.
                    AudioItem playingItem = playingInCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = this.activity.playlist.size(); i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fileName = item.uri;
                        // Compared per row to decide which entry may keep a PLAYING, STREAMING or
                        // PAUSED status.
                        boolean isPlayingItem = item.matches(playingItem);
                        if (this.activity.audioCacheService.contains(fileName))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
                            // Pinned entries are tested before DOWNLOADED ones, so a pinned entry
                            // never takes the DOWNLOADED branch.
                            if (cacheItem.pinned)
                            {
                                // This is a pinned item
                                boolean fileExists = (enableCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(fileName)).exists());
                                if (!fileExists)
                                {
                                    // the file has been deleted, so unpin it
                                    this.activity.audioCacheService.setDownloaded(fileName, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED)
                            {
                                // This is a cached item; verify that the file still exists
                                boolean fileExists = (enableCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(fileName)).exists());
                                if (fileExists)
                                {
                                    // The cached file exists
                                    this.activity.audioCacheService.setDownloaded(fileName, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(fileName, CacheItem.ItemKind.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.ItemKind kind = cacheItem.status;
                            if (enableOffline && kind == CacheItem.ItemKind.QUEUED)
                            {
                                // The item is queued: start its download
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (kind == CacheItem.ItemKind.PLAYING || kind == CacheItem.ItemKind.STREAMING)
                            {
                                // Example: an entry left PLAYING from an earlier session, with the
                                // service now on another list, is set to STOPPED.
                                if (!playingInCurrentList || !isPlayingItem)
                                {
                                    this.activity.audioCacheService.setStatus(fileName, CacheItem.ItemKind.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // The row that is playing on this list gets STREAMING, PLAYING or PAUSED
                        // from the live service state; a stopped player leaves its status as it
                        // is.
                        if (playingInCurrentList)
                        {
                            if (isPlayingItem)
                            {
                                AudioService audioService = this.activity.audioService;
                                // If the item is playing make sure it is listed as such
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(fileName, CacheItem.ItemKind.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(fileName, CacheItem.ItemKind.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(fileName, CacheItem.ItemKind.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only file existence is checked; queued
                    // downloads and playing marks are left alone.
                    for (int i = 0, count = this.activity.playlist.size(); i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fileName = item.uri;
                        if (this.activity.audioCacheService.contains(fileName))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
                            if (cacheItem.pinned)
                            {
                                // This is a pinned item
                                boolean fileExists = (enableCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(fileName)).exists());
                                if (!fileExists)
                                {
                                    // the file has been deleted, so unpin it
                                    this.activity.audioCacheService.setDownloaded(fileName, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED)
                            {
                                // This is a cached item; verify that the file still exists
                                boolean fileExists = (enableCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(fileName)).exists());
                                if (fileExists)
                                {
                                    // The cached file exists
                                    this.activity.audioCacheService.setDownloaded(fileName, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(fileName, CacheItem.ItemKind.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                // There is no cache service
            }
            // A cancelled loop returns the changes made so far.
            return listChanged;
        }

        /**
         * Redraws rows only when the task was not cancelled, something changed and the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
