/*
 * Routes one FileFetcher request's outcome to an Audio497428 screen, passing data to showTrackInfo
 * with the item fixed at construction.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * Load listener for one AudioItem. Only FETCH_FAILED and NOT_A_STATUS_PAGE store the source.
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
		// Any other code leaves lastBadHtml unchanged.
		if (errorCode == FileFetcher.FETCH_FAILED || errorCode == FileFetcher.NOT_A_STATUS_PAGE) {
			owner.lastBadHtml = source;
		}
	}
	
	Audio497428_StatusPageListener(final Audio497428 owner, final AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
}
