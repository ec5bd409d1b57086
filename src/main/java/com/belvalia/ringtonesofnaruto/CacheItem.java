/*
 * Holds one cache entry as plain public fields with no checks. copy builds an independent entry
 * field by field, sharing only the immutable strings.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * One entry of an AudioCacheMap: the download status of a URL, its local file and the player state.
 */
public class CacheItem {
    /** Download status, kept by the cache service. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Player state, kept by the screens. */
    public enum State { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.READY;
    public State state = State.NONE;
    /** True while the file is kept in the cache. */
    public boolean keep;
    /** Absolute path of the local file, and its last segment; "" when none. */
    public String path = "";
    public String fileName = "";
    /** Saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The copy can change without touching this entry; all six fields are copied, so any new field
     * must be added here too.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.state = state;
        copy.keep = keep;
        copy.path = path;
        copy.fileName = fileName;
        copy.progress = progress;
        return copy;
    }
}
