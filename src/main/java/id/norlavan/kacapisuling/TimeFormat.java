/*
 * Formats a millisecond count as clock time, dropping the leftover milliseconds.
 */
package id.norlavan.kacapisuling;

import java.util.Locale;

final class TimeFormat {

    /**
     * "m:ss", and "h:mm:ss" from an hour on.
     */
    static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        // Minutes are what is left after whole hours: 3725000 ms is 3725 s, which gives 1 hour, 2
        // minutes and 5 seconds, shown as 1:02:05.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
