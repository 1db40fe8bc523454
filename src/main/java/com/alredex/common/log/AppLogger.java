package com.alredex.common.log;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log at the matching level.
 */
public class AppLogger {

    /**
     * Verbose level. The other methods map to debug, info, warn and error the same way.
     */
    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
