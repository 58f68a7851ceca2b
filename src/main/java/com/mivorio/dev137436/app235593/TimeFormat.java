package com.mivorio.dev137436.app235593;

import java.util.Locale;

/**
 * Formats a playback position: 65000 ms gives "1:05", 3725000 ms gives "1:02:05". Negative values
 * count as 0.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
