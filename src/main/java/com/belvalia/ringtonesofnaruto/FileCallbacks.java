/*
 * doInBackground records in code why no result came: 0 on success, NOT_A_STATUS_PAGE when parse
 * returns null, FETCH_FAILED on any exception. onPostExecute reports a nonzero code with the
 * stream URI before the data.
 */
package com.belvalia.ringtonesofnaruto;

import android.util.Log;

import java.io.IOException;
import java.net.URL;

/**
 * Looks up a live stream's server status: fetches the SHOUTcast v1 page scheme://host:port/7.html of
 * the stream's server and hands the PlaylistResult to the listener. A failure is told through
 * onPathResult(streamUri, code), and onDataReady(PlaylistResult.empty()) follows, so the screen can
 * close its progress dialog.
 */
public class FileCallbacks extends MetadataLoadTask<String, PlaylistResult> {
    private static final String TAG = "FileCallbacks";
    private static final int MAX_PAGE_CHARS = 8192;

    private final FileFetcher.FileListener listener;
    private String uri;
    private int code;

    public FileCallbacks(FileFetcher.FileListener listener) {
        this.listener = listener;
    }

    /** The status page of the server of streamUri: the same scheme, host and port, path /7.html. */
    static URL statusPageUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        // Only the first URI is used; the field keeps it for onPostExecute.
        uri = uris[0];
        try {
            PlaylistResult result = PlaylistResult.parse(FileFetcher.fetch(statusPageUrl(uri), MAX_PAGE_CHARS));
            if (result == null) {
                code = FileFetcher.NOT_A_STATUS_PAGE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "No status page for " + uri, e);
            code = FileFetcher.FETCH_FAILED;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (code != 0) {
            listener.onPathResult(uri, code);
        }
        listener.onDataReady(result != null ? result : PlaylistResult.empty());
    }
}
