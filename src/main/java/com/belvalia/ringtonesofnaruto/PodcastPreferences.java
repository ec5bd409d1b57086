/*
 * Player settings fixed in code; the Context is unused and the answer is always STREAM.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;

/** Player settings; this app has no settings screen, so the defaults. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
