/*
 * Drives the playback service directly through onStartCommand with a three-track playlist, while
 * Robolectric's media player shadow plays each source. Every command is followed by idling the
 * main looper, so posted preparation, completion and broadcasts take effect before the checks. The
 * local broadcasts the service sends are collected in order and compared as lists of one extra's
 * values. The player field is read by reflection to reach its shadow.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Nothing needs to listen on this address, because the shadow player never connects to it.
     */
    private static final String STREAM = "http://127.0.0.1:8093/stream";

    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void startService() {
        // Every source reports 3000 ms of length and a preparation delay of 0, so preparation
        // completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio93627/radio_playlist", "Radio");
        // This is the screen that the notification's content intent opens.
        expander.ownerClassName = Custompage265412.class.getName();
        // Tracks 0 to 2 are a stream, a remote file and an asset, titled by the second array.
        // Index 2's title is the one the notification shows.
        playlist = expander.addTracks(new String[] { STREAM, "http://127.0.0.1:8093/files/morning_tone.ogg", "morning_tone.ogg" },
                new String[] { "Live radio", "Morning show", "Station jingle" }, new String[] { "", "", "" },
                new String[] { "stream", "file", "asset" }).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);

        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.mivorio.dev295341.app348891.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        // A negative index leaves the extra out, and the tests use -1 for commands that name no
        // track.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        // onStartCommand is called directly rather than through startService, and then the looper
        // idles.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + broadcast)) {
                // A null extra name records an empty string, so the list's size still counts the
                // broadcasts.
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void playsATrackAndTellsTheScreens() {
        send(service.getPlayAction(), 2);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(2, playlist.getCurrentIndex());
        // Exactly two state broadcasts arrive: Preparing, then Playing.
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", AudioService.EXTRA_STATE).toString());
        assertEquals("[Station jingle]", sent("NOW_PLAYING_TEXT_CHANGED", AudioService.EXTRA_NOW_PLAYING_TEXT).toString());
        assertEquals(1, sent("TRACK_CHANGED", null).size());

        // Two seconds of looper time give at least three position broadcasts, and the third one
        // reads 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("2", sent("POSITION_CHANGED", AudioService.EXTRA_SEEK_POSITION).get(2));
        assertEquals(2, service.getPosition());

        // The notification reopens the playlist's screen, saying so.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Station jingle", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Custompage265412.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // Track 0 is the one of type stream.
        assertTrue(service.isStreaming());
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        // Two nexts from index 0 reach 2, the last index.
        assertEquals(2, playlist.getCurrentIndex());
        // At the end of the list, next stays unless the whole list repeats.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        // With ALL_TRACKS, next from 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void finishedTracksAdvanceByRepeatAndShuffle() {
        send(service.getPlayAction(), 1);
        // Set after play, so it governs only the completion below.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Fakes the end of track 1, and ONE_TRACK replays it rather than advancing.
        shadowOf(latestPlayer()).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the playlist directly. Ten nexts check that it never picks the current
        // index again.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 10; i++) {
            int before = playlist.getCurrentIndex();
            send(service.getNextAction(), -1);
            assertNotEquals(before, playlist.getCurrentIndex());
        }

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        send(service.getPlayAction(), 2);
        // Completion of the last track, with repeat OFF and sequential order, stops playback.
        shadowOf(latestPlayer()).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void focusLossPausesOrDucks() {
        send(service.getPlayAction(), 0);
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        // This is the listener the service passed with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps the track playing at a volume of 0.2.
        assertEquals(0.2f, shadowOf(latestPlayer()).getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // Regaining focus after a transient loss resumes playback at full volume.
        assertEquals(1f, shadowOf(latestPlayer()).getLeftVolume(), 0.001f);

        // A pause of the user's own, after a pause by focus loss, outlasts the focus's return.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The user's play overrides the focus pause, and the user's pause then stands.
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void anUnplayableTrackIsReported() {
        // setDataSource for the stream's source now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("Server unreachable"));
        send(service.getPlayAction(), 0);
        // The failure leaves the service stopped, and its message goes out unchanged in the ERROR
        // broadcast.
        assertTrue(service.isStopped());
        assertEquals("[Server unreachable]", sent("ERROR", AudioService.EXTRA_ERROR_MESSAGE).toString());
    }

    @Test
    public void aPlayForAListNotHereLoadsItThroughItsManagerFirst() throws Exception {
        // Writes the playlist to Radio93627_playlist.json so its manager can load it back.
        new Playlist.PlaylistLoader(playlist).save(service, "Radio93627_playlist.json");
        // With no playlist held, the play request below names a list the service does not have.
        service.setPlaylist(null);
        Intent load = Radio93627_PlaylistManager.createLoadIntent(service, "Radio93627_playlist.json");
        // Requests track 1 of the named playlist, with a PendingIntent the service can fire to
        // load that list.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, service, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Nothing plays until the load arrives.
        assertTrue(service.isStopped());

        // The service fired the load PendingIntent, which started the playlist manager with the
        // load action.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager by hand. After the looper idles, the service holds the list and plays
        // track 1.
        ServiceHost.handle(Robolectric.buildService(Radio93627_PlaylistManager.class, sent).create().get(), sent);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Morning show", service.getNowPlayingText());
    }

    private android.media.MediaPlayer latestPlayer() {
        try {
            // Reads the private player field by name, so renaming that field fails these tests
            // with an AssertionError.
            java.lang.reflect.Field player = AudioService.class.getDeclaredField("player");
            player.setAccessible(true);
            return (android.media.MediaPlayer) player.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
