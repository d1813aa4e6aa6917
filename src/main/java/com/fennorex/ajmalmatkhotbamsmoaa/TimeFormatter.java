/*
 * Turns a playback time in milliseconds into m:ss text.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import java.util.Locale;

/** Formats playback times for the screens' time displays. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 65 000 gives "1:05". */
    public static String format(int millis) {
        // Integer division drops the part below a second, so 1 999 gives "0:01". Minutes never
        // roll into hours, so 3 600 000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
