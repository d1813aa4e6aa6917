/*
 * Holds a list of AudioItems with a current index and a play order, and moves through them with
 * advance, previous and shuffle according to its shuffle and repeat modes. PlaylistExpander builds
 * a Playlist from parallel track arrays, fetching RSS feeds and turning their enclosures into URL
 * items. The expander and PlaylistStore share the StorageMode states; a cancel from another thread
 * sets the volatile mode so the worker stops. PlaylistStore saves a Playlist to app-private
 * storage as JSON through toJson and reads it back through fromJson.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current one among them and the order they play in. Each screen
 * builds its playlist from four parallel string arrays (files, titles, descriptions, track types);
 * a feed entry among them is expanded into the feed's episodes by the screen's playlist manager.
 */
public class Playlist {

    /** Track types of the track_types arrays. */
    public static final String TRACK_TYPE_ASSET = "asset";
    public static final String TRACK_TYPE_FILE = "file";
    public static final String TRACK_TYPE_URL = "url";
    public static final String TRACK_TYPE_STREAM = "stream";
    /** A podcast feed: an RSS document whose items' enclosures become the tracks. */
    public static final String TRACK_TYPE_FEED = "feed";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist came to be; the screens build theirs automatically from resources. */
    public enum AutoMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves on: a user's next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    /** The asset folder that asset tracks are relative to, "" for none. */
    public String folder = "";
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Kept as passed in, not copied; build hands over its own copy.
     */
    private final List<AudioItem> items;
    /** The play order: indexes into items, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; every setter leaves either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // The order starts as the identity 0..n-1 until shuffle redraws it.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // The folder is everything before the id's last slash: "podcasts/daily.json" gives
        // "podcasts", while "/daily.json" leaves folder "" because lastIndexOf must exceed 0.
        if (id != null && id.lastIndexOf('/') > 0) {
            folder = id.substring(0, id.lastIndexOf('/'));
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the selection. */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks, 2 is kept, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means an empty selection never matches, even when the index passed is -1
        // too.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first match by AudioItem.areSame, so with duplicates the earlier index wins; -1
     * when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Null uris are skipped, so a null argument never matches; the first equal uri wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same logical playlist, whatever its tracks now are: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Walks each list's stored order field, not playOrder, so equal items in different
        // shuffles give false even in SEQUENTIAL mode.
        for (int i = 0; i < order.size(); i++) {
            if (!AudioItem.areSame(items.get(order.get(i)), other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Hook run before a screen compares its list with the playback service's; nothing to prepare. */
    public static void prepareComparison() {
    }

    /** Draws a new play order; the current track, if any, stays first so that it plays on. */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex, not the element at that
            // position: for order [2,0,1] with current 1, removing gives [2,0] and inserting gives
            // [1,2,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * SEQUENTIAL builds a fresh 0..n-1 list on each call and leaves order alone, so switching back
     * to SHUFFLE resumes the last drawn order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK keeps it, and after
     * the last one OFF clears the selection (playback stops); ALL_TRACKS and a user's next wrap.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK holds only on END_OF_TRACK. A MANUAL next still moves on, and with no valid
        // current track it falls through to the normal step.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> sequence = playOrder();
        // indexOf gives -1 when nothing is current, so position 0 picks the first track of the
        // order; with 3 tracks in sequence and current 2, position is 3.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            // Past the end, only END_OF_TRACK with OFF clears the selection; every other
            // combination wraps to position 0.
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        List<Integer> sequence = playOrder();
        // indexOf is -1 when nothing is current, giving -2; both that and -1 wrap to the last
        // entry, so current 0 of 3 goes to 2.
        int position = sequence.indexOf(currentIndex) - 1;
        currentIndex = sequence.get(position < 0 ? sequence.size() - 1 : position);
    }

    /** True when a track of the arrays is a feed, which has to be fetched and expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only the entries up to the shorter array's length are checked, and a feed entry with an
        // empty file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_FEED.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.Kind kindOf(String trackType) {
        if (TRACK_TYPE_ASSET.equals(trackType)) {
            return AudioItem.Kind.ASSET;
        } else if (TRACK_TYPE_STREAM.equals(trackType)) {
            return AudioItem.Kind.LIVE_STREAM;
        } else if (TRACK_TYPE_URL.equals(trackType)) {
            return AudioItem.Kind.URL;
        }
        // Any other value, "file" and "feed" included, gives FILE; addTracks handles feeds before
        // calling here.
        return AudioItem.Kind.FILE;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // JSONObject.put drops a key whose value is null, so absent fields are simply missing.
            // The kind is stored by its enum name, which fromJson reads back with valueOf.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        // Shuffle and repeat modes and the current index are not written, so a loaded playlist
        // starts SEQUENTIAL, with repeat OFF and nothing selected.
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("author", author).put("description", description).put("artwork", artwork)
                .put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // optString with a null fallback gives null for a missing key, matching the fields
            // toJson left out. An unknown or missing type fails the load, as valueOf throws
            // IllegalArgumentException and getString throws a JSONException.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Kind.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // Built through the constructor, so folder is derived again from the loaded id.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        return playlist;
    }

    /**
     * Builds a playlist from the four parallel string arrays. A screen fills it from its resources;
     * a playlist manager adds the arrays on its worker thread, where each feed entry is fetched and
     * its items become tracks. cancel() stops a fetch in progress; a failed or cancelled expander
     * builds nothing.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String ownerClassName;
        public AutoMode autoMode = AutoMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel runs on a different thread from addTracks. It is PENDING until
         * the first addTracks, then RUNNING, then FINISHED, FAILED or CANCELLED.
         */
        private volatile PlaylistStore.StorageMode mode = PlaylistStore.StorageMode.PENDING;
        /**
         * The feed request in progress, kept so that cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // All four arrays are read before anything is added; titles, descriptions and
            // trackTypes need at least as many entries as files.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only PENDING is moved on, so a cancel or failure before this call is not undone.
            if (mode == PlaylistStore.StorageMode.PENDING) {
                mode = PlaylistStore.StorageMode.RUNNING;
            }
            // The mode check stops the loop after a cancel or a failed feed; tracks already added
            // stay, but build will return null.
            for (int i = 0; i < files.length && mode == PlaylistStore.StorageMode.RUNNING; i++) {
                // A feed entry's own title and description are not used; the feed supplies them
                // for each of its items.
                if (TRACK_TYPE_FEED.equals(trackTypes[i])) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], kindOf(trackTypes[i])));
                }
            }
            return this;
        }

        private void addFeed(String feedUrl) {
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem item = null;
                    // isCancelled is checked before each parse event, so a cancel also ends
                    // parsing between events.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                            && !isCancelled(); event = parser.next()) {
                        String tag = parser.getName();
                        // An item element starts a URL track. Title, description and enclosure
                        // tags seen outside an item, such as the channel's own title, are skipped
                        // because item is null.
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.Kind.URL);
                        } else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag)) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // loop resumes after the element.
                            item.title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                            // Items without an enclosure url are dropped; an item with two
                            // enclosures keeps the last one.
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // An exception after cancel leaves mode CANCELLED; any other exception makes the
                // expander FAILED, which ends the addTracks loop.
                if (!isCancelled()) {
                    mode = PlaylistStore.StorageMode.FAILED;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The playlist of the tracks added so far, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (mode == PlaylistStore.StorageMode.FAILED || mode == PlaylistStore.StorageMode.CANCELLED) {
                return null;
            }
            // FINISHED also makes later addTracks calls add nothing, since the loop runs only
            // while RUNNING.
            mode = PlaylistStore.StorageMode.FINISHED;
            // The copy keeps the built playlist apart from this expander's list.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex is still -1, so shuffle pins no track.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            mode = PlaylistStore.StorageMode.CANCELLED;
            // Read into a local once, because the worker may replace or use the field meanwhile.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return mode == PlaylistStore.StorageMode.CANCELLED;
        }

        public boolean isPending() {
            return mode == PlaylistStore.StorageMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistStore.StorageMode.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     * A manager cancels it by setting mode to CANCELLED.
     */
    public static class PlaylistStore {
        public enum StorageMode { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen; load and write return at
         * once when they find it.
         */
        public volatile StorageMode mode = StorageMode.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * Set by the constructor or by a successful load; write needs it non-null.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when nothing was saved under the name; bad JSON fails the store. */
        public void load(Context context, String filename) throws IOException {
            if (mode == StorageMode.CANCELLED) {
                return;
            }
            // A store that has already FINISHED or FAILED runs again from here.
            mode = StorageMode.RUNNING;
            String text;
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is buffered in 8192-byte reads and decoded as UTF-8, matching the
                // encoding write uses.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                // The file is a JSON object with savedAt, the save time in milliseconds, and
                // playlist, the toJson form.
                lastModified = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                // Bad JSON is reported through hasFailed rather than thrown; only I/O errors reach
                // the caller.
                mode = StorageMode.FAILED;
                return;
            }
            // finish moves only RUNNING to FINISHED, so a cancel during the read stays CANCELLED.
            finish();
        }

        /**
         * Returns the held playlist; context is not used.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            if (mode == StorageMode.CANCELLED) {
                return;
            }
            mode = StorageMode.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // lastModified is set before the bytes are written, so it holds the time the save
                // began.
                lastModified = System.currentTimeMillis();
                out.write(new JSONObject().put("savedAt", lastModified).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                mode = StorageMode.FAILED;
                // JSON failures are wrapped so the caller sees one exception type; mode is already
                // FAILED.
                throw new IOException(e);
            }
            finish();
        }

        private void finish() {
            if (mode == StorageMode.RUNNING) {
                mode = StorageMode.FINISHED;
            }
        }

        public boolean isCancelled() {
            return mode == StorageMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == StorageMode.FAILED;
        }

        public boolean isPending() {
            return mode == StorageMode.PENDING;
        }

        public boolean isRunning() {
            return mode == StorageMode.RUNNING;
        }
    }
}
