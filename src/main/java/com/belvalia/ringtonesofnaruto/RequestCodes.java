/*
 * Hands out 1, 2, 3 and so on; the atomic counter keeps codes distinct across threads until it
 * overflows.
 */
package com.belvalia.ringtonesofnaruto;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
