/*
 * Callback that fills an Audio497362 screen's track info fields for one item and swaps its dialogs
 * once metadata arrives.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * Refills the info fields for the item, then replaces dialog 3 with dialog 2. A null info leaves
 * artist, album and year empty.
 */
final class Audio497362_FileInfoListener implements TrackInfoListener {
	final Audio497362 owner;
	final AudioItem item;
	
	@Override
	final public void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTimeBlinking();
		// Title and description always come from the item, so they appear even when info is null.
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed before showingTrackInfo is set and before hideTrackInfoViews
		// runs; the dialog opens last.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoViews();
		owner.showDialog(2);
	}
	
	Audio497362_FileInfoListener(final Audio497362 owner, final AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
}
