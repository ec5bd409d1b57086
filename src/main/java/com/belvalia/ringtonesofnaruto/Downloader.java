/*
 * Streams a URL into toFile through a temporary ".part" file beside it. The listener is called at
 * most once per chunk of bytes, plus once for a final partial chunk. The listener is used on every
 * path, so it must not be null. The connection is always disconnected and the ".part" file always
 * deleted on the way out. After a successful rename that file no longer exists, so the delete only
 * removes leftovers.
 */
package com.belvalia.ringtonesofnaruto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP download into a file. The data goes to a ".part" file that is renamed when complete,
 * so an error or a cancel leaves no file behind.
 */
public final class Downloader {
    public interface ProgressListener {
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {}

    /**
     * Returns the file, or null when the listener cancelled. Throws for HTTP errors and for a
     * Content-Type in unacceptableMimeTypes.
     */
    public static File download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any 2xx code counts as success; every other code throws.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the case folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so unacceptableMimeTypes must hold lower-case types without
                // parameters.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // An unknown length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // A chunk size below 1 is raised to 1, so nextReport always moves forward.
            int chunk = Math.max(listener.getChunkSize(), 1);
            long total = 0;
            long nextReport = chunk;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Example with chunk 10000 and 8192-byte reads: no report at 8192, a report at
                    // 16384, and the next one due at 26384.
                    if (total >= nextReport) {
                        nextReport = total + chunk;
                        if (listener.onProgress(total))
                            return null;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // nextReport - chunk is the total at the last report, or 0 if there was none. In the
            // example above a download ending at 20000 gets a final report; one ending exactly on
            // a report, or with no bytes at all, does not.
            if (total != nextReport - chunk && listener.onProgress(total)) // the last, partial chunk
                return null;
            if (!part.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
            return toFile;
        } finally {
            connection.disconnect();
            part.delete();
        }
    }
}
