/*
 * Declares only the listener through which cache status changes reach clients; AudioCacheMap calls
 * it from updateStatus.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * The offline audio cache as seen by its clients (AudioCacheService implements it).
 */
public interface AudioCache {
    /** Told of every status change of a cached URL. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status newStatus);
    }
}
