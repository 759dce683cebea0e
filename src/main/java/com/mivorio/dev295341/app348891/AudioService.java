/*
 * Plays the current Playlist's tracks through one MediaPlayer at a time, driven by action intents
 * to onStartCommand and by the player's and focus manager's callbacks. A play request for a list
 * the service does not hold fires that list's load PendingIntent and waits; the manager's static
 * onPlaylistLoaded then reaches the live instance through running and plays the remembered index.
 * Every state change goes through setState, which mirrors it into the playlist, broadcasts it
 * locally and refreshes the notification. play, stopCurrent and releasePlayer keep one player, one
 * position-update chain and the foreground status in step.
 */
package com.mivorio.dev295341.app348891;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player: plays the tracks of the current playlist with MediaPlayer, as the screens ask with
 * action intents, and tells them what it does with local broadcasts. While a track plays it runs
 * in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements FocusListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until the player reports it is prepared; Paused is reached only
     * from Playing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE_PREFIX = "com.mivorio.dev295341.app348891.";
    public static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE_PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE_PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE_PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE_PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE_PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE_PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final float DUCK_VOLUME = 0.2f;

    /** The screen that owns each playlist id, as the lists handed to the managers named it. */
    private static final Map<String, String> owners = new ConcurrentHashMap<String, String>();
    /**
     * Set in onCreate and cleared in onDestroy; volatile so the static manager callbacks see the
     * live instance or null, whatever thread they run on.
     */
    private static volatile AudioService running;

    /** The kind of screen that plays through the service. */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track the player has, which the list's current index may no longer point at. */
    private AudioItem currentItem;
    private boolean preserveState;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private AudioFocusManager focus;
    /**
     * True only while a focus loss, not the user, paused playback; onFocusGained resumes only
     * then.
     */
    private boolean pausedByFocusLoss;
    /**
     * The playlist id and index a play request waits on until its list is loaded; the id is null
     * when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Broadcasts the position in seconds and reposts itself every 1000 ms until removed; each
     * start removes any earlier chain first, so only one runs at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            handler.postDelayed(this, 1000);
        }
    };

    /** A playlist manager loaded a list: a play request waiting for it goes on. */
    static void onPlaylistLoaded(Playlist loaded) {
        // The owner is remembered even when no service runs; the play step is posted to the main
        // thread, where the service's other state is changed.
        rememberOwner(loaded);
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /** A playlist manager expanded a list into this one, which names the same screen. */
    static void onPlaylistExpanded(Playlist expanded) {
        rememberOwner(expanded);
    }

    private static void rememberOwner(Playlist list) {
        if (list != null && list.id != null && list.ownerClassName != null) {
            owners.put(list.id, list.ownerClassName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // A main-looper handler, so posted steps and position updates run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        focus = new AudioFocusManager(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, has no action and only returns the restart mode.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // The previous type stays when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: a play request for list "b" while "a" is loaded sends b's load intent and
            // stores the index; without a load intent the request falls to the branch below and
            // uses the loaded list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: its manager loads it, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so the request does nothing.
                    pendingPlaylistId = null;
                }
            } else if (playlist != null) {
                // Without an index the list's current track plays; the paused track resumes.
                int target = index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0);
                boolean same = AudioItem.areSame(playlist.getItem(target), currentItem);
                // Example: with no index and a current index of -1, track 0 is the target; if it
                // is the paused track it resumes, if it already plays nothing happens, and an
                // explicit index restarts it even when it is the same.
                if (same && state == PlaybackState.Paused) {
                    resume();
                } else if (index >= 0 || !same || state == PlaybackState.Stopped) {
                    play(target);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopCurrent();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            // Previous needs a non-empty list; next plays only when playlist.next reports a track
            // to move to.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_STICKY is chosen only after setPreserveState(true), and it applies to whatever
        // restart follows this call.
        return preserveState ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player and focus before running is cleared.
        stopCurrent();
        running = null;
        super.onDestroy();
    }

    private void playPending(Playlist loaded) {
        // Any other loaded list is ignored and the wait remains.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            // setPlaylist fills a missing owner from owners before the track starts, so the
            // notification can open the right screen.
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no list, or no item at that index, nothing changes, including the current player.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: audioFolder "audio" and uri "intro.mp3" open "audio/intro.mp3"; a null
                // or empty folder opens "intro.mp3".
                String path = playlist.audioFolder == null || playlist.audioFolder.length() == 0 ? item.uri : playlist.audioFolder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the range, so the descriptor is closed at once.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // fail releases the new player and reports the message; the track change is never
            // broadcast.
            fail(e.getMessage());
            return;
        }
        focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        // The title is set before setState so the notification built there already shows it.
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // The service enters the foreground before the asynchronous prepare, so it is foreground
        // while preparing.
        startForeground(NOTIFICATION_ID, buildNotification());
        // onPrepared starts playback later; until then the state stays Preparing.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // In AUTOMATIC mode the playlist decides whether a track follows; when none does, playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stopCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and start the next track.
        return true;
    }

    private void fail(String message) {
        stopCurrent();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // A user pause clears the flag so regaining focus won't resume; onFocusLost sets it again
        // after calling this.
        pausedByFocusLoss = false;
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            // Focus is requested again because a focus loss may have taken it while paused.
            focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
            handler.post(positionUpdater);
        }
    }

    /** Stops the current track, leaving the foreground. */
    public void stopCurrent() {
        releasePlayer();
        focus.abandonFocus();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        // No Stopped broadcast is sent when already stopped, so repeated stops stay quiet.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        // Every release also ends any wait to resume after a focus loss.
        pausedByFocusLoss = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state too, so holders of the list can read it without the
            // service.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped skips the notify because stopCurrent has removed the notification and notify
        // would post it again.
        if (newState != PlaybackState.Stopped) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        // With the default category added, only receivers whose filters list CATEGORY_DEFAULT
        // match these broadcasts.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a channel; creating an existing id again keeps that
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        String owner = playlist != null ? playlist.ownerClassName : null;
        if (owner != null) {
            open.setClassName(this, owner);
        } else {
            // Without an owner screen the notification opens the app's launch activity.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // SINGLE_TOP reuses the screen when it is already on top, and the extra tells it the
        // notification opened it.
        open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras; a paused notification gets the pause icon and can be swiped away.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            // Full volume returns after ducking, whether or not playback resumes.
            player.setVolume(1f, 1f);
        }
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean ducking) {
        // Ducking only lowers the volume to 0.2 of full; any other loss pauses playing audio and
        // marks it for resume.
        if (ducking && player != null) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedByFocusLoss = true;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newList) {
        // A list without an owner takes the one remembered for its id, if any.
        if (newList != null && newList.ownerClassName == null) {
            newList.ownerClassName = owners.get(newList.id);
        }
        playlist = newList;
    }

    /** Whether the system restarts the service after stopping it. */
    public void setPreserveState(boolean preserve) {
        preserveState = preserve;
    }

    /** @return the seconds played of the current track, or -1 with none */
    public int getPosition() {
        // Example: 125,400 ms played gives 125; Preparing and Stopped give -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() / 1000 : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Only a live stream that is playing or preparing counts; a paused stream does not.
        return item != null && item.source.isLiveStream() && (state == PlaybackState.Playing || state == PlaybackState.Preparing);
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a list the mode is dropped.
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
