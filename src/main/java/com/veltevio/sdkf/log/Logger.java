/*
 * Writes messages to the Android log under one fixed tag and skips nulls. Info messages appear
 * only when debug mode is on in the crash configuration.
 */
package com.veltevio.sdkf.log;

import android.util.Log;

import com.veltevio.sdkf.core.CrashConfig;

public class Logger {
    public static void logInfo(String info) {
        if (CrashConfig.debug && info != null) {
            Log.i("Crasheye", info);
        }
    }

    public static void logWarn(String warn) {
        if (warn != null) {
            Log.w("Crasheye", warn);
        }
    }

    public static void logError(String error) {
        if (error != null) {
            Log.e("Crasheye", error);
        }
    }
}
