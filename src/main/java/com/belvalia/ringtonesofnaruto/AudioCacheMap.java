/*
 * Holds the download state of cached URLs in insertion order, saves it as tab-separated text and
 * combines two copies of it. Every reader and writer of the entries locks the map, while
 * updateStatus and merge release the lock before calling listeners or deleting files, so callbacks
 * never run while it is held. item() creates entries on demand, so the setters and load accept any
 * URL. The getters report a missing entry with null, false, an empty item or "".
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, by URL. Loader, saver and updater use it from their worker
 * threads, so every access to the entries is synchronized on the map.
 * <p>
 * File format (UTF-8 text, one entry a line, fields split by tabs):
 * {@code url, status, keep (1 or 0), progress, state, path}; the first line is {@link #HEADER}.
 */
public class AudioCacheMap {
    public interface DeleteOutcomeListener {
        void onDeleteOutcome(String url, String filePath, boolean deleted);
    }

    /** Shared placeholder; never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load rejects any file whose first line differs, so changing this string makes existing files
     * fail with IOException.
     */
    static final String HEADER = "AudioCacheMap 1";

    /**
     * volatile, so a listener set on one thread is seen by the worker that calls it without taking
     * the map's lock.
     */
    public volatile DeleteOutcomeListener deleteListener;
    public volatile AudioCache.StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so save writes entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteOutcomeListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Called only under the map's lock, or from load on a map no other thread has yet.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null)
            items.put(url, item = new CacheItem());
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An entry that exists with keep false counts as not cached.
        return item != null && item.keep;
    }

    public synchronized void setCached(String url, boolean cached) {
        item(url).keep = cached;
    }

    /** Creates the entry when missing, then tells the status listener. */
    public void updateStatus(String url, CacheItem.Status status) {
        // The lock covers only the write; the listener is called after it is released.
        synchronized (this) {
            item(url).status = status;
        }
        // Read once into a local, so a concurrent change of statusListener cannot null it between
        // the check and the call.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : null;
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // A missing entry yields "" rather than null.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = item(url);
        item.path = path;
        // Setting the path through this method keeps fileName matching it.
        item.fileName = new File(path).getName();
    }

    /** A file in getDirectory(), named after the URL; the hash tells apart equal names. */
    public String createPath(String url) {
        // Example: a URL ending in song.mp3 gives <hex of its hashCode>_song.mp3; a negative hash
        // code prints as eight hex digits with no minus sign.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** The app's folder on external storage; it is removed with the app. */
    public String getDirectory() {
        // The directory is only named here; nothing in this method creates it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belvalia.ringtonesofnaruto/files/audio_cache").getPath();
    }

    public synchronized void setItemProgress(String id, int progress) {
        item(id).progress = progress;
    }

    public synchronized void setItemState(String id, CacheItem.State state) {
        item(id).state = state;
    }

    /**
     * Adds the entries of other. An entry of this map wins unless only the other one holds a file;
     * a file of the other map that is left over is deleted and the outcome reported.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this map's
        // is taken, so the two locks are never held together and merges in opposite directions
        // cannot deadlock.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey()), theirs = e.getValue();
                // Cases: no entry here, or only theirs kept, takes a copy of theirs; both kept
                // with different paths keeps mine and queues their file for deletion; every other
                // case keeps mine and ignores theirs.
                if (mine == null || (!mine.keep && theirs.keep))
                    items.put(e.getKey(), theirs.copy());
                else if (theirs.keep && !theirs.path.equals(mine.path))
                    dropped.add(new String[] {e.getKey(), theirs.path});
            }
        }
        for (String[] urlAndPath : dropped) {
            // Files are deleted after the lock is released, so disk work does not block other
            // users of the map; the listener learns whether delete succeeded.
            boolean deleted = new File(urlAndPath[1]).delete();
            DeleteOutcomeListener listener = deleteListener;
            if (listener != null)
                listener.onDeleteOutcome(urlAndPath[0], urlAndPath[1], deleted);
        }
    }

    /** Writes the entries to the app's private file. */
    public synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any existing file, and the lock is held for the whole write, so
        // the file is one consistent snapshot.
        Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            out.write(HEADER + "\n");
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Fields follow the order load expects. keep is written as 1 or 0, and status and
                // state in their string forms, which load reads back with valueOf.
                out.write(e.getKey() + "\t" + item.status + "\t" + (item.keep ? 1 : 0) + "\t" + item.progress
                        + "\t" + item.state + "\t" + item.path + "\n");
            }
        } finally {
            // Closed in finally, so the handle is released even when a write fails.
            out.close();
        }
    }

    /** Reads a file written by save; throws FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The new map has no listeners and entries are set directly, so no status callbacks fire
        // while reading.
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which callers handle
        // separately.
        BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            if (!HEADER.equals(in.readLine()))
                throw new IOException("Not a cache file: " + fileName);
            for (String line; (line = in.readLine()) != null; ) {
                // The limit of 6 keeps any later tabs inside the path and keeps a trailing empty
                // path field, so fewer than six fields means a malformed line.
                String[] fields = line.split("\t", 6);
                if (fields.length < 6)
                    throw new IOException("Bad cache entry in " + fileName + ": " + line);
                CacheItem item = map.item(fields[0]);
                // valueOf and parseInt throw IllegalArgumentException on bad text
                // (NumberFormatException is a subclass), and the catch below turns it into
                // IOException.
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.keep = "1".equals(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.state = CacheItem.State.valueOf(fields[4]);
                // setPath instead of a direct field write, so fileName is derived too.
                map.setPath(fields[0], fields[5]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache entry in " + fileName, e);
        } finally {
            in.close();
        }
        return map;
    }
}
