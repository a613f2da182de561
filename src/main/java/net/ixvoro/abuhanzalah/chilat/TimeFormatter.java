/*
 * Negative times show as 0:00 and minutes are not capped at 60: 3725000 ms is 3725 s, shown as
 * "62:05". Locale.US keeps the digits ASCII.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Formats a player time in ms as minutes and seconds, "m:ss".
 */
final class TimeFormatter {
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
