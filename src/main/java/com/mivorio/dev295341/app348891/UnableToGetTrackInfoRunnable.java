/*
 * Closes the track-info progress dialog and shows a long toast saying that the track info could
 * not be retrieved.
 */
package com.mivorio.dev295341.app348891;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio93627 owner;

	UnableToGetTrackInfoRunnable(Radio93627 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Radio93627.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
