/*
 * Truncates to whole seconds, then splits them into hours, minutes and seconds: 3725000 ms gives
 * 1:02:05, and 45999 ms gives 0:45.
 */
package com.garsavio.rhomairama;

import java.util.Locale;

// Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
final class TimeFormat {

    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the rest, e.g. 3725 s gives 62 % 60 = 2.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
