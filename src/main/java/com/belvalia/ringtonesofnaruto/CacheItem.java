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

    CacheItem copy() {
        CacheItem c = new CacheItem();
        c.status = status;
        c.state = state;
        c.keep = keep;
        c.path = path;
        c.fileName = fileName;
        c.progress = progress;
        return c;
    }
}
