/*
 * Binds rows of a PlaylistAdapter built over a two-track Playlist. Checks each row's title,
 * description and play marker, including how the marker icon follows the playlist's playback state
 * at bind time.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTitlesDescriptionsAndThePlayMarker() {
        Context context = RuntimeEnvironment.getApplication();
        // The second track has an empty title and description, so it exercises the adapter's
        // fallbacks.
        Playlist playlist = new Playlist.PlaylistExpander("Radio93627/radio_playlist", "Radio").addTracks(new String[] { "a.ogg", "b.ogg" },
                new String[] { "Station jingle", "" }, new String[] { "Short", "" }, new String[] { "asset", "asset" }).build();
        PlaylistAdapter adapter = new PlaylistAdapter(context, null, null, playlist, R.layout.audio_list_row_radio93627);
        // Index 1 makes the second row the current one, so only that row shows the marker.
        playlist.setCurrentIndex(1);
        playlist.state = AudioService.PlaybackState.Paused;

        View first = bind(adapter, 0);
        assertEquals("Station jingle", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.description).getVisibility());
        // A row that is not current hides its marker with INVISIBLE, so the marker keeps its
        // layout space.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.play_marker).getVisibility());

        View second = bind(adapter, 1);
        // An empty title falls back to "Track " plus the one-based position: index 1 gives "Track
        // 2".
        assertEquals("Track 2", ((TextView) second.findViewById(R.id.title)).getText().toString());
        // An empty description is hidden with GONE, so it takes no room in the row.
        assertEquals(View.GONE, second.findViewById(R.id.description).getVisibility());
        ImageView marker = second.findViewById(R.id.play_marker);
        // The icon reflects the state when the row was bound. Paused shows the pause outline, and
        // after switching to Playing the row must be bound again to show the play outline.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
        playlist.state = AudioService.PlaybackState.Playing;
        marker = bind(adapter, 1).findViewById(R.id.play_marker);
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
    }

    private static View bind(PlaylistAdapter adapter, int position) {
        // Each call makes a new holder with a throwaway FrameLayout parent and view type 0, so the
        // rows share no views.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }
}
