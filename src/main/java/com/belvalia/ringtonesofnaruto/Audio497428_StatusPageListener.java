package com.belvalia.ringtonesofnaruto;

/**
 * Load listener for one AudioItem. Only error codes -3 and -1 store the source on the owner.
 */
final class Audio497428_StatusPageListener implements FileFetcher.FileListener {
	final Audio497428 owner;
	final AudioItem item;
	
	@Override
	final public void onDataReady(final PlaylistResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	final public void onPathResult(final String source, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = source;
		}
	}
	
	Audio497428_StatusPageListener(final Audio497428 owner, final AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
}
