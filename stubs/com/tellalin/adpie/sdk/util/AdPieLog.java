package com.tellalin.adpie.sdk.util;

import android.util.Log;

/**
 * Stand-in for the AdPie SDK's log helper (the SDK is served by no registry): writes to the
 * Android log.
 */
public final class AdPieLog {

    private AdPieLog() {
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
