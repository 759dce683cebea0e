/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks download and cache state for each row. onCreate either builds
 * the playlist from bundled resource arrays or asks Radio93661_PlaylistManager to load or expand
 * it, and the answer arrives as a local broadcast handled by PlaylistManagerReceiver. onStart
 * binds both services and registers three receivers, and onStop undoes all of it, so every binding
 * and receiver lives only between those two calls. The playlist field is shared with the service:
 * when both hold the same list, the activity adopts the service's instance so index and state
 * agree. Track info runs in stages: pendingTrackItem, then the progress dialog, then a fetch task,
 * then showTrackInfo, then the info dialog. Setting a ringtone first needs the write-settings
 * permission, then the storage permission, then SetRingtoneService.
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
 * Acts as the click listener for the player buttons and as the row click and row context-menu
 * listener that PlaylistAdapter calls. The adapter receives this activity for both listener roles
 * in setupRecycler.
 */
public class Radio93661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener
{
    // Pending permission request codes, one per ringtone type
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission.
     * onActivityResult only looks for this code, and then resumes the storage step with the
     * pending type and index.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultFlag = true;

    /**
     * A single checker shared by every instance of this activity. isParentReachable queries it
     * with this activity and the key "material".
     */
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Every use checks
     * for null, because the connection may not have completed yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection, and cleared there or in onStop. onStart binds the cache service only
     * while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to a new task only when it is null, and reset to null only by onStop. As a result, at
     * most one cache reconciliation runs between an onStart and the next onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * The track-info fields are written by showTrackInfo, saved to and restored from the instance
     * bundle, and shown by onPrepareDialog. A section whose string is null or empty is hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so the fetch can
     * resume after recreation. showTrackInfo clears it, as do a cancelled progress dialog and
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed. A null value together with a non-null pendingTrackItem means the
     * fetch still has to be started.
     */
    TaskListener pendingFetchTask;
    /**
     * isNewBadHtml compares a live stream's URI with this value. When they are equal, no metadata
     * task is started and the info dialog opens with an empty result. It is kept across recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager instead of straight from resources.
     * It also controls saving the playlist in onStop and reloading ads in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. setupRecycler or
     * onServiceConnected clears it, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean resumeFromConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true whenever the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's instance, or by a list the
     * playlist manager rebuilt.
     */
    private Playlist playlist;
    private ResultCallbacks resultCallbacks;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet chosen. onCreate then replaces it with ActivityIdResolver's default id,
     * which is later used for the share text fallback.
     */
    int activityId = -1;

    // Data held for pending write/request property permissions
    private int pendingPermWriteType = -1;
    /**
     * Together with pendingPermWriteType, holds a ringtone request across the permission and
     * settings round trips. -1 in either means nothing is pending, and the two are always reset
     * together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Created lazily by showToast and then reused, so one Toast object carries every message from
     * that method.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColor with the toolbar text color or the swatch's theme color, and
     * then used to tint the player controls.
     */
    private int toolbarTint = -536870913;
    private int toolbarTintActive = -536870913;

    /**
     * serviceBound becomes true only when the connection completes. serviceStarted becomes true as
     * soon as bindService is requested, which keeps onStart and playTrack from binding a second
     * time while a connection is still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These flags control which ringtone entries onItemContextMenu adds and which of them
     * onContextItemSelected acts on. They start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare controls the Share row in the context menu. shareVisible controls whether the
     * toolbar share item is kept in the options menu.
     */
    private boolean canShare = true;
    private boolean shareVisible = true;

