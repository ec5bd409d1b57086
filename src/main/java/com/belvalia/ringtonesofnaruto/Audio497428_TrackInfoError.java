/*
 * Failure path of an Audio497428 screen's track info request.
 */
package com.belvalia.ringtonesofnaruto;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast saying track info is unavailable.
 */
final class Audio497428_TrackInfoError implements Runnable {
	final Audio497428 owner;
	
	@Override
	final public void run() {
		// The loading dialog is removed before the toast, so it never stays open after a failure.
		owner.removeDialog(Audio497428.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio497428_TrackInfoError(final Audio497428 owner) {
		super();
		
		this.owner = owner;
	}
}
