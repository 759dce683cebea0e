/*
 * Ends a failed fetch for Radio93626 with only a message; unlike the fallback runnable, it changes
 * no track field and does not set showingTrackInfo.
 */
package com.mivorio.dev295341.app348891;

import android.widget.Toast;

final class Radio93626_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio93626 owner;

    Radio93626_UnableToGetTrackInfoRunnable(Radio93626 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast, with no track info.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
