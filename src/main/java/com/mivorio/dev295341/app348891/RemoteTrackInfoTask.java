/*
 * Takes a media address as the first execute argument and reads its tags with
 * MediaMetadataRetriever in doInBackground. The Metadata is handed to the listener on the UI
 * thread in onPostExecute. Cancelling drops the listener, so a cancelled task never reports.
 */
package com.mivorio.dev295341.app348891;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's media metadata off the UI thread and passes it to the listener unless
 * the task was cancelled; AssetMetadataTask does the same for bundled files.
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, Metadata> implements TaskListener {

    /**
     * Set to null by onCancelled, which is why it is not final.
     */
    private MetadataListener callback;

    public RemoteTrackInfoTask(MetadataListener callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failure here, including a missing params[0], is a RuntimeException and ends in the
            // empty Metadata below; the empty map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // Fall back to the album artist when no artist is set
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            // extractMetadata returns null for an absent tag, so any of these builder values can
            // be null.
            return new Metadata.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist)
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            // An unreadable or unreachable file gives the empty metadata.
            e.printStackTrace();
            return Metadata.empty();
        } finally {
            try {
                // Runs on both paths so the retriever's native resources are freed; its
                // IOException is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        if (isCancelled()) return;

        // A null listener, whether passed in or cleared by onCancelled, means the result is
        // dropped.
        if (callback != null) callback.onMetadataLoaded(metadata);
    }
}
