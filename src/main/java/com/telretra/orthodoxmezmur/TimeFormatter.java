package com.telretra.orthodoxmezmur;

import java.util.Locale;

/**
 * Formats play positions and durations for the player's time labels.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, m:ss (e.g. 83000 gives "1:23").
     */
    public static String format(int ms) {
        // Truncates, so 83999 still gives "1:23". Minutes are not capped: 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
