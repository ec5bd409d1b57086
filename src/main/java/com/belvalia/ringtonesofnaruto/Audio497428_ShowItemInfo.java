/*
 * Runnable that shows item info on an Audio497428 screen when no tags were loaded.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * Opens the track info dialog for the item with only title and description set. Every other
 * info field is blanked.
 */
final class Audio497428_ShowItemInfo implements Runnable {
	final Audio497428 owner;
	final AudioItem item;
	
	@Override
	final public void run() {
		owner.removeDialog(Audio497428.DIALOG_LOADING_TRACK_INFO);
		owner.stopBlink();
		// Views are hidden before the fields change, unlike the listener, which refreshes first.
		owner.hideTrackInfoViews();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio497428.DIALOG_TRACK_INFO);
	}
	
	Audio497428_ShowItemInfo(final Audio497428 owner, final AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
}
