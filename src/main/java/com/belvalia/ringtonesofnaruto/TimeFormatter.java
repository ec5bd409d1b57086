/*
 * Turns a player time in milliseconds into minutes and two-digit seconds.
 */
package com.belvalia.ringtonesofnaruto;

import java.util.Locale;

/** Player times (milliseconds, as MediaPlayer gives them) as "m:ss". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss" of millis; a negative time is "0:00". */
    public static String format(int millis) {
        // E.g. 65432 ms gives 65 s and "1:05"; leftover milliseconds are dropped.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
