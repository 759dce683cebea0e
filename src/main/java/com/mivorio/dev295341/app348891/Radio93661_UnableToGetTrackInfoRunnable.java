/*
 * Unlike the two success paths, leaves pendingFetchTask, pendingTrackItem, the track fields and
 * showingTrackInfo untouched; only the progress dialog is removed before the long toast.
 */
package com.mivorio.dev295341.app348891;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio93661_UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio93661 radio;
	
	Radio93661_UnableToGetTrackInfoRunnable(Radio93661 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio93661.PROGRESS_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
