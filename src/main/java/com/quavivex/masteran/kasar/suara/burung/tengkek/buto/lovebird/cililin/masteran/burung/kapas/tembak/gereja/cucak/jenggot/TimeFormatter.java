/*
 * Turns millisecond values into clock-style text; a negative value shows as "0:00".
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * Media positions and durations as the screens' time texts show them.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int millis) {
        // The value is clamped to 0 and truncated to whole seconds. For example, 3,725,999 ms
        // gives 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05". 65,000 ms gives "1:05",
        // because minutes are not padded when there are no hours.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        String rest = (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;

        if (hours > 0) {
            return hours + (minutes < 10 ? ":0" : ":") + minutes + rest;
        }
        return minutes + rest;
    }
}
