package com.mivorio.dev137436.app235593;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for every call in this process, so no PendingIntent is
 * reused in place of another.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
