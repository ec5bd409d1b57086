/*
 * Receives the loaded metadata for one AudioItem of an Audio447451 screen. It closes the status
 * dialog, stops blinking, fills the screen's track info fields from the item and the result, then
 * refreshes the views and shows the metadata dialog.
 */
package com.belvalia.ringtonesofnaruto;

final class Audio447451_FileInfoListener
    implements TrackInfoListener
{

    /**
     * The screen whose fields are written; held so the callback can reach it once the load
     * finishes.
     */
    final Audio447451 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(Audio447451.AUDIO_STATUS_DIALOG);
        // Dialog removal and blinking end first, whatever the result.
        outer.stopBlink();
        // Title and description come from the item rather than the metadata, so they are filled
        // even when the result is null.
        outer.trackInfoTitle = item.title;
        // Each field is assigned in both branches, so no values from a previously shown track
        // carry over.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this kind of item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are refreshed before showingTrackInfo is set and before hideTrackInfoViews runs,
        // and the dialog is shown last.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoViews();
        outer.showDialog(Audio447451.AUDIO_METADATA_DIALOG);
    }

    Audio447451_FileInfoListener(Audio447451 audio447451, AudioItem audioitem)
    {
        super();
        outer = audio447451;
        item = audioitem;
    }
}
