/*
 * Callback for one item's FileFetcher request. A ready result goes to the screen's
 * showTrackInfoDialog, and on a fetch failure or a non-status page the returned string is kept in
 * the screen's lastBadHtml.
 */
package com.belvalia.ringtonesofnaruto;

final class Audio447451_StatusPageListener
    implements FileFetcher.FileListener
{

    final Audio447451 outer;
    /**
     * A final field, so the request stays tied to one item even if the screen later moves to
     * another track.
     */
    final AudioItem item;

    @Override
    public final void onDataReady(PlaylistResult playlistresult)
    {
        // Passes the item captured at construction, so the result is shown for the track that
        // started the request.
        outer.showTrackInfoDialog(item, playlistresult);
    }

    @Override
    public final void onPathResult(String path, int code)
    {
        // Only results -3 and -1 record the string. Every other code leaves lastBadHtml as it was.
        if (code == FileFetcher.FETCH_FAILED || code == FileFetcher.NOT_A_STATUS_PAGE)
            outer.lastBadHtml = path;
    }

    Audio447451_StatusPageListener(Audio447451 audio447451, AudioItem audioitem)
    {
        super();
        outer = audio447451;
        item = audioitem;
    }
}
