/*
 * Checks SetRingtoneService by running its request handler directly for bundled, downloaded and
 * failing items, then reading back the default sound each request leaves in the MediaStore. Before
 * each test, listen mounts external storage, roots it at the parent of the public Ringtones folder
 * and registers a local receiver that records each result action. set builds one request, runs it,
 * idles the main looper so the answer is delivered, and takes that single answer. defaultSound
 * reads the row that the type's default now points at.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** SetRingtoneService started as the radio screens start it, with Radio93627's bundled track. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the extra names and of the answer actions. The receiver strips it, so P + "ERROR"
     * is recorded as "ERROR".
     */
    private static final String P = "com.mivorio.dev295341.app348891.SetRingtoneService.";
    /**
     * The tests pass this item with the folder Radio93627, and the first test expects the copy to
     * match the asset Radio93627/morning_tone.ogg byte for byte.
     */
    private static final AudioItem ASSET = new AudioItem("morning_tone.ogg", "Station jingle", "", AudioItem.Source.ASSET);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list and set empties it, so it holds nothing between requests.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        // Storage is reset to mounted before each test, because failsWithoutChangingTheDefault
        // unmounts it to force an error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One storage volume holding the public folders, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getParentFile().toPath());
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Runs one request as the screen's startService would, and returns the broadcast it answered. */
    private String set(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        ServiceHost.handle(Robolectric.buildService(SetRingtoneService.class, intent).create().get(), intent);
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // answer arrives only once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Every request must answer exactly once, with either RINGTONE_SET or ERROR.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /** The MediaStore row of the type's default sound; the copy's path is its _data. */
    private ContentValues defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
            // The test fails if the default URI has no row.
            assertTrue(row.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, values);
            return values;
        }
    }

    @Test
    public void setsTheBundledTrackAsEachSoundType() throws Exception {
        byte[] track;
        try (InputStream in = context.getAssets().open("Radio93627/morning_tone.ogg")) {
            track = in.readAllBytes();
        }
        // These are parallel arrays. For i = 1 the request is TYPE_NOTIFICATION, the copy must sit
        // in the Notifications folder, and only is_notification may be 1.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", set(ASSET, "Radio93627", types[i]));

            ContentValues sound = defaultSound(types[i]);
            File copy = new File(sound.getAsString("_data"));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals("Station jingle", sound.getAsString("title"));
            for (int f = 0; f < flags.length; f++) {
                // The flag name is the failure message, so a failure names the wrong column.
                assertEquals(flags[f], f == i ? 1 : 0, (int) sound.getAsInteger(flags[f]));
            }
        }
    }

    @Test
    public void setsADownloadedCopyGivenAsAFileUri() throws Exception {
        File download = new File(context.getCacheDir(), "morning_show.ogg");
        Files.write(download.toPath(), new byte[] { 1, 2, 3 });
        AudioItem item = new AudioItem(Uri.fromFile(download).toString(), "Morning show", "", AudioItem.Source.FILE);
        assertEquals("RINGTONE_SET", set(item, "Radio93627", RingtoneManager.TYPE_ALARM));
        File copy = new File(defaultSound(RingtoneManager.TYPE_ALARM).getAsString("_data"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void failsWithoutChangingTheDefault() throws Exception {
        Uri before = Uri.parse("content://media/internal/audio/media/1");
        // A known default is set first, so the test can show that the failing requests leave it
        // alone.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, before);
        // Three failures follow in turn: a stream item, an asset missing from the folder, and the
        // valid asset with storage unmounted. None of them may change the preset default.
        AudioItem stream = new AudioItem("http://127.0.0.1:8093/stream", "Live radio", "", AudioItem.Source.STREAM);
        assertEquals("ERROR", set(stream, "Radio93627", RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", set(new AudioItem("no_such_tone.ogg", "None", "", AudioItem.Source.ASSET), "Radio93627", RingtoneManager.TYPE_RINGTONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("ERROR", set(ASSET, "Radio93627", RingtoneManager.TYPE_RINGTONE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
