/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps each track's download and play status. The playlist is either
 * built at once from resource arrays in onCreate, or loaded or expanded by the
 * Radio63582_PlaylistManager service, whose broadcasts replace the playlist field and sync it with
 * the audio service. onStart binds both services and registers three local broadcast receivers;
 * onStop saves an expandable playlist, cancels the cache sync, unbinds and unregisters. Auto-play
 * runs once, from whichever comes last of the service connection and the playlist's arrival. Track
 * info goes from a context-menu pick through a progress dialog that starts a background task, then
 * to a second dialog filled from the trackInfo fields, which survive recreation through the
 * saved-instance bundle.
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

/**
 * Screen for playing audio files
 */
public class Radio63582 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemContextMenuListener,
        PlaylistAdapter.OnItemClickListener  {

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refills it on every show, so DIALOG_PROGRESS restarts the info fetch each time it appears.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Codes 1 to 3 are both runtime-permission request codes and the value kept in
     * pendingRequestCode to choose ringtone, notification or alarm later; code 50 only tags the
     * system write-settings screen opened with startActivityForResult. They live apart from the
     * dialog ids, so the shared value 2 does not clash.
     */
    protected static final int PERMISSIONS_REQUEST_WRITE_CODE_RINGTONE = 1;
    protected static final int PERMISSIONS_REQUEST_WRITE_CODE_NOTIFICATION = 2;
    protected static final int PERMISSIONS_REQUEST_WRITE_CODE_ALARM = 3;
    protected static final int PERMISSIONS_REQUEST_WRITE_CODE = 50;
    /**
     * Keys in the shared player preferences file from getPlayerPreferences; each stores an enum
     * constant's name() so it can be read back by name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker activityHelper = new MivorioActivity.ParentReachabilityChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioServiceConnection and cleared in onDestroy; onServiceDisconnected and onStop
     * leave it set, so callers check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync only starts one while this is null, and
     * onStop cancels and clears it so the next pair of connections starts a fresh one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Values shown by DIALOG_TRACK_INFO; all are written into the saved-instance bundle and read
     * back in onCreate, so an open info dialog is refilled after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is running or is waiting for
     * the playlist, and it is saved so the fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared by showTrackInfo once a result arrives.
     */
    TaskListener currentTask;
    /**
     * Read by isNewBadHtml and stored in the bundle under "LastBad7Html"; when a live stream's uri
     * equals it, the info dialog opens at once with DownloadResult.empty() instead of fetching.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only for a launch with no saved state that did not come from a notification; cleared
     * after the first sync with the service, so rotation or a rebind does not start playback
     * again.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should start once the options menu has created
     * refreshMenuItem; onCreateOptionsMenu honours it and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is always true for expandable playlists and
     * is carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK button and cancel both clear it, and
     * onSaveInstanceState only records the scroll position while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ResultCallbacks resultCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIdResolver and share messages use
     * its display name as the last resort.
     */
    int activityId = -1;
    /**
     * Together these carry a ringtone, notification or alarm request across the permission dialogs
     * and the settings screen; -1 in either means nothing is pending, and every finished or
     * abandoned path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat taps replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeTint = -536870913;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both to avoid binding twice, and onStop unbinds if either is set,
     * even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context-menu sound and share entries; only shareAllowed starts true, and the
     * same flags are checked again when an entry is picked.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped by the blink runnable on each tick to alternate the time display between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is cleared after
     * its one use so a later rebind does not restart playback.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs on each bind of the audio service; besides storing the service it aligns the service's
     * playlist with this screen's one and carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes out of the binder's serviceRef; later code checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The cache sync needs both services, so each connection callback tries to start it
            // and only the one that arrives second succeeds.
            startCacheSync();

            // Update the play/pause button states
            updatePlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                // If the service is paused the time display blinks
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            // With an empty service the service receives this playlist; when the service already
            // holds the same list the activity adopts the service's instance, so both now share
            // one object and later index or mode changes made through either are seen by both.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                }
                else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack index wins over the plain auto-play flag. Both are
                // cleared after use so a later rebind does not restart playback. As in
                // refreshPlaylistView, only a stopped player, or one paused on another playlist, is
                // started.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is paused on this same list nothing starts, yet both flags
                // are still cleared.
                if (autoPlayIndex >= 0) {
                    if (idle)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same ServiceBinder pattern as the audio service; the cache object is reached through
            // serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The file calls run before startCacheSync, so the sync only starts after the service
            // has switched to "Radio63582_cache.dat".
            cacheService.mergeAndDeleteFile("audio_cache.dat");
            cacheService.switchTo("Radio63582_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // resultCallbacks is dropped with the cache connection.
            resultCallbacks = null;
        }
    };

    /**
     * Each tick shows or hides the time text by timeVisible and then flips it: with timeVisible
     * false the text goes invisible and the next tick makes it visible, giving a blink while
     * paused.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been found, ticks do nothing and timeVisible stays as it
            // is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service for its position and reposts itself one second later only while the
     * service is playing, so the loop ends on its own once playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            // With a seek bar both the bar and the time text are updated; without one (after
            // onStop cleared it) only the text is.
            if (seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none; the text then reads "0:00" while
                // the bar receives -1.
                if (progress != -1) {
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }

                return;
            }

            int progress = audioService.getPosition();
            if (progress != -1) {
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Update Time every second
                currentTimeView.postDelayed(this, 1000);
            }
        }
    };

    // Builds a text that corresponds to an AudioItem object
    private String buildTrackLabel(AudioItem audioItem) {
        // Builds a share line: the title followed by the non-empty album, artist and year in
        // brackets, then the uri for remote items; with no title only the uri is used. The text is
        // finally wrapped in the listening_to string, so a null item still yields that string with
        // an empty name.
        String fullTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                final boolean includeAlbum = album != null && album.length() > 0;
                final boolean includeArtist = artist != null && artist.length() > 0;
                final boolean includeYear = year != null && year.length() > 0;

                // Some of the data is available so include it
                if (includeAlbum || includeArtist || includeYear) {
                    // Example: title "Song", album empty, artist "Band", year "1999" gives "Song
                    // (Band, 1999)"; with only a year it gives "Song (1999)".
                    fullTitle = title + " (";

                    if (includeAlbum) {
                        fullTitle += album;
                        if (includeArtist) {
                            fullTitle += ", " + artist;
                        }
                        if (includeYear) {
                            fullTitle += ", " + year;
                        }
                    }
                    else if (includeArtist) {
                        fullTitle += artist;
                        if (includeYear) {
                            fullTitle += ", " + year;
                        }
                    }
                    else if (includeYear) {
                        fullTitle += year;
                    }

                    fullTitle += ")";
                }
                else {
                    fullTitle = title;
                }

                // Remote items get their url appended
                String filename = audioItem.uri;
                // For a url item the uri follows after one space, e.g. "Song (Band) http…"; local
                // files never show their path.
                if (audioItem.isUrl()) {
                    if (fullTitle.length() > 0)
                        fullTitle += " ";
                    fullTitle += filename;
                }
            }
            else {
                // There's no description so just use the url
                String filename = audioItem.uri;
                // An item with neither title nor uri leaves fullTitle empty.
                if (filename != null && filename.length() > 0) {
                    fullTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, fullTitle);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio63582", null);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int trackIndex) {
        // Menu entries carry the action in their group id and the track index in their item id;
        // onContextItemSelected reads them back, so the two must stay in step. Group 6 is info, 1
        // ringtone, 2 notification, 3 alarm and 4 share.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // The info entry is only offered when the playlist returns an item for the index;
        // otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since a device without a phone has no use for
        // one.
        if (ringtoneAllowed) {
            if (isPhoneAvailable()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio63582_activity_title);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio63582_activity_title);

        // If controls are in the Toolbar then set the layout before calling findViewById
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub must be given its layout and inflated before findViewById looks for
        // the play, pause and stop buttons below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);

            // Inflate the layout for controls
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still unset and is routed to onClick; a layout without
        // a button leaves that field null, and later code checks for that.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Keeps an id already set before onCreate runs and resolves the default only when it is
        // still -1.
        if (activityId == -1) {
            activityId = ActivityIdResolver.getDefaultId(this);
        }

        boolean restoringTrackInfo = false;

        // A non-null bundle means recreation: the track-info and refresh state saved by
        // onSaveInstanceState is restored here, before the playlist decides whether to refresh.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted; it counts as showing track
            // info so the playlist load below does not force a refresh under the dialog.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title text is shown at once, before the service reconnects and sends fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is read on every creation, including recreation, while the plain
        // auto-play flag below also depends on the bundle.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: started from the launcher gives true; a rotation (bundle present) or a tap on
        // the playback notification gives false, so playback is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already busy, an expandable playlist is loaded from its JSON file
        // by the service and the rest is built here at once; if it is busy, a load begun by an
        // earlier instance is left to finish and report by broadcast.
        if (!Radio63582_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio63582_track_types, R.array.Radio63582_track_files);

            if (playlistExpandable) {
                // Always show the Refresh action on expandable playlists
                needRefreshAction = true;

                // Force the playlist to be refreshed (if it exists) if it's more than a day old
                long maxAgeMillis = 1000 * 60 * 60 * 24;

                // The one-day limit is 1000*60*60*24 = 86,400,000 ms, handed to the manager as
                // MAX_AGE_MILLISECS.
                if (showingTrackInfo || restoringTrackInfo) {
                    // Don't refresh while track info is being shown
                    maxAgeMillis = 0;
                }

                // Load the playlist from file
                Intent loadIntent = new Intent("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.LOAD",
                        null, this, Radio63582_PlaylistManager.class);
                // The load reports back through PlaylistManagerReceiver, which is registered in
                // onStart; a PLAYLIST_NOT_LOADED reply makes it call expandPlaylist.
                loadIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME",
                        "Radio63582_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with shuffle from preferences and repeat OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio63582/radio_playlist_348891_295341_63582";
                builder = builder.loadResources(this,
                        R.array.Radio63582_track_files,
                        R.array.Radio63582_track_titles,
                        R.array.Radio63582_track_descriptions,
                        R.array.Radio63582_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                // audioService is usually still null here, so refreshPlaylistView only fills the
                // list and leaves auto-play to onServiceConnected.
                playlist = builder.build();

                // Update the Recycler View with the new tracks
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start works out expandability here; after recreation the bundle already
            // restored playlistExpandable and needRefreshAction.
            if (savedInstanceState == null) {
                // For the first time playlist is already loading
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio63582_track_types, R.array.Radio63582_track_files);

                // Always show the Refresh action on expandable playlists
                needRefreshAction = playlistExpandable;
            }

            // The menu may not exist yet, so updateRefreshAction may only record
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Radio63582_PlaylistManager.isExpanding(this)) {
                // Put up the progress view
                updateRefreshAction();
            }

        }

        // Volume change should affect player volume (media volume) not ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the banner ad container to align with appropriate activity layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Kept in rotation; a missing display leaves it at -1.
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColor for the theme's default text color until onToolbarSwatchReady
        // supplies a real one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner container is loaded again whenever the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        // Set the banner ad container to align with appropriate activity layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Example: "Radio".toLowerCase() is "radio", so the result is always "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        // Routes the control buttons by view id; most branches need audioService and do nothing
        // while it is unbound.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service first, then sends the play action with the
        // playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio63582", null);
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent as service actions rather than direct calls, so the service
            // handles them through its normal command path.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this list it steps itself; otherwise only the local index
            // moves and the list is redrawn, and with no playlist a toast reports it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, so the toast always
            // names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode counts as
            // OFF, so a tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState){
        // Everything onCreate reads back is written here under the same keys; a key renamed in
        // only one place is silently lost on rotation.
        super.onSaveInstanceState(instanceState);

        // The pending item is only stored when set, which lets onCreate use its presence as the
        // sign that a fetch was interrupted.
        if (pendingTrackInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is kept as it is.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set when the platform keeps a non-configuration instance and reset
        // in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task stops a late result from reaching a destroyed activity; the
        // pending item and service reference are dropped with it.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playlist state every time the screen leaves the foreground,
        // so refreshPlaylistView can scroll back later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only screens with an expandable playlist reload their ad on restart.
        if (playlistExpandable) {
            AdLoader.reload();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog: the info dialog is refilled from the trackInfo fields, and the
        // progress dialog starts the fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        // The views come from trackInfoView, which onCreateDialog keeps when it inflates the
        // layout; each section's heading, line and text show only when its value is non-empty and
        // are GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is only restored when a description exists, since
                        // the other sections are too short to scroll; posting waits until the
                        // dialog has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the scroll position of the data after layout
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Four outcomes: a live stream with a new uri runs MetadataTask; a live stream whose
            // uri equals lastBadHtml shows the info at once; a bundled asset runs
            // AssetMetadataTask on an opened descriptor; any other item runs RemoteTrackInfoTask.
            // A null item posts an error.
            final AudioItem audioItem = pendingTrackInfoItem;
            // Restored before the playlist has loaded, the fetch waits for it: the playlist
            // receiver shows this dialog again.
            if (audioItem != null && playlist == null)
                return;
            if (audioItem != null) {
                // Stream fetches report through Radio63582_TrackDownloadListener, others through
                // Radio63582_TrackMetadataCallback; each is built with this activity and the item.
                if (audioItem.source.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        Radio63582_TrackDownloadListener metaCallback = new Radio63582_TrackDownloadListener(this, audioItem);

                        MetadataTask metadataTask = new MetadataTask(metaCallback);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // DownloadResult.empty() makes showTrackInfo use only the item's own title
                        // and description.
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;

                    Radio63582_TrackMetadataCallback callback = new Radio63582_TrackMetadataCallback(this, audioItem);

                    // The descriptor is opened on this thread before the task starts, so a missing
                    // file fails here rather than inside the task.
                    if (audioItem.isAsset()) {
                        // It's a bundled asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        currentTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            // Example: audioFolder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens the uri as it is.
                            String path = playlist.audioFolder;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioe) {
                            // On failure the task and pending item are cleared so a later request
                            // can start, and the failure notice is posted rather than run inside
                            // dialog preparation.
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio63582_TrackInfoFailureRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // No input object
                if (handler != null) {
                    // With no item the notice is posted to the handler and the failure is recorded
                    // as an analytics event.
                    handler.post(new Radio63582_UnableToGetTrackInfoRunnable(this));
                }
                AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AudioItem null)", null);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id and reused by the platform until removeDialog;
        // showTrackInfo calls removeDialog(DIALOG_PROGRESS) so the next fetch gets a new dialog.
        final Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch; when no task is running, as when
                // it was just cleared, the dialog stays cached.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views without holding the dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Radio63582.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both the OK button and a back-press cancel clear showingTrackInfo,
                            // so the dialog is not reopened after rotation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the screen layout, which must hold the recycler,
        // controls stub and ad container onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private boolean isNewBadHtml(String url) {
        // Example: url null gives false; with lastBadHtml null any non-null url gives true; a url
        // equal to lastBadHtml gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when both exist and the service holds the same list, so service broadcasts and
     * controls are ignored while it plays another screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Determine whether the service is playing the current playlist
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: the service is playing but another list, so playing is false and the play
        // button stays visible with pause hidden.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the task state at once, then posts the work so the dialogs are swapped on the
     * handler's thread after the current call returns.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult shoutcastInfo) {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);

                // The platform line separator joins the sections, so the layout of the texts
                // follows the device.
                final String newline = System.getProperty("line.separator");

                // DownloadResult.empty() is compared by reference. Anything other than that
                // instance is treated as real station data.
                if (shoutcastInfo != null && shoutcastInfo != DownloadResult.empty()) {
                    // Example: item title "Station" and stream title "Song" give "Station", a
                    // blank line, then "Song"; an empty stream title leaves just "Station".
                    if (shoutcastInfo.getStreamTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + newline + newline +
                                shoutcastInfo.getStreamTitle();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Five lines: online or offline by a non-zero status, current and unique
                    // listeners, peak, maximum, then bitrate, each from a format string.
                    trackInfoShoutcast =
                            getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;

                    trackInfoShoutcast = "";
                }

                // These sections are always empty for this screen, so their views are hidden; only
                // title, trackInfoShoutcast and description can show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;

                // A new result starts at the top; only a restored dialog keeps its old scroll
                // offset.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // The analytics label tells apart items whose uri differs from lastBadHtml from
                // those equal to it.
                AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info",
                        isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html", null);
            }
        });
    }

    /**
     * Reconciles the cache with the list once both services are connected.
     */
    private void startCacheSync() {
        // All three conditions are needed: both services bound and no sync already started since
        // the last onStop.
        if (audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Walks every playlist item in the background, reconciles its cache entry with the settings
     * and with the file on disk, and marks the item the service is on as playing, streaming or
     * paused. It returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and both
         * services through this field.
         */
        Radio63582 activity;

        /**
         * An entry counts as cached only when the cache service is bound, the name is non-empty
         * and the file at the service's path for it exists.
         */
        private boolean isCachedFile(String audioFile) {
            return activity.cacheService != null && audioFile != null && audioFile.length() > 0
                    && new File(activity.cacheService.getPath(audioFile)).exists();
        }

        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a cache service nothing is reconciled and the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during a run applies from
                // the next one.
                final boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                final boolean queueAllTracks = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, play states are also synced; without it only the
                // cached-file checks run.
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    final boolean samePlaylist = activity.playlist.isSameList(servicePlaylist);
                    // When the lists differ the current item stays AudioItem.empty();
                    // isCurrentItem is only used together with samePlaylist, so its value matters
                    // only for the same list.
                    AudioItem currentAudioItem = AudioItem.empty();
                    if (samePlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }

                    final int trackCount = activity.playlist.size();
                    // Each iteration checks isCancelled, so onStop's cancel ends a long walk
                    // early.
                    for (int listIndex = 0; listIndex < trackCount && !isCancelled(); ++listIndex) {
                        AudioItem audioItem = activity.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String audioFile = audioItem.uri;
                            CacheItem cacheItem;
                            CacheItem.ItemKind itemKind;

                            final boolean isCurrentItem = audioItem.matches(currentAudioItem);

                            // Only tracks with a cache entry get the file checks; a track without
                            // one can still get a play state below.
                            if (activity.cacheService.contains(audioFile)) {
                                cacheItem = activity.cacheService.getItem(audioFile);
                                // A pinned entry loses its downloaded mark when caching is off or
                                // the file is gone; e.g. a deleted file with caching on still
                                // resets it.
                                if (cacheItem.pinned) {
                                    if (!keepCachedFiles || !isCachedFile(audioFile)) {
                                        activity.cacheService.setDownloaded(audioFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED) {
                                    // An unpinned downloaded entry is confirmed when its file is
                                    // kept, or reset to NONE otherwise; either way the list is
                                    // redrawn.
                                    if (keepCachedFiles && isCachedFile(audioFile)) {
                                        activity.cacheService.setDownloaded(audioFile, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioFile, CacheItem.ItemKind.NONE);
                                    }
                                    changed = true;
                                }

                                itemKind = cacheItem.status;
                                // A queued, downloadable, non-stream track is downloaded only when
                                // auto-download is on; live streams are never queued.
                                if (queueAllTracks && itemKind == CacheItem.ItemKind.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (itemKind == CacheItem.ItemKind.PLAYING || itemKind == CacheItem.ItemKind.STREAMING) {
                                    // A track still marked playing or streaming that is not the
                                    // service's current track on this list is set to STOPPED,
                                    // clearing a mark left from earlier playback.
                                    if (!samePlaylist || !isCurrentItem) {
                                        // We're on a different playlist or item is on a different list position
                                        activity.cacheService.setStatus(audioFile, CacheItem.ItemKind.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its status as it
                            // is.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioFile, CacheItem.ItemKind.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioFile, CacheItem.ItemKind.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioFile, CacheItem.ItemKind.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the same pinned and downloaded checks run,
                    // with no queued downloads or play states.
                    final int trackCount = activity.playlist.size();
                    for (int listIndex = 0; listIndex < trackCount && !isCancelled(); ++listIndex) {
                        AudioItem audioItem = activity.playlist.getItem(listIndex);
                        if (audioItem == null)
                            continue;

                        String audioFile = audioItem.uri;
                        CacheItem cacheItem;

                        if (activity.cacheService.contains(audioFile)) {
                            cacheItem = activity.cacheService.getItem(audioFile);
                            if (cacheItem.pinned) {
                                if (!keepCachedFiles || !isCachedFile(audioFile)) {
                                    activity.cacheService.setDownloaded(audioFile, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemKind.DOWNLOADED) {
                                if (keepCachedFiles && isCachedFile(audioFile)) {
                                    activity.cacheService.setDownloaded(audioFile, true);
                                }
                                else {
                                    activity.cacheService.setStatus(audioFile, CacheItem.ItemKind.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The boolean is boxed as the Object result, which onPostExecute casts back to
            // Boolean.
            return changed;
        }

        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; a cancelled task or one with no changes
         * leaves the list as it is.
         */
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live streams and telephony,
     * then passes the item and the playlist's audioFolder to SetRingtoneService; the result comes
     * back as a broadcast to ringtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();

        // Any storage state other than MEDIA_MOUNTED, such as read-only or removed, stops here
        // with a message naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An out-of-range index leaves audioItem null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
            // Streams have no file to copy, so they are refused for all three sound types.
            if (audioItem.source.isLiveStream()) {
                // No streams allowed
                String label = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                return;
            }

            boolean phoneAvailable = isPhoneAvailable();
            // Example: on a device without telephony a notification or alarm sound still goes
            // ahead, while a ringtone gets the Wi-Fi-only message.
            if (phoneAvailable || type != RingtoneManager.TYPE_RINGTONE) {
                // Set the notification sound, alarm sound, or ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels for messages; any other value throws,
     * and callers in this class only pass those three.
     */
    private String getSoundTypeLabel(int type) {
        final String noun;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                noun = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                noun = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                noun = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return noun;
    }

    /**
     * This screen does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks this screen as not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class is told to set up a toolbar, which onCreate's setToolbarTitle uses.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Candidate parent screens come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is asked of the shared static checker with the key
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Inflates the menu, keeps share as a toolbar icon, and keeps the refresh item only when
     * needRefreshAction is set, storing it so the spinner can be expanded later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is only valid from here on; updateRefreshAction called earlier just
            // sets startProgressWhenReady, and this call honours it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Restart the spinning progress indicator
                updateRefreshAction();
            }
        }
        else {
            // Nulling the field stops updateRefreshAction from expanding an item that is no longer
            // in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        // Only branches that set handled stop here; the shuffle items and repeat items with no
        // playlist also fall through to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Playback state is saved before the expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                String eventLabel = "Refresh";
                AnalyticsTracker.getInstance().sendEvent("Radio", eventLabel, "Radio63582", null);
                // The refresh is recorded twice: once labelled with this screen, once without a
                // label.
                AnalyticsTracker.getInstance().sendEvent("Radio", eventLabel, null, null);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text is chosen in order: the service's now-playing text plus the
                // current url, then a label built from the playlist's current item, then
                // "listening to" this screen's display name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, so a service with a current track
                    // but no real text can still add just the url.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (message.length() > 0)
                        message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track but this playlist has a selected
                    // index.
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            // Handle any custom Options menu items from the base class
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The item id carries the track index and the group id the action, as set when the menu was
     * built; an id of -1 belongs to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Extract the track selected
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int contextType = item.getGroupId();
        boolean playEvent = false;
        switch (contextType) {
            // Info is fetched in two steps: the pending item is set, then the progress dialog is
            // shown, and its onPrepareDialog starts the fetch.
            case 6: // Show track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Ringtone, notification and alarm follow one chain: write-settings permission first
            // on API 23 and up, then the storage permission, then setAsSound; the request code
            // carries the sound type through each step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_CODE_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_CODE_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_CODE_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_CODE_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_CODE_ALARM, trackIndex);
                    }
                }
                break;

            // A share without a playlist or item shows an error toast instead of opening the share
            // sheet.
            case 4:
                if (shareAllowed) {
                    String message = "";
                    int error = 0;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            message = buildTrackLabel(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityIdResolver.getDisplayName(this, activityId));
                            }
                        }
                        else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        error = R.string.error_no_playlist;
                    }

                    if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                }
                break;

            // Builds a play intent for the track, wraps it in a PendingIntent and hands it to the
            // cache service with the download, so playback can start when the download finishes.
            // Only downloadable, non-stream items qualify.
            case 11: {  // Download and play
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                    // Two PendingIntents are built with separate codes from IdGenerator.nextId().
                    // PendingIntents differing only in extras would otherwise be treated as the
                    // same one.
                    final int requestId = IdGenerator.nextId();

                    Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;

                    // The extras name the track, player type, playlist id, manager prefix and
                    // title, so the play intent can stand on its own when it fires.
                    Intent intent = new Intent("com.mivorio.dev295341.app348891.audio.action.PLAY", null, Radio63582.this, AudioService.class);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_MANAGER_PREFIX", Radio63582_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.TITLE", title);
                    }
                    // A pending load intent for the playlist file is included, under its own
                    // request code from IdGenerator.
                    Intent loadIntent = Radio63582_PlaylistManager.createLoadIntent(Radio63582.this, "Radio63582_playlist.json");
                    intent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent pending = PendingIntent.getService(this, requestId, intent, 0);
                    if (pending != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD command
                        // with AUTOPLAY true and the pending intent starts the service.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pending);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null,
                                    Radio63582.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }
                        // The play event is only recorded when the pending intent was created.
                        playEvent = true;
                    }
                    else {
                        Toast.makeText(Radio63582.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Download only: the same checks as above, but AUTOPLAY is false and no play intent is
            // attached.
            case 12: {  // Download
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev295341.app348891.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            // Stop and pause act only on the service's current track of this same list; a pick on
            // any other row does nothing.
            case 17: {  // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 16: {  // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPreserveState(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stops the service's current track or, for any other row, only resets its cache
            // progress; the list is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    // The service stops only its current track. Any other row only gets its
                    // cache progress reset to 0 and needs the bound cache service.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPreserveState(false);
                        audioService.stopCurrent();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getKey(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // command-intent fallback.
            case 13:    // Cancel Download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Delete uses the bound service when present, otherwise a DELETE command intent with
            // the item's uri.
            case 19: {  // Delete from Cache
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev295341.app348891.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app348891.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Both groups select the track and start it through playTrack, which also hands the
            // playlist to the service.
            case 14:    // Select and play the item
            case 15:
                playTrack(trackIndex);
                playEvent = true;
                break;

            // Unknown group ids go to the base class and its return value is used.
            default:
                return super.onContextItemSelected(item);
        }

        if (playEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            AnalyticsTracker.getInstance().sendEvent("Radio", "Play", "Radio63582", null);
        }

        // Every group handled above reports the pick as consumed, even when its checks skipped the
        // action.
        return true;
    }

    /**
     * The request code selects the sound type and pendingTrackIndex supplies the track; a denial
     * or empty result does nothing, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The write-settings screen's result code is not used; canWriteSettings is checked again, so
     * only an actual grant continues the chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_CODE) {
            // Check if the user actually granted this
            if (canWriteSettings()) {
                // Example: a ringtone pick on track 5 left pendingRequestCode 1 and
                // pendingTrackIndex 5, so the chain resumes at the storage-permission step for
                // track 5.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // User has granted the setting so continue to set the ringtone, notification sound, or alarm sound
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The bind uses a START-action intent with the player type; serviceStarting stops a second
        // bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent startIntent = new Intent("com.mivorio.dev295341.app348891.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not yet connected; its callback
        // switches files and tries to start the sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so register and unregister stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app348891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // onStop clears seekBar, so it is looked up again on every start.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // In case serviceConnection has already completed
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving.
        if (playlistExpandable && !Radio63582_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // A running sync is cancelled with the connections, and its field cleared so the next
        // start launches a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind whose connection never arrived, which is why
        // serviceStarting is checked too.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next updatePlayerControls reload the title from the
        // service.
        titleView = null;
        seekBar = null;

        // hideRefreshAction collapses the spinner and also clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A toolbarColor of -1 means no swatch color, and the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A real swatch color is stored and painted behind the controls; either way the text color
        // goes to applyToolbarColor, where -1 means the theme default.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    // Sets the values for the playlist mode (shuffle)
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        // Save the new mode in the playlist
        if (playlist != null) {
            // The mode is set on both the activity's and the service's playlist, which may be the
            // same object once the activity has adopted the service's instance.
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // The mode's name is committed synchronously so getShuffleMode reads it back at once, even
        // before the next playlist load.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu picks pass null and show no toast; only the toolbar toggle passes a message.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // The service is told through setRepeatMode, while the playlist field is set directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored under REPEAT_MODE by name, as the shuffle mode is.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index moves even when nothing can be played, so the list still shows the
            // selection.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter rather than the playlist; playback starts only when both
        // an item and the service exist.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPreserveState(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app348891.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping titleView makes the next updatePlayerControls load the new track's title.
            titleView = null;

            // When not bound yet the play intent is also used to bind, and serviceStarting marks
            // the bind as pending.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value; cancelListener
     * handles back-press and outside taps.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(request)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Asks for external storage access before setting the sound
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Three paths: show a rationale dialog first, ask directly with the result going to
        // onRequestPermissionsResult, or, with access already held, set the sound at once and
        // clear the pending pair.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path asks with pendingRequestCode, which still
                                // holds the requestCode stored above.
                                ActivityCompat.requestPermissions(Radio63582.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // The pending pair stays set here because onRequestPermissionsResult needs
            // pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Only the three sound codes act; any other code just clears the pending pair.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_CODE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_WRITE_CODE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_WRITE_CODE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a dialog explaining the need; OK opens the system screen for changing system settings
     * for this package, and onActivityResult continues with code 50.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri makes the screen open on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app348891"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Below API 23 there is no separate grant to check, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) Radio63582.this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone being present; only PHONE_TYPE_NONE rules
        // one out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been built yet,
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a menu built
     * later does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the playlist into the list, scrolls to the saved position, then carries out pending
     * auto-play under the same rule as onServiceConnected, returning early and keeping the flags
     * when the service is not yet bound.
     */
    private void refreshPlaylistView() {
        if (trackList == null)
            return;

        // The adapter is created once with this activity as context and listeners; later calls
        // only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio63582));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore our state
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // "listIndex" is the first fully visible row written by savePlaybackState, 0 when none
            // was saved.
            int lastPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastPosition);
        }

        if (playlist == null || audioService == null)
            return;

        // Synchronize the service and playlist
        final boolean samePlaylist;
        // Example: autoPlayIndex 2 with the service paused on another list plays track 2; paused
        // on this list plays nothing, and the index is cleared either way.
        if (autoPlayIndex >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSameList(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
        else {
            // With neither an index nor a pending flag there is nothing to start.
            if (!autoPlayPending) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSameList(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        // Reached by both auto-play paths, so the plain flag is also cleared after an explicit
        // index is used.
        autoPlayPending = false;
    }

    /**
     * Loaded and expanded playlists always start with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The order is: the stored preference name, then the current playlist's mode, then the
     * service's, then SEQUENTIAL when none of these is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.shuffleModeOf(getPlayerPreferences().getString(PLAYLIST_MODE, null));

        // A missing or unmatched stored name yields null and falls through to the live objects.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // These go to the activity's own preferences, not the shared player file.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE command
     * starts, so the service has it when it runs.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.SAVE", null,
                this, Radio63582_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME",
                "Radio63582_playlist.json");
        Radio63582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends the manager an EXPAND command with an empty builder's playlist as a template, the four
     * resource array ids and the file name, and starts the spinner; PLAYLIST_EXPANDED or an ERROR
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio63582_PlaylistManager.class);
        // The template carries the path, update mode, current shuffle mode, repeat OFF and owner
        // class, the same settings onCreate uses for its local build.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio63582/radio_playlist_348891_295341_63582";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio63582_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63582_track_files);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63582_track_titles);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63582_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63582_track_types);
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.FILENAME", "Radio63582_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result itself, which is why the
        // EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * One named private file holds the shuffle and repeat modes, separate from this activity's own
     * getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev295341.app348891.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String description) {
        if (description != null && description.length() > 0) {
            // The Toast is built once with empty text and reused; null or empty descriptions show
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(Radio63582.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; before the layout has it, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the bundle and
     * the Stopped checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Picks the foreground color, the theme's text color for -1 or the given one otherwise, and
     * applies it to the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarColor(int foregroundColor) {
        // If the theme has no toolbar_theme, themeColor keeps its previous value.
        if (foregroundColor == -1) {
            // Not assigned yet so use the default
            int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, toolbarTheme));
            }
        }
        else {
            themeColor = foregroundColor;
        }

        // Create a version of the color for use on widgets
        themeTint = themeColor;
        // themeTint starts as themeColor and is replaced by the theme's alternate color when a
        // toolbar theme exists.
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeTint = ThemeUtils.getAltColor(ThemeUtils.obtainAttributes(this, toolbarTheme), themeColor);
        }

        ImageView iv;

        // Icons are tinted with SRC_IN so only their shape takes the color.
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Syncs title, time and buttons with the service, only when it is playing this list; for any
     * other list the controls are left unchanged.
     */
    private void updatePlayerControls() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only loaded while titleView is unset, that is on the first call or
                // after playTrack or onStop cleared it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                // Removing the posted callback first keeps a single progress loop; without it each
                // call would start another one-second loop.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // One loop at a time: a loop already posted is replaced.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into control updates; everything is ignored while
     * the service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!Radio63582.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev295341.app348891.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app348891.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed by enum name into a playback state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar, time and buttons, ends the blink and clears the
                    // title unless it is the no_track placeholder; e.g. "My Song" becomes blank
                    // while the placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress loop through updatePlayerControls and stops
                    // the blink.
                    case Playing:
                        updatePlayerControls();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so rows can show the new play status.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0, shown as zero time.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev295341.app348891.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder; text arriving while the service is
                // stopped is blanked unless the title is already the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev295341.app348891.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String text = intent.getStringExtra("com.mivorio.dev295341.app348891.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev295341.app348891.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev295341.app348891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces this
     * screen's one, a file that could not be loaded starts an expansion, and an expansion error
     * ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist; a service with no list also counts.
                final boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeOff();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist comes from the manager's static holder, not from the intent.
                Playlist playlist = Radio63582_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio63582.this.playlist = playlist;
                    // Repeat is reset to OFF and shuffle taken from the stored preference.
                    Radio63582.this.playlist.repeatMode = repeatMode;
                    Radio63582.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist finds the service's current track in the new list before
                    // the view refresh, which may auto-play.
                    syncServicePlaylist(Radio63582.this.playlist);

                    refreshPlaylistView();
                    // A fetch restored before the playlist existed is restarted now by showing the
                    // progress dialog again.
                    if (pendingTrackInfoItem != null && currentTask == null)
                        showDialog(DIALOG_PROGRESS);
                    // The loaded playlist is saved straight back to its file.
                    savePlaylistToFile();

                    // The service only gets the new list when it was idle or on the old version of
                    // this list.
                    if (updatePlaylist) {
                        audioService.setPlaylist(Radio63582.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // If the service is paused the time display blinks
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except saving, which the manager does itself.
                final boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeOff();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio63582_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio63582.this.playlist = playlist;
                    Radio63582.this.playlist.repeatMode = repeatMode;
                    Radio63582.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio63582.this.playlist);

                    refreshPlaylistView();
                    if (pendingTrackInfoItem != null && currentTask == null)
                        showDialog(DIALOG_PROGRESS);

                    if (updatePlaylist) {
                        audioService.setPlaylist(Radio63582.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner ends whether or not the manager supplied a playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved to file
            }
            else if ("com.mivorio.dev295341.app348891.Radio63582.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed by enum name; only an expansion error needs a UI
                // change.
                String statusName = intent.getStringExtra("com.mivorio.dev295341.app348891.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the new playlist's current index point at the service's current track, copies the
     * service state into it and hands it to the service. If the service's list is not the same
     * list, it returns early and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // The check uses the field while the rest uses the parameter; every caller passes
                // the field, so both are the same object.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameList(playlist)) {
                        // Playlist has changed too much to continue playback
                        return;
                    }

                    // Example: the service is on index 4 playing X, and the new list has X at 2.
                    // Index 4 no longer holds X, so X is searched for by item, then by uri, and
                    // the index becomes 2.
                    int dataIndex = servicePlaylist.getCurrentIndex();

                    // Find the item the service is playing in the new playlist
                    if (dataIndex == -1 || !AudioItem.areSame(playlist.getItem(dataIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            dataIndex = playlist.indexOf(currentItem);
                            if (dataIndex == -1) {
                                dataIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            dataIndex = -1;
                        }
                    }

                    // When the track is not found, dataIndex stays -1 and the current index is
                    // left unchanged.
                    if (playlist.isValidIndex(dataIndex)) {
                        playlist.setCurrentIndex(dataIndex);
                    }
                }
                // The service's playback state is copied into the new playlist whether or not its
                // contents changed.
                playlist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, so a first list is always handed
            // over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }
}
