/*
 * Opens each of five radio screens the way a user does, through the Custompage265412 options menu.
 * It checks the list, the player controls, sharing, track info, refresh and lifecycle behaviour
 * against the server that StandInServer starts. A ServiceHost collects the services the screens
 * start and runs them through runStartedServices, and its audio and cache fields expose those
 * services for assertions. Nearly every user step is therefore followed by runStartedServices.
 * ShadowMediaPlayer gives every source the same duration, and the main looper is idled by hand to
 * advance the playback clock.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The radio screens, each opened from the launcher as the user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : new String[] { "Radio93627", "Radio63582", "Radio93626", "Radio93661", "Radio93674" }) {
            screens.add(new Object[] { screen });
        }
        return screens;
    }

    private final String name;
    private Class<? extends Activity> type;
    /**
     * Replaced in tests that restart a screen, so the new screen meets a new player.
     */
    private ServiceHost host;
    /**
     * Kept so tests can pause, stop, destroy or recreate the screen they opened.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public RadioScreensTest(String name) {
        this.name = name;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Every source reports a 300000 ms duration and no preparation delay, so playback starts
        // at once and positions can be asserted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        host = new ServiceHost();
        type = Class.forName("com.mivorio.dev295341.app348891." + name).asSubclass(Activity.class);
        // The launcher page is set up first so that its options menu exists to click.
        controller = openFromMenu(Robolectric.buildActivity(Custompage265412.class).setup().get(), type);
        screen = controller.get();
        // Running the started services lets the manager expand and save the list before any test
        // looks at the screen.
        host.runStartedServices();
    }

    private static ActivityController<? extends Activity> openFromMenu(Activity from, Class<? extends Activity> page) {
        // The menu item id is Menu.FIRST plus the class's index in activity_000_classes, so index
        // 2 gives Menu.FIRST + 2.
        int entry = Arrays.asList(from.getResources().getStringArray(R.array.activity_000_classes)).indexOf(page.getName());
        from.onOptionsItemSelected(shadowOf(from).getOptionsMenu().findItem(Menu.FIRST + entry));
        // The screen is built from the intent the menu actually started, so it sees the same
        // extras a real launch would.
        return Robolectric.buildActivity(page, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** A radio screen other than this one. */
    private Class<? extends Activity> otherScreen() throws Exception {
        // Radio93627 gets Radio93674 and every other screen gets Radio93627, so the result always
        // differs from this screen.
        return Class.forName("com.mivorio.dev295341.app348891." + (name.equals("Radio93627") ? "Radio93674" : "Radio93627")).asSubclass(Activity.class);
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates holders only during layout, so the list is measured and laid out
        // at 480 by 1600 before rows are looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String rowTitle(int row) {
        return ((TextView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title)).getText().toString();
    }

    private static RoboMenuItem contextItem(int row, int group) {
        // The item id carries the row, and the group id selects the context action that
        // onContextItemSelected performs.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // A click may start services, and running them applies the command before the test
        // asserts.
        host.runStartedServices();
    }

    @Test
    public void opensWithTheExpandedList() {
        // The title is "Radio " plus the name without its first five letters; Radio93627 gives
        // "Radio 93627".
        assertEquals("Radio " + name.substring(5), String.valueOf(screen.getTitle()));
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Live radio", rowTitle(0));
        assertEquals("evening_tone", rowTitle(3));
        // The expansion at launch saved the list as name + "_playlist.json" in the files
        // directory.
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.runStartedServices();

        assertTrue(host.audio.isPlaying());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("Station jingle", title.getText().toString());
        // Drawn in the toolbar theme's text colour, the title reads on the controls bar.
        assertNotEquals(((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor(), title.getCurrentTextColor());
        // The time is refreshed once a second, each refresh a little after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // Row 2 is now the playing row, so its marker is shown.
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void controlButtonsDriveThePlayer() throws Exception {
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Play with no track chosen starts the first row, index 0.
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        // Stopping resets the elapsed time display to 0:00.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void playAfterPauseGoesOnAndAnotherScreensPlayStartsItsList() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        // After five seconds of playback, pausing and playing resumes at position 5 instead of
        // starting over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(5, host.audio.getPosition());

        // The other screen's play switches the player to that screen's list: the owner becomes
        // that class and playback starts at its first row.
        Activity second = openFromMenu(screen, otherScreen()).get();
        host.runStartedServices();
        second.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(second.getClass().getName(), host.audio.getPlaylist().ownerClassName);
        assertTrue(host.audio.isPlaying());
        assertEquals("Live radio", host.audio.getNowPlayingText());
    }

    @Test
    public void aStartWhileATrackPlaysLeavesItPlaying() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        // The player answers the new screen's bind only after its list has loaded.
        Application app = RuntimeEnvironment.getApplication();
        // Binds for this action now fail, so the new screen receives no automatic connection and
        // the test connects it by hand below.
        shadowOf(app).declareActionUnbindable("com.mivorio.dev295341.app348891.audio.action.START");
        Activity again = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        // Every ServiceConnection field whose name does not start with "cache" is given the audio
        // binder, as the system would after a bind.
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            if (field.getType() == ServiceConnection.class && !field.getName().startsWith("cache")) {
                field.setAccessible(true);
                ((ServiceConnection) field.get(again)).onServiceConnected(new ComponentName(app, AudioService.class), host.audio.onBind(null));
            }
        }
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        // The new screen's start leaves the track at index 1 playing.
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theShuffleModeIsKeptForTheNextStart() throws Exception {
        click(R.id.indicator_shuffle);
        // Destroying the screen and replacing the host means the shuffle mode must come back from
        // what was saved, not from the old player.
        controller.pause().stop().destroy();
        host = new ServiceHost();
        Robolectric.buildActivity(type).setup();
        host.runStartedServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
    }

    @Test
    public void shuffleAndRepeatToggle() throws Exception {
        click(R.id.play);
        Playlist playlist = host.audio.getPlaylist();
        // Each click moves the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS and back
        // to OFF, and a toast names the new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        // The menu entries set a mode directly rather than stepping through the cycle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void sharesWhatPlaysAndATrack() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to ", then the title, a space and the track's URI.
        assertEquals("Listening to Live radio http://127.0.0.1:8093/stream", share.getStringExtra(Intent.EXTRA_TEXT));

        // The same share is reached from row 0's context menu.
        screen.onContextItemSelected(contextItem(0, 4));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Live radio"));
    }

    @Test
    public void refreshKeepsThePlayingTrackSavesAndTheNextStartLoadsTheFile() throws Exception {
        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        host.runStartedServices();
        // A new episode that sorts before the playing one.
        File added = new File("stubs/radioserver/media/a_tone.ogg");
        // The copy goes into the server's media folder and is deleted in finally, so other tests
        // still see the usual listing.
        Files.copy(new File("stubs/radioserver/media/morning_tone.ogg").toPath(), added.toPath());
        try {
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            host.runStartedServices();
        } finally {
            added.delete();
        }
        assertEquals(6, list().getAdapter().getItemCount());
        // The playing track moves from index 3 to 4 because the new episode was inserted ahead of
        // it, and the marker moves with it.
        assertEquals(4, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.play_marker).getVisibility());
        click(R.id.next);
        // Next from the moved track reaches morning_tone, so the refreshed order is the one being
        // played.
        assertEquals("morning_tone", host.audio.getNowPlayingText());

        controller.pause().stop().destroy();
        // Destroying the screen and running services lets the refreshed list be saved before the
        // next start.
        host.runStartedServices();
        final List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction("com.mivorio.dev295341.app348891." + name + ".PlaylistManager.broadcast." + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, for example "PLAYLIST_LOADED".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        screen = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        assertEquals(6, list().getAdapter().getItemCount());
        // Only a load arrives: the next start reads the saved six-track file instead of expanding
        // the list again.
        assertEquals("[PLAYLIST_LOADED]", answers.toString());
    }

    /**
     * Opens the track info of a row and waits for its dialog. Robolectric prepares a managed
     * dialog only when it creates it, so the last one is removed first.
     */
    private Dialog trackInfo(int row) throws Exception {
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(row, 6));
        return awaitTrackInfo();
    }

    private static Dialog awaitTrackInfo() throws Exception {
        // Polls up to 100 times, 50 ms apart, so about five seconds, idling the looper each time
        // so a background fetch can show its dialog. It returns the latest dialog even if the
        // track info never appears.
        for (int i = 0; i < 100 && !isShowingTrackInfo(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isShowingTrackInfo(Dialog dialog) {
        // Only the track info layout has title_text, which tells it apart from any other dialog
        // that is showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
        Dialog stream = trackInfo(0);
        // For the stream, the info title differs from the row's "Live radio", and a status line
        // ending in the bitrate is shown.
        assertTrue(text(stream, R.id.title_text).endsWith("evening_tone"));
        assertTrue(text(stream, R.id.shoutcast_text).startsWith("Online"));
        assertTrue(text(stream, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

        // The screen opens the asset itself: its data source is known by its offset alone.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = screen.getAssets().openFd(name + "/morning_tone.ogg");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Test Signals");
        Dialog bundled = trackInfo(2);
        assertEquals("Mivorio Test Signals", text(bundled, R.id.artist_text));

        // A remote file is matched by its URL, with no headers.
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8093/files/morning_tone.ogg", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("Tones", text(trackInfo(1), R.id.album_text));
        // Resetting removes the descriptor transform so later tests build data sources normally.
        DataSource.reset();
    }

    @Test
    public void aStreamWithoutAStatusPageIsRememberedAndShownWithoutIt() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatus.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatus.start();
        try {
            ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).uri = "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/stream";
            assertEquals(View.GONE, trackInfo(0).findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, trackInfo(0).findViewById(R.id.shoutcast_text).getVisibility());
            // The info was opened twice but the server was asked once, so the missing status page
            // is remembered.
            assertEquals(1, asked.get());
        } finally {
            noStatus.stop(0);
        }
    }

    @Test
    public void downloadAndRingtoneHandlersReachTheirServices() throws Exception {
        // The context action with group 12 on row 1 leaves that row's file URL queued in the cache
        // service.
        screen.onContextItemSelected(contextItem(1, 12));
        assertEquals(CacheItem.ItemKind.QUEUED, host.cache.getItem("http://127.0.0.1:8093/files/morning_tone.ogg").status);

        // The ringtone entries are off, so the permission answer is what reaches the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The field keeping the track a permission answer applies to, as each copy names it.
        Map<String, String> pendingTrack = new HashMap<String, String>();
        pendingTrack.put("Radio93626", "pendingPosition");
        // Radio93626 names the field pendingPosition, and every other screen uses
        // pendingTrackIndex.
        java.lang.reflect.Field pending = type.getDeclaredField(pendingTrack.getOrDefault(name, "pendingTrackIndex"));
        pending.setAccessible(true);
        // Row 2 is the track the granted permission applies to.
        pending.setInt(screen, 2);
        screen.onRequestPermissionsResult(3, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
        Intent ringtone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started earlier, so the queue is drained until the
        // SetRingtoneService intent appears or the queue runs out.
        while (ringtone != null && !SetRingtoneService.class.getName().equals(ringtone.getComponent().getClassName())) {
            ringtone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(ringtone);
        // The folder extra is the screen name, which is also the name of that screen's asset
        // folder.
        assertEquals(name, ringtone.getStringExtra("com.mivorio.dev295341.app348891.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingIt() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.runStartedServices();
        Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        // The intent saved inside the notification's PendingIntent is the one that reopens the
        // screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(type.getName(), open.getComponent().getClassName());

        Activity reopened = Robolectric.buildActivity(type, open).setup().get();
        host.runStartedServices();
        // Reopening from the notification keeps the same track playing at index 0, and the new
        // screen shows its title.
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Live radio", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void rotationKeepsTheListThePlayerAndATrackInfoFetch() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        // The track info of a bundled file is being fetched.
        screen.onContextItemSelected(contextItem(2, 6));
        // recreate runs the full destroy and create cycle of a configuration change on the same
        // controller.
        controller.recreate();
        screen = controller.get();
        // As the system does, the progress dialog is prepared again before the list has loaded.
        java.lang.reflect.Method prepare = type.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(screen, 3, new Dialog(screen));
        host.runStartedServices();
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        // The fetch started before the rotation still ends in the track info for row 2, shown on
        // the recreated screen.
        assertTrue(text(awaitTrackInfo(), R.id.title_text).endsWith("Station jingle"));
    }
}
