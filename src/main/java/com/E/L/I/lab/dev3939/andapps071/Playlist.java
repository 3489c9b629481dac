package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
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
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with its current index and play modes. The owning screen's class name
 * is its id, and its asset tracks live in the asset folder named after that screen.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the index moves on: a user's command, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How the list is kept: AUTOMATIC = built from the app's resource arrays and saved. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public String path;
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String author;
    public String category;
    public String artwork;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; the index is otherwise a valid position as long as the items stay
     * unchanged.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when the index is invalid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Stores the index, or -1 (none) when it is invalid. */
    public void setCurrentIndex(int index) {
        // With 3 items, 5 is stored as -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves back one; at the start it wraps to the end only when repeating all tracks. */
    public boolean previous() {
        // Returns whether the index changed. At the first track without repeat-all it stays and
        // returns false. With no current item and repeat-all, it moves to the last track.
        int index = currentIndex;
        if (index > 0) {
            index--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            index = items.size() - 1;
        }
        return moveTo(index);
    }

    /**
     * Moves forward one. At the end it wraps when repeating all tracks; otherwise a manual move
     * stays and a completed track leaves no current item. A completed track repeating itself
     * keeps the index.
     */
    public boolean advance(AdvanceReason reason) {
        // A completed track that repeats keeps its index and reports no change; manual moves still
        // go on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return false;
        }
        // From no current item (-1) this is the first track.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
                index = 0;
            } else {
                // At the end with 3 items and index 2, a manual move stays at 2, while a completed
                // track goes to -1 and so ends playback.
                index = reason == AdvanceReason.MANUAL ? currentIndex : -1;
            }
        }
        return moveTo(index);
    }

    private boolean moveTo(int index) {
        // True only when the index really moves: a one-item list repeating all wraps 0 to 0 and
        // reports false.
        boolean changed = index != currentIndex;
        currentIndex = index;
        return changed;
    }

    /** Puts the items in a random order; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The current item is found again by its new position; with no current item the index
        // stays -1.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    /** The index of that item, or else of the same track; -1 when absent. */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        // An equal item is tried first, then the first track that isSameAs.
        int index = items.indexOf(item);
        for (int i = 0; index < 0 && i < items.size(); i++) {
            if (item.isSameAs(items.get(i))) {
                index = i;
            }
        }
        return index;
    }

    public int indexOfUri(String uri) {
        // A null uri gives -1; the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Whether the player is on this row. */
    public boolean isIndexPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same logical playlist: the same owner id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never match.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        // Identity only, unlike isSamePlaylist, which compares ids.
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares uris only, so titles and other fields may differ; two null uris count as
            // equal.
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before the screens compare their list with the service's; nothing to check. */
    public static void checkState() {
    }

    /** Whether a playlist manager must expand these arrays: any track is a feed. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // Only indexes present in both arrays are checked.
        int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.SourceType.fromType(types[i]) == AudioItem.SourceType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). expand
     * also fetches each podcast feed and puts its episodes in its place.
     */
    public static class PlaylistExpander {

        /**
         * The first standalone four-digit group in a pubDate; a two-digit day does not match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String playlistId;
        public String description;
        public String author;
        public String category;
        public String artwork;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the state queries come from other threads while expand runs.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            // The id is the context's class name, which is also the screen's id.
            playlistId = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays without fetching anything. */
        public PlaylistExpander withResources(Context context, int filesArr, int titlesArr,
                int descriptionsArr, int typesArr) {
            Resources res = context.getResources();
            addTracks(res.getStringArray(filesArr), res.getStringArray(titlesArr),
                    res.getStringArray(descriptionsArr), res.getStringArray(typesArr), false);
            return this;
        }

        /** Adds the tracks, replacing each feed by its episodes; may block on the network. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            try {
                addTracks(files, titles, descriptions, types, true);
            } finally {
                // done is set even when expand fails or is cancelled, so isPending is false
                // afterwards.
                running = false;
                done = true;
            }
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types, boolean fetchFeeds) {
            // Stops at a cancel or the first unreadable feed; shorter title, description or type
            // arrays give "" for the missing entries.
            for (int i = 0; files != null && i < files.length && !cancelled && !failed; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = entry(titles, i);
                item.description = entry(descriptions, i);
                item.source = AudioItem.SourceType.fromType(entry(types, i));
                // The feed entry itself is not added; its episodes take its place.
                if (fetchFeeds && item.source == AudioItem.SourceType.FEED) {
                    try {
                        addFeed(item.uri);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One unreadable feed makes build return null for the whole list.
                        failed = true;
                    }
                } else {
                    items.add(item);
                }
            }
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /** Fetches an RSS feed: its channel fills the metadata, its episodes become tracks. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as "itunes:image" arrive as the literal
                // tag name and are matched that way.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the document.
                parser.setInput(in, null);
                AudioItem item = null;
                String album = null;
                boolean inImage = false;
                // A cancel is checked on every event; episodes read so far are kept.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String tag = parser.getName();
                    // An episode without an enclosure url is dropped.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        if (!TextUtils.isEmpty(item.uri)) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                        inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem();
                        // Episodes take the channel author and title read so far as artist and
                        // album.
                        item.artist = author;
                        item.album = album;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("enclosure".equals(tag) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag) && item == null) {
                        // Channel-level values; across several feeds, the last value read wins.
                        artwork = parser.getAttributeValue(null, "href");
                    } else if ("itunes:category".equals(tag) && item == null) {
                        category = parser.getAttributeValue(null, "text");
                    } else if ("url".equals(tag) && inImage) {
                        // inImage keeps the image's own title and description out of the album and
                        // description.
                        artwork = parser.nextText();
                    } else if ("title".equals(tag) && !inImage) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.title = text;
                        } else {
                            // The channel title becomes the episodes' album.
                            album = text;
                        }
                    } else if ("description".equals(tag) && !inImage) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.description = text;
                        } else {
                            description = text;
                        }
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.artist = text;
                        } else {
                            author = text;
                        }
                    } else if ("category".equals(tag) && item == null) {
                        category = parser.nextText();
                    } else if ("pubDate".equals(tag) && item != null) {
                        Matcher year = YEAR.matcher(parser.nextText());
                        // A pubDate without a four-digit group gives an empty year.
                        item.year = year.find() ? year.group(1) : "";
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Called from another thread; expand stops before its next track or feed element. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Configured, but expand has not started. */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.path = path;
            // The simple class name: "com.x.MusicActivity" gives "MusicActivity"; an id without a
            // dot is used whole.
            playlist.folder = playlistId != null ? playlistId.substring(playlistId.lastIndexOf('.') + 1) : "";
            playlist.source = source;
            // Unset modes fall back to OFF and SEQUENTIAL.
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // Copies the items gathered so far.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
     * saved. load opens the file and reads that time; createPlaylist then reads the playlist.
     */
    public static class PlaylistLoader {

        public enum PlaylistStoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread; it then stays CANCELLED. */
        public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /**
         * Milliseconds, set by load from the file and by save from the clock.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its save time. Every failure throws, a missing file as
         * FileNotFoundException, so a manager never takes a failed load for a stale one.
         */
        public void load(Context context, String filename) throws IOException {
            // Does nothing once cancelled; CANCELLED then stays.
            setState(PlaylistStoreState.LOADING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel ends reading quietly: nothing is parsed and nothing is thrown.
                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    // Read as UTF-8, matching save.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A missing or non-numeric timestamp throws JSONException, which is rethrown
                    // as IOException.
                    timestamp = json.getLong("timestamp");
                }
            } catch (IOException | JSONException e) {
                setState(PlaylistStoreState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the playlist of the file that load opened. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // id, repeatMode, shuffleMode, items, and each item's uri and source are required;
                // an unknown enum name throws, and the catch below reports it as IOException.
                p.id = json.getString("id");
                // Keys that save left out read back as null.
                p.name = json.optString("name", null);
                p.path = json.optString("path", null);
                p.folder = json.optString("folder", null);
                p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.optString("title", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.uri = o.getString("uri");
                    item.description = o.optString("description", null);
                    item.source = AudioItem.SourceType.valueOf(o.getString("source"));
                    p.items.add(item);
                }
                // A stale index becomes -1, e.g. 4 saved with 3 items.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                setState(PlaylistStoreState.LOADED);
                return p;
            } catch (JSONException | RuntimeException e) {
                setState(PlaylistStoreState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(PlaylistStoreState.SAVING);
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Set before writing, so it keeps the new time even when the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                // put with a null value leaves the key out of the file.
                o.put("name", playlist.name);
                o.put("path", playlist.path);
                o.put("folder", playlist.folder);
                o.put("source", playlist.source != null ? playlist.source.name() : null);
                // A null mode or item source throws; the catch below reports it as IOException.
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("category", playlist.category);
                o.put("artwork", playlist.artwork);
                // Saved as is; createPlaylist checks it against the items.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("uri", item.uri)
                            .put("description", item.description).put("source", item.source.name()));
                }
                o.put("items", array);
                out.write(o.toString().getBytes("UTF-8"));
                setState(PlaylistStoreState.SAVED);
            } catch (IOException | JSONException | RuntimeException e) {
                setState(PlaylistStoreState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void setState(PlaylistStoreState newState) {
            // CANCELLED is final: no later state overrides it.
            if (state != PlaylistStoreState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }
    }
}
