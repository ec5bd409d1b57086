/*
 * Runnable that shows the metadata dialog of an Audio447451 screen for an item without loaded
 * tags. It closes the status dialog, stops blinking and fills only title and description before
 * the dialog opens.
 */
package com.belvalia.ringtonesofnaruto;

final class Audio447451_ShowItemInfo
    implements Runnable
{

    final Audio447451 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The progress dialog and blinking are stopped before the info dialog is shown.
        outer.removeDialog(Audio447451.AUDIO_STATUS_DIALOG);
        outer.stopBlink();
        // Unlike the listener path, views are hidden before being refreshed, and only the item's
        // own title and description are shown.
        outer.hideTrackInfoViews();
        outer.trackInfoTitle = item.title;
        // Artist through shoutcast are blanked so values of an earlier track are not shown for
        // this one.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio447451.AUDIO_METADATA_DIALOG);
    }

    Audio447451_ShowItemInfo(Audio447451 audio447451, AudioItem audioitem)
    {
        super();
        outer = audio447451;
        item = audioitem;
    }
}
