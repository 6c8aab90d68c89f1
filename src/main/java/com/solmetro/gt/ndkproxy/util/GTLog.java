/*
 * Sends GT-layer log lines to android.util.Log after turning the numeric level into an Android
 * priority; the two-argument form uses the tag "GT", and logMessage only forwards to log.
 */
package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

/**
 * Logger of the GT layer. Levels follow the GD log: 12 error, 13 warning, 14 info, 16 detail.
 */
public final class GTLog {

    private static final String DEFAULT_TAG = "GT";

    public static void log(int level, String tag, String message) {
        Log.println(priority(level), tag, message);
    }

    public static void log(int level, String message) {
        log(level, DEFAULT_TAG, message);
    }

    public static void logMessage(int level, String tag, String message) {
        log(level, tag, message);
    }

    /**
     * Anything at or below 12 becomes ERROR, 13 becomes WARN, 14 and 15 become INFO, and every
     * level above 15, such as 16, becomes DEBUG.
     */
    private static int priority(int level) {
        if (level <= 12) {
            return Log.ERROR;
        } else if (level == 13) {
            return Log.WARN;
        } else if (level <= 15) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }
}
