/*
 * Runnable that shows item info on an Audio497362 screen without loaded tags.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * Opens dialog 2 for the item with only title and description set. Every other info field is
 * blanked.
 */
final class Audio497362_ShowItemInfo implements Runnable {
	final Audio497362 owner;
	final AudioItem item;
	
	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.stopTimeBlinking();
		// Here the views are hidden before the fields are filled and refreshed, the reverse of the
		// listener's order.
		owner.hideTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	Audio497362_ShowItemInfo(final Audio497362 owner, final AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
}
