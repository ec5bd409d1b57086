/*
 * Answers the cache's questions with fixed values, except storage availability, which is read from
 * the external storage state on every call.
 */
package com.belvalia.ringtonesofnaruto;

import android.os.Environment;

/**
 * Settings of the offline cache.
 */
public final class CacheSettings {
    private CacheSettings() {}

    /** The cache folder lives on external storage, so it must be mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left queued are not resumed by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
