package com.belsatia.ftdiadmin;

import android.util.Log;

public class LogUtils {
    /**
     * Debug log, written only in debug builds.
     */
    public static void d(String tag, String msg) {
        // BuildConfig.DEBUG is a compile-time constant, so release builds leave out the call.
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
