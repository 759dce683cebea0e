package com.mivorio.dev295341.app348891;

import android.widget.Toast;

final class Radio93626$18 implements Runnable {
    final Radio93626 owner;

    Radio93626$18(Radio93626 paramRadio) {
        this.owner = paramRadio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast, with no track info.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
