/*
 * Reads the artist, album and year of one audio URI off the main thread with a
 * MediaMetadataRetriever, then hands the result to the listener given at construction, or null
 * when reading fails.
 */
package com.belvalia.ringtonesofnaruto;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/** Reads artist, album and year of an audio file at a URI (a web URL or a path). */
public class StreamMetadataTask extends MetadataLoadTask<String, TrackInfo> {
    private static final String TAG = "StreamMetadataTask";

    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read, with no extra request headers; a RuntimeException here
            // or while reading the tags is logged and becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the metadata of " + uris[0], e);
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
