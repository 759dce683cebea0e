/*
 * One process-wide atomic counter: the first id is 1, concurrent callers get distinct values, and
 * numbering restarts with the process.
 */
package com.mivorio.dev295341.app348891;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent made with one stays distinct.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
