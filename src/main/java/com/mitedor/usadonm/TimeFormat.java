package com.mitedor.usadonm;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as minutes and seconds, e.g. 75000 as 1:15.
     */
    public static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
