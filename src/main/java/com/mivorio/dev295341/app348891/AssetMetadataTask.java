/*
 * Reads title, artist, album, genre, year and duration from an asset's byte range on AsyncTask's
 * background thread and hands the result to a MetadataListener on the UI thread. execute passes
 * the descriptor to doInBackground, extractMetadata fills a Metadata through its Builder, and
 * onPostExecute delivers it. Cancelling clears the listener, so no late result reaches it. Any
 * failure while reading yields Metadata.empty() rather than an exception.
 */
package com.mivorio.dev295341.app348891;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads media metadata off the UI thread and passes it to the listener unless the task was
 * cancelled.
 */
public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Integer, Metadata> implements TaskListener
{
   // Callback for return of media metadata
   private MetadataListener callback;

   /**
    * The listener may be null; onPostExecute then delivers nothing.
    */
   public AssetMetadataTask(MetadataListener callback)
   {
      this.callback = callback;
   }

   /**
    * Runs on the background thread; its return value is what onPostExecute receives.
    */
   @Override
   protected final Metadata doInBackground(AssetFileDescriptor... params)
   {
      // At least one argument is required; only the first descriptor is read and any others are
      // ignored.
      return extractMetadata(params);
   }

   /**
    * AsyncTask calls this on the UI thread in place of onPostExecute once the task is cancelled.
    */
   @Override
   protected final void onCancelled()
   {
      // Dropping the callback on cancel means it is never called afterwards and the task no longer
      // holds it.
      callback = null;
   }

   @Override
   protected final void onPostExecute(Metadata metadata)
   {
      // A cancelled task never reaches the listener, even when a result was produced.
      if( isCancelled() ) return;

      // The null check covers both a listener that was never given and one cleared by onCancelled.
      if (callback != null) callback.onMetadataLoaded(metadata);
   }

   /**
    * Extracts media metadata.
    * @param params The file descriptor(s) containing metadata.
    * @return Metadata object with data retrieved from media file
    */
   private static Metadata extractMetadata(AssetFileDescriptor ... params)
   {
      // Only read metadata when a descriptor was given
      if( params[0] != null )
      {
         // The finally block below releases it.
         final MediaMetadataRetriever retreiver = new MediaMetadataRetriever();

         // All reads share one try, so a failure in any of them discards every value read so far
         // and the empty metadata is returned.
         try
         {
            // Offset and length limit reading to this asset's range within the file behind the
            // descriptor.
            retreiver.setDataSource(
                    params[0].getFileDescriptor(),
                    params[0].getStartOffset(),
                    params[0].getLength());

            // Get the data
            final String title = retreiver.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_TITLE );
            // Fall back to the album artist when no artist is set
            final String artist =
                    retreiver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                    ? retreiver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    : retreiver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            final String album = retreiver.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retreiver.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_GENRE);
            final String year = retreiver.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any of these values may be null when the file lacks that key; duration is a string
            // in milliseconds.
            final String duration = retreiver.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Return the metadata in object
            return new Metadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbum(album)
                    .setYear(year)
                    .setDuration(duration)
                    .setGenre(genre)
                    .build();
         }
         catch(IllegalArgumentException e)
         {
            // Failures are only logged; the method then falls through to the empty metadata below.
            e.printStackTrace();
         }
         catch(RuntimeException e)
         {
            // IllegalArgumentException is caught first and handled the same way; this clause takes
            // every other runtime failure from the retriever.
            e.printStackTrace();
         }
         finally
         {
            // release() declares IOException since API 29
            try
            {
               // The finally block runs after either catch and before the built Metadata is handed
               // back, so the retriever is released on every path once created.
               retreiver.release();
            }
            catch(IOException e)
            {
               // A failed release is only logged and does not change the returned value.
               e.printStackTrace();
            }
         }
      }

      // Return empty metadata
      return Metadata.empty();
   }
}