    /**
     * Alternates on each blinker tick, so the elapsed-time view switches between visible and
     * invisible.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
     * the fetch error paths run on the UI thread that owns the dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once a
     * playlist and a service are both available.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes over the service's playlist or hands it this one, then performs any pending auto-play.
     * An explicit autoPlayTrack takes precedence over the play-first-track default.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from a reference inside the binder. The calls below check it for
            // null, except the block that requires it to be non-null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The cache sync needs both services, so whichever connection completes second
            // actually starts it.
            startCacheSync();
            syncUi();

            // A track paused on this same list makes the elapsed time blink, matching what the
            // Paused broadcast does later.
            if ((audioService != null) && serviceHoldsThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                // We just bound to the service and already have a playlist. See if the service has
                // this same playlist. If so then pick up the service's instance.
                Playlist serviceList = audioService.getPlaylist();

                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    // Adopting the service's instance keeps the current index and play state in
                    // one object, so the rows reflect what the service is really doing.
                    if (playlist.isSameList(serviceList))
                    {
                        // It's the same playlist. Use the service's instance.
                        playlist = serviceList;
                        // The activity sets player type 3 each time it gives the service a
                        // playlist or takes one over.
                        audioService.playerType = 3;
                        audioService.setPreserveState(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // The service exists but doesn't know about a playlist yet. Give the
                    // service the activity's playlist so it's prepared to play it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                }

                // As in setupRecycler, only a stopped player, or one paused on another list, is
                // started.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    // The activity was called with a track to play in the Intent so play
                    // it now that we're connected to the service.
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the play-first-track branch, so an explicit track
                    // request is never followed by a second playTrack(0).
                    return;
                }

                if (autoPlayPending)
                {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, points it at this activity's cache file, and then tries to start
     * the reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // mergeAndDeleteFile runs on the shared "audio_cache.dat" name before switchTo selects
            // this activity's own file. The calls stay in that order.
            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.switchTo("Radio93661_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // resultCallbacks is dropped along with the binding.
            resultCallbacks = null;
        }
    };

    /**
     * Started when playback pauses on this list and stopped on Preparing, Playing or Stopped. Each
     * stop also forces the time view back to visible, so it never stays hidden.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Toggle the elapsed time on and off
            if (timeCurrentView != null)
            {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then posts itself again 1000 ms later while the
     * service is still playing. Any other state ends the loop. syncUi removes any pending copy
     * before posting, so only one loop runs.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int time = audioService.getPosition();
                // getPosition returns -1 when there is no position. The label then reads "0:00",
                // and the seek bar receives the same -1.
                if (time != -1)
                {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000L);
                }
            }
            else
            {
                int time = audioService.getPosition();
                if (time != -1)
                {
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text from a playlist item. The title comes first, then the
     * non-empty artist, album and year in parentheses, joined by ", ", then the URI for URL items.
     * For example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)".
     * Album "B" alone gives "Song (B)".
     */
    private String describeItem(AudioItem item)
    {
        String listeningTo = "";
        String artist;
        String album;
        String year;

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean artistSet = (artist != null) && (artist.length() > 0);
                boolean albumSet = (album != null) && (album.length() > 0);
                boolean yearSet = (year != null) && (year.length() > 0);

                listeningTo = item.title;
                if (artistSet || albumSet || yearSet)
                {
                    listeningTo += " (";

                    if (artistSet)
                    {
                        listeningTo += artist;
                        if (albumSet)
                        {
                            listeningTo += ", " + album;
                        }

                        if (yearSet)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else
                    {
                        if (albumSet)
                        {
                            listeningTo += album;
                            if (yearSet)
                            {
                                listeningTo += ", " + year;
                            }
                        }
                        else
                        {
                            if (yearSet)
                            {
                                listeningTo += year;
                            }
                        }
                    }

                    listeningTo += ")";
                }

                // Only items with a title reach this step, so a URL item becomes, for example,
                // "Song (A) " followed by its URI.
                if (item.isUrl())
                {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";

                    listeningTo += item.uri;
                }
            }
            else
            {
                // An item without a title is described by its URI alone. A null item, or one with
                // no title and no URI, yields an empty string.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    listeningTo = item.uri;
                }
            }
        }

        // The empty case still passes through the listening_to template, so the returned string
        // comes from the resource even when no details were found.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * writeType is one of the three storage codes and doubles as the permission request code;
     * trackIndex is the track index. Both are kept so the dialog and the permission callback can
     * finish the job. When permission is already granted, the job runs at once and the pending
     * values are cleared.
     */
    private void requestStoragePermission(int writeType, int trackIndex)
    {
        // The pending values are stored before any check, so the rationale dialog, the permission
        // callback and onActivityResult all read the same request.
        pendingPermWriteType = writeType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when Android reports that the user denied the
            // permission before. Its OK button requests the permission, and cancel or dismiss
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed. onRequestPermissionsResult switches on that code to
                                // choose the ringtone type.
                                ActivityCompat.requestPermissions(Radio93661.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermWriteType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermWriteType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermWriteType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        writeType);
            }
        }
        else
        {
            // With storage already granted, the job runs at once. For example, writeType 2 sets a
            // notification sound for trackIndex. Any other code does nothing, and the pending
            // values are cleared either way.
            switch (writeType)
            {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermWriteType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called with the fetch result for the item. The pending fields are cleared right away so a
     * later cancel or save no longer refers to the finished fetch. The dialog work is posted to
     * uiHandler, so any thread can call this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult icyInfo)
    {
        pendingFetchTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed, not just dismissed, so the next info
                            // request builds a new one with a fresh cancel listener.
                            removeDialog(PROGRESS_DIALOG);

                            String shoutcastValue;
                            String titleValue;
                            String endOfLineToken = System.getProperty("line.separator");

                            // Both null and the value from DownloadResult.empty() (compared by
                            // reference) mean there are no stream stats.
                            if ((icyInfo != null) && (icyInfo != DownloadResult.empty()))
                            {
                                // A non-empty stream title is added below the item title after a
                                // blank line. For example, "Jazz FM" and "Late Show" give "Jazz
                                // FM", an empty line, then "Late Show".
                                if (icyInfo.getStreamTitle().length() > 0)
                                    titleValue = item.title + endOfLineToken + endOfLineToken + icyInfo.getStreamTitle();
                                else
                                    titleValue = item.title;
                                // A non-zero status reads as online. The remaining lines list
                                // current and unique listeners, peak, maximum and bitrate, each on
                                // its own line.
                                shoutcastValue = getString(icyInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        endOfLineToken +
                                        getString(R.string.metadata_current_listeners, icyInfo.currentListeners, icyInfo.uniqueListeners) +
                                        endOfLineToken +
                                        getString(R.string.metadata_peak_listeners, icyInfo.peakListeners) +
                                        endOfLineToken +
                                        getString(R.string.metadata_max_listeners, icyInfo.maxListeners) +
                                        endOfLineToken +
                                        getString(R.string.metadata_bitrate, icyInfo.bitrate);
                            }
                            else
                            {
                                titleValue = item.title;
                                shoutcastValue = "";
                            }

                            trackInfoTitle = titleValue;
                            trackInfoShoutcast = shoutcastValue;
                            // The artist, album and year sections are emptied, so onPrepareDialog
                            // hides them for every fetched item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // Each new result opens at the top. Only a restored dialog uses a
                            // saved scroll offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);

                            // The analytics label depends on whether the item's URI differs from
                            // lastBadHtml.
                            AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html", null);
                        }
                    } );
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, then stores its
     * name under "PLAYLIST_MODE" in the shared prefs file that getPlaylistMode reads. A non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, to the activity's list as a
     * field, and to prefs under "REPEAT_MODE". A null or empty message shows no toast, which is
     * how the options-menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * One listener receives both buttons and tells them apart by the button code. Cancelling with
     * back or by touching outside goes to the separate cancel listener.
     */
    private void showConfirmDialog(String confirmMsg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMsg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist. Otherwise
     * the play button shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean servicePlaying)
    {
        boolean playing = servicePlaying && serviceHoldsThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only while the cache service is bound and the named file exists on disk. A null or
     * empty name gives false.
     */
    private boolean isCached(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. For example, while lastBadHtml is
     * still null, every non-null URI is new, and a null URI is never new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for managing this package's write-settings permission. The user's
     * choice comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which then continues
     * with the storage step.
     */
    private void requestSettingsPermission(int writeType, int trackIndex)
    {
        pendingPermWriteType = writeType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app348891"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermWriteType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermWriteType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hand the reloaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            // When the service list does not match the activity's playlist field, which the
            // receivers have already set to newPlaylist, the service's position is carried over.
            // If the service holds an unrelated list, the method returns before giving it
            // anything.
            Playlist.beginSync();
            if (!serviceList.matches(playlist))
            {
                if (!serviceList.isSameList(newPlaylist))
                    return;

                int trackIndex = serviceList.getCurrentIndex();
                // The service's index is kept only if the new list has the same item at that
                // index. Otherwise the current item is looked up, first as an item and then by
                // URI. For example, if the service is on index 4 but that item now sits at 6,
                // index 6 becomes current.
                if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // An index that cannot be found leaves the new list's current index as it was.
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }

            // The service's playback state is copied into the new list, so rows drawn from it show
            // the real state.
            newPlaylist.state = audioService.getState();
        }

        // The service receives the list even when it had none before.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /** Reconciles the cache with the list once both services are connected. */
    private void startCacheSync()
    {
        // Needs both services and no earlier task, so the sync runs at most once between onStart
        // and onStop.
        if ((audioService != null) && (audioCacheService != null) && (cacheSyncTask == null))
        {
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                // The Toast is created with empty text, and each call sets the new message on it
                // before showing it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * themeColor -1 means the tint comes from the toolbar theme's text color. If the theme
     * attribute is missing, the previous tint stays. toolbarTintActive is then derived from that
     * tint with getAltColor. Play, pause, stop, the title and the elapsed time are tinted with
     * toolbarTint.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, toolbarTheme));
                toolbarTint = themeColor;
            }
        }
        else
        {
            toolbarTint = themeColor;
        }

        toolbarTintActive = toolbarTint;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTintActive = ThemeUtils.getAltColor(ThemeUtils.obtainAttributes(this, toolbarTheme), toolbarTint);
        }

        // Apply the theme color to the player controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(toolbarTint);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(toolbarTint);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each ending with a toast: external storage mounted, playlist present,
     * valid index, not a live stream, and a phone radio for the ringtone type. Only then does
     * SetRingtoneService receive the item, the audio folder and the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony can still set notification and alarm sounds. Only
                    // the ringtone type is refused.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found on first use and cached. Later calls only set text, and nothing
     * happens if the layout has no such view.
     */
    private void setTimeText(String timeCurrent)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    /**
     * Marks the track as current, hands the list to the service, and asks it to play that index.
     * The index is set before the adapter lookup, so an index the adapter cannot resolve still
     * moves the current marker even though nothing plays. Without a service, only the marker
     * moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPreserveState(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing the cached title view makes the next syncUi re-read the now-playing text,
            // because syncUi only sets the title when this view is null.
            trackTitleView = null;

            // If the service is not bound yet, the start intent is also used to bind.
            // onServiceConnected then syncs the UI.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                syncUi();
            }
        }
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the Stopped and now-playing
     * checks in AudioServiceReceiver.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Returns "radio_event", which is the lower-cased category followed by "_event".
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's per-track state with the files on disk and the player's
     * state, off the UI thread. It returns whether any state changed, so onPostExecute knows to
     * redraw the list. isCancelled is checked on every item, so cancelling in onStop ends the loop
     * early.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Radio93661 activity;

        @Override
        protected final Object doInBackground(Object[] objs)
        {
            // Go through the list and set the cache state of each item to
            // the appropriate state based on the track and download file states.
            boolean hadUpdates = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both settings are read once per run. With caching off, every pinned or
                // downloaded track is reverted.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays a different list, no item here should count as
                    // current, so each item is compared with AudioItem.empty() instead.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.contains(audioUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A pinned track whose file is missing, or for which caching is
                                // off, goes back to not downloaded.
                                if (cacheItem.pinned)
                                {
                                    boolean cacheExists = caching && activity.isCached(cacheItem.fileName);
                                    if (!cacheExists)
                                    {
                                        // The cached file is gone or caching is off so revert
                                        // to the non-caching state
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        hadUpdates = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED)
                                {
                                    // If the file exists then mark it as cached, otherwise
                                    // indicate that the file isn't downloaded.
                                    boolean cacheExists = caching && activity.isCached(cacheItem.fileName);
                                    if (cacheExists)
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    else
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.ItemKind.NONE);

                                    hadUpdates = true;
                                }

                                // The download state is read from the cacheItem fetched at the top
                                // of this iteration.
                                CacheItem.ItemKind downloadState = cacheItem.status;
                                // A queued track is downloaded again only when auto-download is on
                                // and the item can be downloaded and is not a live stream.
                                // Re-queueing does not count as an update.
                                if (downloading && (downloadState == CacheItem.ItemKind.QUEUED))
                                {
                                    // This is in the download queue so queue the download again
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // Only the service's current track may show as playing or
                                    // streaming. Any other track left in either state is set to
                                    // STOPPED.
                                    if ((downloadState == CacheItem.ItemKind.PLAYING) || (downloadState == CacheItem.ItemKind.STREAMING))
                                    {
                                        // Only the current track can be playing
                                        if (!isCurrentList || !currentTrack)
                                        {
                                            activity.audioCacheService.setStatus(audioUri, CacheItem.ItemKind.STOPPED);
                                            hadUpdates = true;
                                        }
                                    }
                                }
                            }

                            // The current track's status follows the player whether or not the
                            // cache already knew the URI: STREAMING or PLAYING while playing,
                            // PAUSED while paused, otherwise unchanged.
                            if (isCurrentList && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.ItemKind.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.ItemKind.PLAYING);

                                    hadUpdates = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.ItemKind.PAUSED);
                                    hadUpdates = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run. No track is marked as playing
                    // and stale playing states stay.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;

                            if (activity.audioCacheService.contains(audioUri))
                            {
                                boolean cacheExists;
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned)
                                {
                                    cacheExists = caching && activity.isCached(cacheItem.fileName);

                                    if (!cacheExists)
                                    {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        hadUpdates = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED)
                                {
                                    cacheExists = caching && activity.isCached(cacheItem.fileName);
                                    if (cacheExists)
                                    {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.ItemKind.NONE);
                                    }
                                    hadUpdates = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed and handed to onPostExecute as the task's result.
            return hadUpdates;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. A cancelled task or a run without updates leaves the list as it
         * is, and an update redraws every row.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean hadUpdates = (Boolean) result;
            if (!isCancelled())
            {
                // Sync the UI with the latest state of the audio cache
                if (hadUpdates && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the playlist settings without loading resources here, and gives them to the playlist
     * manager along with the resource array ids. The manager then expands the tracks, saves the
     * file and broadcasts PLAYLIST_EXPANDED. Refresh progress shows until that broadcast or an
     * expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93661_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93661/radio_playlist_348891_295341_93661";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager receives the playlist through this static setter, not inside the intent, and
        // the setter runs before startService queues the EXPAND action.
        Radio93661_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93661_track_files);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93661_track_titles);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93661_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93661_track_types);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio93661_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that LOAD reads in
        // onCreate.
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, so rows keep
     * their adapter. The scroll position saved under "listIndex" is restored, and any pending
     * auto-play runs if the service is already connected. Otherwise onServiceConnected handles
     * auto-play later.
     */
    private void setupRecycler()
    {
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93661);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                // Same idle rule as onServiceConnected. For example, autoPlayTrack 2 with a
                // stopped service plays track 2, while a service already playing this list only
                // clears the flags.
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !isCurrentList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !isCurrentList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named prefs file holds the shuffle and repeat choices. The list position and player state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev295341.app348891.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back in this order: the stored "PLAYLIST_MODE" name, then the activity's playlist,
     * then the service, then SEQUENTIAL. A null lookup result means nothing usable was stored.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = Playlist.shuffleModeOf(getPrefs().getString("PLAYLIST_MODE", null));

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlayerState()
    {
        if (layoutManager == null)
            return;

        // The first fully visible row is used. NO_POSITION, for example when no row fits
        // completely, is stored as 0 so setupRecycler scrolls to the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);
        // Without a playlist, only the scroll position is written.
        if (playlist != null)
        {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private boolean serviceHoldsThisPlaylist()
    {
        // Most player UI and broadcast handling is gated on this check, so events for another
        // screen's playlist leave this screen unchanged.
        return (audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M, apps could write system settings without asking, so the settings step
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE blocks setting
        // a ringtone.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshItem()
    {
        // Expanding the refresh item's action view shows the progress. If the menu is not built
        // yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // The remembered request is also dropped, so a menu built later does not show stale
        // progress.
        progressWhenReady = false;
    }

    private void syncUi()
    {
        if ((audioService == null) || !serviceHoldsThisPlaylist())
            // We haven't been created yet or the service isn't playing this playlist.
            return;

        // If the service has a track (even in a paused state) then
        // show the current track position. If not then clear the current position.
        if (audioService.hasCurrentTrack())
        {
            // The title is only refreshed when the cached view is null, which playTrack and onStop
            // arrange, so a title set by a broadcast is not overwritten.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            // A position of -1 shows "0:00", the same fallback progressRunnable uses.
            int currentPos = audioService.getPosition();
            String position = "0:00";

            if (currentPos != -1)
                position = TimeFormatter.format(currentPos);
            setTimeText(position);

            if (audioService.isPlaying())
            {
                // With no time view, for example a layout without it, no progress loop starts.
                if (timeCurrentView != null)
                {
                    // One loop at a time: a loop already posted is replaced.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }

        // Runs for both the with-track and without-track cases, so the buttons always match the
        // service.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current list to the manager through the static setter and asks it to write
     * "Radio93661_playlist.json". The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        final String playlistFilename = "Radio93661_playlist.json";
        Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.action.SAVE", null, this, Radio93661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio93661_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int offsetToListItem)
    {
        // A negative offset, which the adapter may report for a row without a position, is
        // ignored.
        if (offsetToListItem < 0)
            return;

        playTrack(offsetToListItem);
        buildEventName();
        getActivityTitleForAnalytics();
        AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93661", null);
    }

    /**
     * Each entry's item id is the track index and its group id is the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int offsetToListItem)
    {
        if ((playlist != null) && playlist.isValidIndex(offsetToListItem))
        {
            AudioItem item = playlist.getItem(offsetToListItem);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, offsetToListItem, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (canSetRingtone && hasPhoneService())
                menu.add(1, offsetToListItem, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (canSetNotificationSound)
                menu.add(2, offsetToListItem, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                menu.add(3, offsetToListItem, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, offsetToListItem, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93661_activity_title);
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
     * Returning from the write-settings screen. If the permission is now granted and a full
     * request is pending, the storage step runs next. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Allowed. Continue with the pending request.
                if ((pendingPermWriteType != -1) && (pendingTrackIndex != -1))
                    requestStoragePermission(pendingPermWriteType, pendingTrackIndex);
            }
            else
            {
                pendingPermWriteType = -1;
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
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop are
     * sent as start intents to the service's own class, so they work the same however the service
     * was bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service is told to play this list's current index, or 0 when there is no
                // playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                buildEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93661", null);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // If the service plays this list, it moves to the previous track itself. Otherwise
            // only the local current index moves and the rows redraw, without playing anything.
            if (serviceHoldsThisPlaylist())
            {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (serviceHoldsThisPlaylist())
            {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, not the list field. For example, a stored SHUFFLE
            // switches to SEQUENTIAL and toasts that shuffle is off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // at each step. With no playlist it counts as OFF, so the first press sets ONE_TRACK
            // on the service and in prefs.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set by onItemContextMenu. NO_POSITION goes to the
        // superclass unchanged.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Show the track info
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null)
                {
                    selectedItem.source.isLiveStream();
                    // Showing the progress dialog triggers onPrepareDialog, which starts the fetch
                    // for pendingTrackItem.
                    pendingTrackItem = selectedItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        boolean logPlay = false;

        switch (groupId)
        {
            // The ringtone, notification and alarm cases share one flow. The write-settings
            // permission comes first when missing, and its result resumes the storage step with
            // the same type and index.
            case 1:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                    else
                        requestSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                }
                break;

            case 2:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                    else
                        requestSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                }
                break;

            case 3:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                    else
                        requestSettingsPermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                }
                break;

            case 4:
                if (canShare)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String listeningTo = describeItem(audioItem);
                            // Falls back to a text naming this screen when no description was
                            // produced.
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads the track and plays it once it is cached. The PLAY intent, with the track
            // index, player type, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist file, is wrapped in a PendingIntent for the cache service to
            // fire. Live streams and items that cannot be downloaded are skipped.
            case 11:
            {
                // Download the track and play it once it's cached
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.source.isLiveStream())
                    break;

                // PendingIntents that differ only in extras are treated as the same, so each one
                // gets a fresh request code to keep its own extras.
                int uniqueId = IdGenerator.nextId();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent startIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.PLAY", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);

                if (currentPlaylist != null)
                    startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_ID", currentPlaylist.id);

                startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_MANAGER_PREFIX", Radio93661_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty())
                    startIntent.putExtra("com.mivorio.dev295341.app348891.extra.TITLE", title);

                final String playlistFilename = "Radio93661_playlist.json";
                Intent loadIntent = Radio93661_PlaylistManager.createLoadIntent(this, playlistFilename);
                startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, startIntent, 0);
                // If no PendingIntent can be made, the user is told and the download is not
                // started.
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
                // autoplay flag and the PendingIntent starts the service.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                logPlay = true;
                break;
            }

            // Queues a download without autoplay, through the bound service if there is one or
            // through a DOWNLOAD intent otherwise.
            case 12:
            {
                // Queue the item for downloading
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.source.isLiveStream())
                    break;

                if (audioCacheService != null)
                {
                    audioCacheService.download(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancelling needs a bound cache service and has no intent fallback.
            case 13:
            {
                // Cancel the download
                if ((playlist == null) || (audioCacheService == null))
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            case 14:
            case 15:
                playTrack(trackIndex);
                logPlay = true;
                break;

            // Pause and stop from the menu only apply to the service's current track on this list.
            // On any other row they do nothing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);

                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);

                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            // Resets the track's saved progress to 0. The current track is also stopped first. The
            // rows redraw only if something was reset.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean refresh = false;

                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setPreserveState(false);
                        audioService.stopCurrent();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getKey(trackIndex), 0);

                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getKey(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, through the bound service or through a DELETE intent.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                        break;

                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // The play analytics event is sent only for the download-and-play and play cases.
        if (logPlay)
        {
            buildEventName();
            getActivityTitleForAnalytics();
            AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio93661", null);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores state, and then either starts a manager LOAD, which
     * is answered by PlaylistManagerReceiver, or builds the list from resources right away. Button
     * listeners are attached before any playlist exists, and playback needs the service bound
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93661_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1)
        {
            activityId = ActivityIdResolver.getDefaultId(this);
        }

        if (savedInstanceState != null)
        {
            // An open info dialog or an unfinished fetch both count as getting track info, which
            // changes the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean hasNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            hasNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only happens on a fresh launch. Recreation and notification launches keep
        // whatever the service is doing.
        autoPlayPending = (savedInstanceState == null) && !hasNotification;

        // If the manager is already loading for this screen, no second LOAD starts. The broadcast
        // from the running load delivers the list.
        if (!Radio93661_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93661_track_types, R.array.Radio93661_track_files);

            if (playlistExpandable)
            {
                final String playlistFilename = "Radio93661_playlist.json";

                needRefresh = true;

                // Normally the saved list may be up to 86,400,000 ms (one day) old. While track
                // info is involved, a maximum age of 0 is passed instead.
                long cacheExpiryAge = (!showingTrackInfo && !gettingTrackInfo) ? 1000L * 60 * 60 * 24 : 0L;
                Intent playlistIntent = new Intent("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.action.LOAD", null, this, Radio93661_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", playlistFilename);
                playlistIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiryAge);
                startService(playlistIntent);
            }
            else
            {
                // Build the playlist from the bundled track arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93661/radio_playlist_348891_295341_93661";
                Playlist.PlaylistExpander loaded = builder.loadResources(this, R.array.Radio93661_track_files, R.array.Radio93661_track_titles,
                        R.array.Radio93661_track_descriptions, R.array.Radio93661_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // The list exists now, so the adapter is created at once. Auto-play waits for
                // onServiceConnected if the service is not bound yet.
                setupRecycler();
            }
        }
        else
        {
            // After recreation the saved flags are kept. Only a fresh start recomputes whether the
            // list is expandable.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93661_track_types,
                        R.array.Radio93661_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the refresh progress while the playlist is being expanded.
            if (Radio93661_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Remember the current screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady provides a color.
        applyThemeColor(-1);
    }

    /**
     * Built once per dialog id. The info dialog's view is kept for onPrepareDialog, and cancelling
     * the progress dialog cancels the fetch task and clears the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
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
                        })
                    .create();
                break;
            }

            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If no task is running yet, for example while waiting for the playlist,
                        // cancelling only closes the dialog and pendingTrackItem stays.
                        if (pendingFetchTask != null)
                        {
                            pendingFetchTask.cancel(true);
                            pendingFetchTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when shareVisible is false.
     * Refresh is kept only while the list can be expanded, and a progress request made earlier is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass finishes the menu from the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any running fetch so it cannot post into a destroyed activity. Unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingFetchTask != null)
        {
            pendingFetchTask.cancel(true);
            pendingFetchTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle cases apply the mode but report the item as unhandled, so the superclass also
     * receives it. A repeat item without a playlist is passed to the superclass instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can scroll back
                // to it.
                savePlayerState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", "Radio93661", null);
                AnalyticsTracker.getInstance().sendEvent("Radio", "Refresh", null, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String listeningTo = "";

                // The share text prefers the service's now-playing text, unless it is the no-track
                // placeholder, plus the URL of a URL item. Next comes the description of the
                // list's current item, and last the screen's display name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";

                        listeningTo += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and the playlist's state each time the activity leaves the
        // foreground.
        savePlayerState();

        resumeFromConfigChange = false;
    }

    /**
     * Runs before every display of a dialog. For track info it fills the title and shows or hides
     * each of the artist, album, year, stream-stats and description sections, with heading and
     * divider, depending on whether its string is empty. For progress it starts the right metadata
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String titleText;
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleText = trackInfoTitle;
                        else
                            titleText = getString(R.string.track_has_no_title);

                        textView.setText(titleText);
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);

                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);

                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);

                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);

                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);

                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);

                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);

                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);

                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);

                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the restored text has been
                                // laid out. Scrolling earlier could be clamped to the old content
                                // height.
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
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);

                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // Restored before the playlist has loaded, the fetch waits for it: the playlist
                // receiver shows this dialog again.
                if (pendingTrackItem != null && playlist == null)
                    break;
                // Live streams use MetadataTask, unless the URI equals lastBadHtml, in which case
                // the dialog opens at once with an empty result. Assets are read through a file
                // descriptor and everything else is fetched remotely. Each task reports back
                // through a listener that calls showTrackInfo.
                if (pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;

                    if (audioItem.source.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            MetadataTask task = new MetadataTask(new Radio93661_TrackDownloadListener(this, audioItem));
                            pendingFetchTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                        break;
                    }

                    pendingTrackItem = audioItem;
                    Radio93661_TrackMetadataCallback downloadListener = new Radio93661_TrackMetadataCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(downloadListener);
                        pendingFetchTask = assetTask;
                        try
                        {
                            String shortPathName = audioItem.uri;
                            String folder = playlist.audioFolder;
                            String pathName;
                            // An asset path joins the folder and URI. For example, folder "tracks"
                            // and "a.mp3" give "tracks/a.mp3", while an empty or null folder uses
                            // the URI alone.
                            if (folder != null && !"".equals(folder))
                                pathName = folder + "/" + shortPathName;
                            else
                                pathName = shortPathName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(pathName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingFetchTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(PROGRESS_DIALOG);
                                        Toast.makeText(Radio93661.this, R.string.cant_get_track_info, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(downloadListener);
                        pendingFetchTask = remoteTask;
                        remoteTask.execute(new String[] {audioItem.uri});
                    }
                }
                else
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Radio93661.this, R.string.error_no_playlist, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AudioItem null)", null);
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each storage code sets the matching ringtone type for pendingTrackIndex if the first result
     * is a grant. An empty results array means the request was cancelled. The pending request is
     * cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch  (requestCode)
        {
            case REQUEST_STORAGE_FOR_RINGTONE:
                // If the request was cancelled then the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_FOR_NOTIFICATION:
                // If the request was cancelled then the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_FOR_ALARM:
                // If the request was cancelled then the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermWriteType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads reload on restart only for the manager-loaded list.
        if (playlistExpandable)
            AdLoader.reload();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        resumeFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the fetch in progress, the refresh flags and the shown
     * title so onCreate can rebuild them. The scroll offset is read live from the dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info view.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, then registers the player,
     * ringtone and playlist receivers. Each step is guarded by its flag or a null check so it is
     * not repeated. The seek bar is looked up again because onStop dropped it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        // serviceStarted keeps a bind requested by playTrack from being repeated here before the
        // connection completes.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        syncUi();
    }

    /**
     * Saves the manager-loaded list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, and unregisters and nulls every receiver so onStart can register them
     * fresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio93661_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both cached views are dropped so the next syncUi looks the title up again and refreshes
        // it. seekBar is looked up again in onStart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The theme color is always applied,
     * and -1 there means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // The new swatch color is ready for use
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(themeColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Load and expand replace the list, force repeat OFF
     * with the stored shuffle mode, reconcile with the service, rebuild the adapter and resume a
     * deferred track-info fetch. Only a load saves the list again. An expansion result or an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;
            Playlist.RepeatMode mode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The playlist manager service has loaded the playlist.
                updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                mode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist rebuiltList = Radio93661_PlaylistManager.getCurrentPlaylist();
                if (rebuiltList != null)
                {
                    playlist = rebuiltList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecycler();
                    // A fetch restored before the list existed is started now by showing the
                    // progress dialog again.
                    if (pendingTrackItem != null && pendingFetchTask == null)
                        showDialog(PROGRESS_DIALOG);
                    // Save the playlist because it was rebuilt from the expanded playlist.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncUi();

                    if ((audioService != null) && serviceHoldsThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list available, the manager is asked to expand one from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                mode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist rebuiltList = Radio93661_PlaylistManager.getCurrentPlaylist();
                if (rebuiltList != null)
                {
                    playlist = rebuiltList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecycler();
                    if (pendingTrackItem != null && pendingFetchTask == null)
                        showDialog(PROGRESS_DIALOG);

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev295341.app348891.Radio93661.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name must match a PlaylistStatus constant, because valueOf throws
                    // IllegalArgumentException for any other name. Only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player controls from service broadcasts, but only while the service holds this
     * playlist. STATE_CHANGED requires a valid state name, because valueOf throws for a null or
     * unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!serviceHoldsThisPlaylist())
                // Ignore state or time changes for tracks that aren't currently playing
                return;

            if ("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // syncUi restarts the one-second progress loop for the playing track.
                        syncUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the seek bar and time and clears the title, unless it already
                    // shows the no-track text. The seek bar is looked up here in case onStop
                    // dropped it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, which shows as the start of the track.
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track label. A non-empty text while stopped blanks
                // the title, unless the no-track label is already shown.
                if ((title != null) && (title.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE");
                // A player error message replaces the track title until the next title update.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
