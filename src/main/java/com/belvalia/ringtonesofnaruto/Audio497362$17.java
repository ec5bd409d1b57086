package com.belvalia.ringtonesofnaruto;

/**
 * Refills the info fields for item i, then replaces dialog 3 with dialog 2. A null info leaves
 * artist, album and year empty.
 */
final class Audio497362$17 implements TrackInfoCallback {
	final Audio497362 owner;
	final AudioItem i;
	
	@Override
	final public void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		owner.infoTitle = i.title;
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
		owner.infoDescription = i.description;
		owner.populateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
	}
	
	Audio497362$17(final Audio497362 owner, final AudioItem i) {
		super();
		
		this.owner = owner;
		this.i = i;
	}
}
