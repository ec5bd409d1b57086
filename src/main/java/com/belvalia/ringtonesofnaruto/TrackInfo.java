/*
 * Holds three tag strings of one audio file in public, mutable fields.
 */
package com.belvalia.ringtonesofnaruto;

/** Tags of an audio file, as read by AssetMetadataTask / StreamMetadataTask ("" when a tag is absent). */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
