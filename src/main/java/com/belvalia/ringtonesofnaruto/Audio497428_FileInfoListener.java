/*
 * Metadata callback for one item of an Audio497428 screen; it writes the screen's info-prefixed
 * fields and switches its dialogs.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * Refills the info fields for the item, then replaces the loading dialog with the track info
 * dialog. A null info leaves artist, album and year empty.
 */
final class Audio497428_FileInfoListener implements TrackInfoListener {
	final Audio497428 owner;
	final AudioItem item;
	
	@Override
	final public void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(Audio497428.DIALOG_LOADING_TRACK_INFO);
		owner.stopBlink();
		// infoTitle and infoDescription come from the item, so they are set even when info is
		// null.
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// Refresh, flag, hide, then show: the dialog opens only after its views hold the new
		// values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoViews();
		owner.showDialog(Audio497428.DIALOG_TRACK_INFO);
	}
	
	Audio497428_FileInfoListener(final Audio497428 owner, final AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
}
