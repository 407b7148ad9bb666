package com.veltevio.sdkf.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SessionRegistry
 *
 */
public final class SessionRegistry {

    /**
     * sessions: start time (ms) of each open session, keyed "TStart:name:" + name;
     * concurrent so a crash can walk it while other threads fill it
     */
    public static final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
}
