package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
