/*
 * Base for the app's off-UI-thread metadata lookups: a subclass runs the work, builds a TrackInfo
 * from a retriever with readTrackInfo, and frees the retriever with release whether or not the
 * lookup worked.
 */
package com.belvalia.ringtonesofnaruto;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's metadata; the screens keep the running one to cancel it.
 * Results go to the task's listener on the UI thread (onPostExecute); a cancelled task reports nothing.
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** Artist, album and year from a retriever whose data source is set; null when it has none of them. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        // Each tag is trimmed and a missing one becomes "", so the test below needs no null
        // checks; a tag of only spaces counts as missing.
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist.isEmpty() && album.isEmpty() && year.isEmpty()) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    /**
     * Swallows any exception so a finally block can call it without masking an earlier failure.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException on newer platforms; nothing is left to do with it.
        }
    }
}
