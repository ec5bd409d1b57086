/*
 * Turns a stream server's plain status page into listener counts, bitrate and the current song.
 * parse gives null for any page that does not fit, and empty() is a shared instance with zero
 * counts and "" as the song.
 */
package com.belvalia.ringtonesofnaruto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a live stream's server, as a SHOUTcast v1 server reports it on its 7.html page:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult("");
    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Non-zero when the server has a source (on air). */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    private final String description;

    private PlaylistResult(String description) {
        this.description = description;
    }

    /** The one "no result" instance; the screens compare with it by reference. */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /** The current song; "" when unknown. */
    public String getDescription() {
        return description;
    }

    /** The result of a 7.html page, or null when the page is not one. The song title may hold commas. */
    static PlaylistResult parse(String html) {
        Matcher m = BODY.matcher(html);
        if (!m.find()) {
            return null;
        }
        // A limit of 7 keeps commas in the song title: "5,1,9,100,4,128,A, B" gives "A, B" as the
        // seventh part. Fewer than seven fields means the page is not a status page.
        String[] parts = m.group(1).trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        PlaylistResult r = new PlaylistResult(parts[6].trim());
        try {
            // Fields are positional; a non-number in any of the first six rejects the whole page.
            r.currentListeners = Integer.parseInt(parts[0].trim());
            r.online = Integer.parseInt(parts[1].trim());
            r.peakListeners = Integer.parseInt(parts[2].trim());
            r.maxListeners = Integer.parseInt(parts[3].trim());
            r.uniqueListeners = Integer.parseInt(parts[4].trim());
            r.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return r;
    }
}
