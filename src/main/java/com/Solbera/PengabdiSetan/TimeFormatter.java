package com.Solbera.PengabdiSetan;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return the time as minutes and seconds, e.g. 75000 ms gives "1:15" */
    public static String format(int millis) {
        // Negative times show as 0:00, and the fraction of a second is dropped, so 59999 ms gives
        // "0:59".
        final int seconds = Math.max(millis, 0) / 1000;
        // Minutes are not capped at 59, so 3600000 ms gives "60:00". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
