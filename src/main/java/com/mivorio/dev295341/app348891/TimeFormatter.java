/*
 * Turns a count of seconds into a clock string with zero-padded minutes and seconds.
 */
package com.mivorio.dev295341.app348891;

import java.util.Locale;

/**
 * Formats a playback position, in seconds, as the player shows it: m:ss, or h:mm:ss past an hour.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int seconds) {
        if (seconds >= 3600) {
            // For example, 3725 s gives 1:02:05. Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
