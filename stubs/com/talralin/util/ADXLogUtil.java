package com.talralin.util;

import android.util.Log;

/**
 * Stand-in for the mediation SDK's log helper (the SDK is served by no registry): writes to the
 * Android log.
 */
public final class ADXLogUtil {

    private ADXLogUtil() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
