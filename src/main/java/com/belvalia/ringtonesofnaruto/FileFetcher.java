/*
 * Opens one HTTP connection per call with a browser User-Agent and 15-second timeouts. It reads
 * the body as text up to a character limit and always disconnects. Any status other than 200
 * throws. It does no threading itself; FileListener is the callback set that callers such as
 * FileCallbacks use to report the outcome.
 */
package com.belvalia.ringtonesofnaruto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a small text file over HTTP; its listener hears of the result. */
public class FileFetcher {

    /** Results of a fetch, called on the UI thread. */
    public interface FileListener {
        /** The data read; PlaylistResult.empty() when there is none. Always called, last. */
        void onDataReady(PlaylistResult result);

        /** A path that gave no usable data: -1 its answer is not the expected file, -3 it could not be fetched. */
        void onPathResult(String path, int code);
    }

    public static final int NOT_A_STATUS_PAGE = -1;
    public static final int FETCH_FAILED = -3;

    /** SHOUTcast v1 servers only answer status pages to a browser; anything else gets the audio stream. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit (KHTML, like Gecko)";
    /**
     * Applied both to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The body of the file at url, as UTF-8, cut at maxChars (a status page is short; this keeps an
     * audio stream from being read on). Throws IOException when the server does not answer 200.
     */
    static String fetch(URL url, int maxChars) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            // Decoded as UTF-8 whatever charset the server names.
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read of up to 1024 chars, so the text can run up to
            // 1023 chars past maxChars; the rest of the stream is never read.
            while (text.length() < maxChars && (n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            reader.close();
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }
}
