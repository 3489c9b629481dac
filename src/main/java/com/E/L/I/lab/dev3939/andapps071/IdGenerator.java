/*
 * Hands out request codes from one atomic counter seeded by the clock; masking the sign bit keeps
 * each code non-negative.
 */
package com.E.L.I.lab.dev3939.andapps071;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives unique PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet() & 0x7FFFFFFF;
    }
}
