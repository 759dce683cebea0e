/*
 * onHandleIntent checks the item, sound type and storage state, then setSound copies the bytes and
 * sets the default. Every failure reaches the caller only as the ERROR broadcast. Intents are
 * handled one at a time on IntentService's worker thread.
 */
package com.mivorio.dev295341.app348891;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies its audio (a bundled
 * asset or a local file) into the public folder for that sound type, registers the copy with
 * MediaStore and makes it the default with RingtoneManager. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixing with the class name keeps these extra and action names apart from those of other
     * classes and apps.
     */
    private static final String CLASS_PREFIX = "com.mivorio.dev295341.app348891.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = CLASS_PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = CLASS_PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = CLASS_PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = CLASS_PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = CLASS_PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves item null and so ends in the ERROR broadcast.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // The default 0 is none of the three types publicDirectory maps, so a missing extra also
        // fails.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
        String directory = publicDirectory(type);
        // The item is checked for null here, before item.source is read on the next branch.
        if (item == null || item.uri == null || directory == null) {
            fail();
        } else if (item.source.isLiveStream()) {
            fail();
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fail();
        } else {
            try {
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type, directory);
                broadcast(new Intent(BROADCAST_RINGTONE_SET));
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                fail();
            }
        }
    }

    private void setSound(AudioItem item, String folder, int type, String directory) throws IOException {
        // An asset's uri names a file in the playlist's folder; anything else must be a local file
        String path;
        InputStream in;
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or empty
            // folder opens "a.mp3".
            path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            in = getAssets().open(path);
        } else {
            path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
            in = new FileInputStream(path);
        }
        String name = new File(path).getName();
        // The extension is the text after the last dot, lower-cased, so "Tone.MP3" gives "mp3".
        // With no dot, lastIndexOf is -1 and the whole name is looked up.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // For the three accepted types, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // try-with-resources closes the input on every exit, including a failed insert.
        try (InputStream input = in) {
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder and opens it for us
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // If the folder still cannot be made, opening the FileOutputStream throws
                // IOException, which becomes ERROR.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // Null means MediaStore refused the row; the IOException turns that into ERROR.
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            // Before Q, the bytes go straight to the file; on Q and later, MediaStore supplies the
            // stream for the row it made.
            try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1; only the n bytes read are
                // written, so a short final chunk is exact.
                for (int n; (n = input.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the copy has finished and its stream has closed, so the default
            // never points at a partly written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }

    /** The public folder for a RingtoneManager sound type, or null for another value. */
    private static String publicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private void fail() {
        broadcast(new Intent(BROADCAST_ERROR));
    }

    private void broadcast(Intent intent) {
        // Every category on a broadcast must appear in a receiver's filter, so receivers need
        // CATEGORY_DEFAULT in theirs.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
