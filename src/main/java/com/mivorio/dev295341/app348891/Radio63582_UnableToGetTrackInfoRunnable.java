/*
 * Ends a track-info request that produced nothing. Only the progress dialog is removed, no track
 * field or showingTrackInfo is changed, and a long toast tells the user.
 */
package com.mivorio.dev295341.app348891;

import android.widget.Toast;

final class Radio63582_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio63582 owner;

    Radio63582_UnableToGetTrackInfoRunnable(Radio63582 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio63582.DIALOG_PROGRESS);
        // Closes dialog 3 and shows a long toast, with no track info.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
