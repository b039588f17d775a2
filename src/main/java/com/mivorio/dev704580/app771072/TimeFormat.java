package com.mivorio.dev704580.app771072;

import java.util.Locale;

/**
 * Formats a track time: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
