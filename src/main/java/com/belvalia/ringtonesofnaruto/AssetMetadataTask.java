/*
 * doInBackground opens the asset's byte range in a MediaMetadataRetriever and reads the tags with
 * the inherited readTrackInfo. onPostExecute passes the result, or null on failure, to the
 * listener given at construction.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** Reads artist, album and year of an asset (an uncompressed asset opened with openFd). */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {
    private static final String TAG = "AssetMetadataTask";

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset shares the package file with other assets, so the retriever needs the start
            // offset and length, not only the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the asset's metadata", e);
            return null;
        } finally {
            // Retriever and descriptor are released on every path, success included, because the
            // task owns the descriptor it was given.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
