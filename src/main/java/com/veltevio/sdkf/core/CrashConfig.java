package com.veltevio.sdkf.core;

/**
 * CrashConfig
 *
 */
public final class CrashConfig {

    /**
     * debug: info messages are logged only when set
     */
    public static boolean debug;

    /**
     * crashListener: told of each uncaught exception once it has been reported
     */
    public static CrashListener crashListener;

    /**
     * reportUrl: address the crash and end-of-session reports are posted to;
     * posting fails while it is not set
     */
    public static String reportUrl;

    public interface CrashListener {
        void onCrash(Exception e);
    }
}
