/*
 * Keeps one screen's tracks in row order, plus a cursor that moves through that order or through a
 * shuffled order of indexes. PlaylistExpander builds a list from parallel string arrays, fetching
 * m3u, pls and RSS sources at network URLs; PlaylistLoader writes a list to a private JSON file
 * and reads it back. A static map from id to asset folder links them: building or loading a list
 * records its folder, and a later expander for the same id starts with that folder as its key.
 * Building and shuffling hold the Playlist class lock, which sync() also enters.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one screen, with the play cursor and the shuffle and repeat modes.
 * The id is the screen's class name; folder is the asset folder that asset tracks are under.
 * Items keep the order of the track arrays (the list rows); shuffle() only changes the play order.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /** How a list is loaded: when its screen opens, or only on the user's refresh. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

    /** Who moves the cursor: the user, or the player at the end of a track. */
    public enum TriggerType { MANUAL, AUTOMATIC }

    /** Asset folder of each playlist id, remembered from lists built with a key (see PlaylistExpander). */
    private static final Map<String, String> folders = new HashMap<>();

    /**
     * A screen's class name, or whatever id the expander was given; isSame and the folder map both
     * key on it.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String website;
    /**
     * The folder this list's asset tracks are under; null when the list was built without a key or
     * loaded from a file without one.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Row order; only build() and createPlaylist() fill it, and nothing in this class removes or
     * reorders entries.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; the methods below keep it either -1 or a valid index.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: positions in the order to item indexes. */
    private int[] order;

    private Playlist() {
    }

    /**
     * Makes lists built on another thread (the playlist manager's worker) fully visible to the
     * calling thread; lists are built and shuffled under the same lock.
     */
    public static void sync() {
        // Acquiring the monitor that build() and shuffle() release gives a happens-before edge, so
        // their writes are visible to this thread afterwards; it only helps once the build has
        // finished.
        synchronized (Playlist.class) {
            // Entering the lock is all that is needed.
        }
    }

    /** True if a track of the arrays is a playlist or a feed at a URL, which must be fetched. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        // Only positions present in both arrays are checked; extra entries of the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Same test that addTracks uses: an expandable type with a non-network path stays a
            // single item, so it does not count.
            if (AudioItem.Type.fromToken(types[i]).isExpandable() && URLUtil.isNetworkUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An invalid index clears the cursor (-1). */
    public void setCurrentIndex(int index) {
        // E.g. setCurrentIndex(5) on a 3-track list clears the cursor to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even while the cursor is cleared.
        return index != -1 && index == currentIndex;
    }

    /** The same list of a screen: the same id. */
    public boolean isSame(Playlist other) {
        // Lists with a null id are the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same tracks in the same play order, so a second shuffle is not needed. */
    public boolean hasSameItems(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two never-shuffled lists with equal
        // tracks match, while a shuffled and an unshuffled copy do not.
        return other == this || (other != null && sameTracks(other) && Arrays.equals(order, other.order));
    }

    /** The same list with the same tracks. */
    public boolean matches(Object other) {
        // Needs the same id and the same tracks in row order; play order and modes are ignored.
        return other == this || (other instanceof Playlist && isSame((Playlist) other)
                && sameTracks((Playlist) other));
    }

    private boolean sameTracks(Playlist other) {
        // Checking sizes first lets the loop index both lists with one counter.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        // A null item matches nothing; when a track appears twice, the first row wins.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing, and rows whose uri is null never match.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Same lock as build() and sync(), so a shuffle done on a worker thread is published the
        // same way.
        synchronized (Playlist.class) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                list.add(i);
            }
            // Shuffles all row indexes with the default random source.
            Collections.shuffle(list);
            if (isValidIndex(currentIndex)) {
                // Integer.valueOf makes this remove(Object), which removes the value, not
                // remove(int), which removes a position. E.g. with 4 tracks, current 2 and
                // shuffled [3,2,0,1], the list becomes [3,0,1] and then [2,3,0,1], so the current
                // track comes first and playing on does not repeat it.
                list.remove(Integer.valueOf(currentIndex));
                list.add(0, currentIndex);
            }
            // The order covers every row index exactly once, sized to the items at shuffle time.
            order = new int[list.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = list.get(i);
            }
        }
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one made for a different number of items, is rebuilt here, so
        // switching shuffleMode to SHUFFLE needs no explicit shuffle() call.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Item index at a position of the play order. */
    private int at(int position) {
        // Identity mapping when sequential; the caller must pass a position within 0..size-1.
        return shuffled() ? order[position] : position;
    }

    /** Position of the current track in the play order, -1 if none. */
    private int position() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // Linear search for the current index in the order: e.g. order [2,3,0,1] with current 0
        // gives position 2.
        if (shuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
        }
        // In sequential play, position and index coincide.
        return currentIndex;
    }

    /** Moves the cursor back in play order; before the first track it wraps to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // -1 when there is no current track.
            int position = position();
            // From position 0, or with no current track, it wraps to the last position; e.g. order
            // [2,3,0,1] with current 2 moves to item 1.
            currentIndex = at(position > 0 ? position - 1 : items.size() - 1);
        }
    }

    /**
     * Moves the cursor on in play order. At the end of a track (AUTOMATIC) ONE_TRACK keeps the
     * track, and after the last track only ALL_TRACKS wraps to the first; the user (MANUAL) always
     * moves on and wraps.
     * @return false when there is nothing more to play
     */
    public boolean next(TriggerType trigger) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = trigger == TriggerType.AUTOMATIC;
        // Only an automatic advance with a valid current track repeats it; the cursor stays and
        // true tells the caller to play it again.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track position() is -1, so play starts at position 0.
        int position = position() + 1;
        // E.g. 3 tracks with the current track at position 2: position 3 is past the end.
        if (position < items.size()) {
            currentIndex = at(position);
            return true;
        }
        // Past the end, a user action or ALL_TRACKS wraps to position 0; an automatic advance
        // under OFF, or under ONE_TRACK without a current track, stops and leaves the cursor as it
        // was.
        if (!automatic || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = at(0);
            return true;
        }
        return false;
    }

    /**
     * Builds a Playlist: from a screen's track arrays, or (on the playlist manager's worker
     * thread) from tracks that may include playlists and feeds at URLs, which are fetched and
     * replaced by their entries. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        /**
         * addTracks only moves PENDING to EXPANDING and EXPANDING to DONE, so CANCELLED, once set
         * by cancel(), is never overwritten.
         */
        private enum State { PENDING, EXPANDING, DONE, CANCELLED }

        /** The asset folder of the list's tracks, e.g. "Audio447451/playlist_872804_731979_447451". */
        public String key;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String description;
        public String imageUrl;
        public String author;
        public String website;
        private final String title;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() writes it from another thread while addTracks polls it.
         */
        private volatile State state = State.PENDING;
        /**
         * The connection of the fetch in progress, published so cancel() can disconnect it; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;
        /**
         * Written and read on the building thread only; set when a fetch fails other than by
         * cancellation.
         */
        private boolean failed;

        /** For a screen: the id defaults to the screen's class name. */
        public PlaylistExpander(Context context) {
            // The title stays null for lists built this way.
            this(context.getClass().getName(), null);
        }

        /** The asset folder is the one last built for this id (see build()). */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            synchronized (folders) {
                // Null when no list for this id has yet been built with a key or loaded with a
                // folder.
                key = folders.get(id);
            }
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException otherwise.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the tracks of parallel arrays; playlists and feeds at URLs are fetched here. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A second call on a DONE expander leaves it DONE, and its tracks are appended after
            // those of the first call.
            if (state == State.PENDING) {
                state = State.EXPANDING;
            }
            // The files array sets the count; shorter title, description or type arrays give null
            // for the missing positions. Cancellation is checked between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                AudioItem.Type type = AudioItem.Type.fromToken(i < trackTypes.length ? trackTypes[i] : null);
                if (type.isExpandable() && URLUtil.isNetworkUrl(files[i])) {
                    try {
                        // Entries added before a fetch fails stay in items, but failed then makes
                        // build() return null.
                        fetch(files[i], type, title, description);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        // A connection cut off by cancel() may also fail with a RuntimeException.
                        if (!isCancelled()) {
                            Log.w(TAG, "Could not expand " + files[i], e);
                            failed = true;
                        }
                    }
                } else {
                    // Local paths, plain files and streams are added unchanged, at their array
                    // position.
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            if (state == State.EXPANDING) {
                state = State.DONE;
            }
            return this;
        }

        private void fetch(String url, AudioItem.Type type, String title, String description)
                throws IOException, XmlPullParserException {
            // Opening does not connect yet; the request goes out at getInputStream, after
            // connection has been published for cancel().
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Catches a cancel() that ran before connection was set and so found nothing to
                // disconnect.
                if (isCancelled()) {
                    return;
                }
                InputStream in = c.getInputStream();
                if (type == AudioItem.Type.FEED) {
                    parseFeed(in);
                } else {
                    // Playlists are read as UTF-8, and relative entries resolve against the
                    // connection's URL.
                    parseList(new BufferedReader(new InputStreamReader(in, "UTF-8")),
                            c.getURL(), title, description);
                }
            } finally {
                // Runs on return, success and exception alike, so cancel() is never left holding a
                // finished connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * An m3u or pls list. An entry of length -1 is a live stream, any other a file; an entry
         * without a title takes the title of the list's track.
         */
        private void parseList(BufferedReader reader, URL base, String title, String description)
                throws IOException {
            List<String> lines = new ArrayList<>();
            // Reading stops at the first line after a cancel; trimming lets markers with
            // surrounding spaces still match.
            for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                lines.add(line.trim());
            }
            // A list whose first line is [playlist], in any case, is read as pls; anything else is
            // read as m3u.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                Map<String, String> pls = new HashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        // Keys are lowercased and split at the first '=': e.g. "File1 = a.mp3"
                        // gives file1 -> a.mp3. A value may itself hold '=', a later duplicate key
                        // wins, and lines starting with '=' are skipped.
                        pls.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                    }
                }
                // Entries are taken from file1 upward and stop at the first gap: file1, file2,
                // file4 yields two entries.
                for (int n = 1; pls.containsKey("file" + n) && !isCancelled(); n++) {
                    addEntry(base, pls.get("file" + n), pls.get("title" + n), title, description,
                            "-1".equals(pls.get("length" + n)));
                }
                return;
            }
            String entryTitle = null;
            boolean stream = false;
            for (String line : lines) {
                // E.g. "#EXTINF:-1,Radio" marks the next entry as a stream titled Radio;
                // "#EXTINF:120" with no comma gives a file with no title of its own.
                if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    stream = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    addEntry(base, line, entryTitle, title, description, stream);
                    entryTitle = null;
                    stream = false;
                }
            }
        }

        private void addEntry(URL base, String uri, String entryTitle, String title,
                String description, boolean stream) throws IOException {
            // An absolute uri is kept as is and a relative one is resolved against base; a
            // malformed one throws MalformedURLException, which addTracks treats as a failed
            // fetch.
            items.add(new AudioItem(new URL(base, uri).toString(),
                    TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                    stream ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
        }

        /** An RSS feed: each item with an enclosure is a file. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            String title = null, description = null, url = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                // getName() is null for text events; putting the literal first in each equals call
                // keeps that from throwing.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Resetting at each item keeps one item's title or URL from leaking into the
                    // next; tags outside an item, such as the channel title, are ignored.
                    if ("item".equals(name)) {
                        inItem = true;
                        title = description = url = null;
                    } else if (inItem && "title".equals(name)) {
                        title = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (inItem && "enclosure".equals(name)) {
                        // The enclosure URL is taken as written, not resolved against the feed's
                        // URL.
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // Items without an enclosure are dropped.
                    if (url != null) {
                        items.add(new AudioItem(url, title, description, AudioItem.Type.FILE));
                    }
                }
            }
        }

        /**
         * The list of the tracks added so far; null if a playlist or feed could not be fetched.
         * A list built with a key remembers it as the folder of its id.
         */
        public Playlist build() {
            // One failed fetch discards the whole list, even the tracks that did load.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Written under the lock that sync() enters, so a reader that calls sync() after
            // build() returns sees every field.
            synchronized (Playlist.class) {
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.website = website;
                playlist.folder = key;
                // The public mode fields may have been set to null; the defaults are used then.
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                // Copies the references, so later addTracks calls do not change a list that is
                // already built.
                playlist.items.addAll(items);
            }
            // Remembered outside the class lock, under the folders map's own monitor.
            rememberFolder(id, key);
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops an expansion, also from another thread; a fetch in progress is cut off. */
        public void cancel() {
            // State is set before the disconnect, so a read that fails because of it is seen as
            // cancelled and is neither logged nor counted as a failure.
            state = State.CANCELLED;
            // Read once into a local, because fetch may clear the field at the same moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static void rememberFolder(String id, String folder) {
        // A null id or folder leaves any earlier entry in place.
        if (id != null && folder != null) {
            synchronized (folders) {
                folders.put(id, folder);
            }
        }
    }

    /** Saves a Playlist as JSON in the app's files, and loads it back with its save time. */
    public static class PlaylistLoader {
        /**
         * CANCELLED is written from outside; load checks for it once per line.
         */
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /** Written from the main thread to cancel. */
        public volatile State state = State.IDLE;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        /**
         * The list to save, given to the constructor, or the one createPlaylist last made.
         */
        private Playlist playlist;
        /**
         * The parsed file from load(); null until a load completes.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returning here leaves json null and throws nothing, so createPlaylist then
                    // gives the constructor's playlist.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                // A missing or non-numeric timestamp fails here like malformed JSON and ends in
                // ERROR.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.ERROR;
                // Callers see IOException for every failure, with the JSON error as its cause.
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // A cancel that arrives after the last line keeps the state CANCELLED even though json
            // was parsed.
            if (state == State.LOADING) {
                state = State.LOADED;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                // Without a load this is the constructor's playlist, possibly null.
                return playlist;
            }
            try {
                Playlist p = new Playlist();
                // The null fallback gives null for keys that save() left out because the field was
                // null.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.website = json.optString("website", null);
                p.folder = json.optString("folder", null);
                // An unknown name throws IllegalArgumentException and a missing key throws
                // JSONException; both become IOException. Renaming a mode constant makes older
                // files unreadable.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri is required; the other fields use optString without a fallback, so
                    // absent ones come back as "" rather than null.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.fromToken(t.optString("type")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    p.items.add(item);
                }
                // A load also records the folder in the map, so later expanders for this id start
                // from the saved folder.
                rememberFolder(p.id, p.folder);
                // Each call builds a new Playlist from the same json and replaces the one held
                // here.
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Bad playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // Set before writing, so it changes even when the save then fails.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // org.json's put drops a key whose value is null, so null fields are left out and
                // are read back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("website", playlist.website);
                o.put("folder", playlist.folder);
                // Written by enum name, the form that createPlaylist reads back with valueOf.
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Null track fields are dropped here too; createPlaylist reads them back as
                    // "".
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.token())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("tracks", tracks);
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException | RuntimeException e) {
                state = State.ERROR;
                throw new IOException("Could not save " + filename, e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // Reached only after both the write and the stream's close succeed.
            state = State.SAVED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }
    }
}
