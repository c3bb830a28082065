package com.telretra.orthodoxmezmur;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, e.g. for PendingIntents, so no two requests share one.
 */
public class RequestCodeGenerator {

    /**
     * Atomic, so concurrent callers never share a code; the count restarts at 1 in each process.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    /** A new code on each call: 1, 2, 3, ... */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
