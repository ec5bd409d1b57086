package com.belvalia.ringtonesofnaruto;

/** Receives the result of a metadata task on the UI thread. */
public interface TrackInfoListener {
    /** @param info the file's tags, or null when it has none or could not be read */
    void onTrackInfo(TrackInfo info);
}
