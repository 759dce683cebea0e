/*
 * Holds static settings lookups only; getPlayerMode returns PlayerMode.STREAM without reading the
 * context.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
