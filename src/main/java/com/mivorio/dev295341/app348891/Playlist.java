/*
 * Holds an ordered track list with a current index and the modes that steer next and previous.
 * PlaylistExpander gathers tracks from parallel string arrays, fetching RSS feeds for feed
 * entries, and build copies them into a new Playlist. PlaylistLoader turns a Playlist into a JSON
 * file and back. Both helpers record progress in a LoadState that another thread may set to
 * CANCELLED, which the running loop checks between steps. The items and the current index are
 * private, changed only by the navigation methods, the expander and the loader.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the shuffle and repeat modes and the player's
 * state. A screen builds it from its resource arrays with a PlaylistExpander, and its playlist
 * manager expands feed entries and keeps it in a file with a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** @return the mode a screen stored by its name, or null when none is stored */
    public static ShuffleMode shuffleModeOf(String storedName) {
        // valueOf throws IllegalArgumentException for a name that is not a mode.
        return storedName != null ? ShuffleMode.valueOf(storedName) : null;
    }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether the list is refreshed from its sources by itself. */
    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one finished. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The track type of a feed entry, expanded into the feed's episodes. */
    static final String TYPE_FEED = "feed";

    /**
     * One generator shared by all lists, used only to pick shuffled tracks.
     */
    private static final Random random = new Random();

    /**
     * The list's identity for isSameList and matches; a list without an id matches nothing, not
     * even itself.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** The asset folder that bundled tracks are read from. */
    public String audioFolder;
    /** The screen that shows this list. */
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** When the tracks were read from their sources, in milliseconds. */
    public long timestamp;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.load, both in this file.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Marks the start of a hand-over of the playing list to a new instance. Lists keep no shared
     * state, so there is nothing to prepare.
     */
    public static void beginSync() {
    }

    /** A list with a feed entry must be expanded, over the network, by its playlist manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        // True only when the files array is non-empty and at least one type is exactly "feed".
        return context.getResources().getStringArray(filesArrayRes).length > 0 && Arrays.asList(types).contains(TYPE_FEED);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the download cache knows the track by: its address. */
    public String getKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list clears the current track; with three tracks,
        // setCurrentIndex(5) leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.matches accepts, so duplicates resolve to the
            // earliest.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string comparison of addresses, where the first equal one wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, whatever its tracks now: the same id. */
    public boolean isSameList(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list in the same state: the same tracks in the same order and the same current track. */
    public boolean matches(Object other) {
        // The cheap checks come first (type, id, size and current index), and only then are the
        // tracks compared pairwise in order.
        if (!(other instanceof Playlist) || !isSameList((Playlist) other) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track, following the shuffle and repeat modes.
     *
     * @return false when the list has ended, which leaves the current track as it was
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds the track only when it finished by itself; a user skip moves on as
        // usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size - 1 indexes and shifts those at or past the current one up by one,
            // so the current track is never picked again. With five tracks and current 2, a draw
            // of 2 becomes 3 and a draw of 1 stays 1. Shuffled play never reports the end of the
            // list.
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Past the last track, OFF ends play, and every other repeat mode wraps to the first
        // track.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track; the first track stays unless the whole list repeats. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays of a screen: track addresses,
     * titles, descriptions and types (stream, file, asset or feed). Feed entries, podcast RSS
     * feeds, are fetched and replaced by their episodes. The expansion can be cancelled from
     * another thread.
     */
    public static class PlaylistExpander {
        /** The list's id, whose folder part is the asset folder of its bundled tracks. */
        public String path;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collected here and copied by build, so one expander can build several lists.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on a different thread from addTracks.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The feed connection in use, kept so that cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays; for lists with no feed entry, so nothing is fetched. */
        public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the tracks of the arrays, fetching each feed entry's episodes; a feed that cannot be
         * read adds nothing.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Starts as RUNNING, and the loop checks for a cancel before every entry.
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Entries past the end of the types, titles or descriptions arrays get "", so the
                // files array alone sets the track count.
                String type = i < trackTypes.length ? trackTypes[i] : "";
                if (TYPE_FEED.equals(type)) {
                    try {
                        // A feed that fails is logged and skipped, and the remaining entries are
                        // still read. A cancel during the fetch disconnects the connection and
                        // also lands here.
                        addFeed(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The type is upper-cased and looked up in AudioItem.Source, so "stream"
                    // becomes STREAM. A type that names no source, "" included, makes valueOf
                    // throw IllegalArgumentException out of addTracks.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                            AudioItem.Source.valueOf(type.toUpperCase())));
                }
            }
            // A cancelled expansion stays CANCELLED instead of being marked DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Stored in the field before reading, so cancel can break off a read that is blocking.
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    // Follows RSS: each item becomes one episode, filled from its title,
                    // description and enclosure url. Tags outside an item, such as the channel's
                    // title, are ignored because episode is null there.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, "", "", AudioItem.Source.FILE);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // An item without an enclosure url has nothing to play, so it is dropped.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            // The folder is the id up to its last slash, so "music/rock/list" gives "music/rock",
            // and an id without a slash gives "".
            playlist.audioFolder = path != null && path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The build time stands for when the tracks were read from their sources.
            playlist.timestamp = System.currentTimeMillis();
            // The new list has no current track; callers choose one with setCurrentIndex.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops an expansion running on another thread, breaking off its download. */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            // Read once into a local, so the null check and the disconnect use the same connection
            // even if addFeed replaces it in between.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time its tracks were
     * read from their sources.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED while load runs; load checks it
         * between reads and before parsing.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /** When the loaded list's tracks were read from their sources, in milliseconds. */
        public long timestamp;

        /**
         * Used by save and getPlaylist; it is null after the no-argument constructor until a load
         * succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // The cancel check between buffers lets a long read stop early, and whatever was
                // read is then discarded.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled();) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel leaves the previously held playlist and timestamp unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist list = new Playlist();
                // Missing required keys (id, the three modes, timestamp, items, and each track's
                // uri and source) throw JSONException, and an unknown mode or source name throws
                // IllegalArgumentException. Both leave the state at ERROR and the held playlist
                // unchanged.
                list.id = json.getString("id");
                // save omits a null field, since JSONObject.put with a null value removes the key,
                // and optString with a null fallback brings it back as null.
                list.title = json.optString("title", null);
                list.description = json.optString("description", null);
                list.imageUrl = json.optString("imageUrl", null);
                list.author = json.optString("author", null);
                list.link = json.optString("link", null);
                list.audioFolder = json.optString("audioFolder", "");
                list.ownerClassName = json.optString("ownerClassName", null);
                list.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                list.timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A track's title and description default to "" rather than null when absent.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    list.items.add(item);
                }
                // Goes through setCurrentIndex, so a saved index beyond the loaded tracks becomes
                // -1.
                list.setCurrentIndex(json.optInt("currentIndex", -1));
                playlist = list;
                timestamp = list.timestamp;
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                loadState = LoadState.ERROR;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                loadState = LoadState.ERROR;
            }
        }

        /** Writes the list with the time its tracks were read, so a saved list still ages. */
        public void save(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, so this loader must have been made with the one-argument
                // constructor or have loaded one first.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("source", item.source.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The playback state is not written, so a loaded list starts as Stopped.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
                        .put("audioFolder", playlist.audioFolder).put("ownerClassName", playlist.ownerClassName)
                        .put("updateMode", playlist.updateMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("timestamp", playlist.timestamp)
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
                // by the app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.ERROR;
                // JSON errors are wrapped so that callers handle a single IOException.
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return loadState == LoadState.ERROR;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }
    }
}
