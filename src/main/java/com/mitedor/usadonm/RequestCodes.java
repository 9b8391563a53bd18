package com.mitedor.usadonm;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The start value comes from the clock, so codes of an earlier
 * process are unlikely to come back.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
