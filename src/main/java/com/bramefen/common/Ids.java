package com.bramefen.common;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generates RFC 9562 UUIDv7 identifiers: time-ordered (monotonically increasing
 * within the same millisecond via the rand_a counter) and random otherwise.
 *
 * <p>Bit layout produced:
 * <ul>
 *   <li>unix_ts_ms (48) — millisecond timestamp</li>
 *   <li>version (4) — {@code 0111}</li>
 *   <li>rand_a (12) — within-millisecond counter, randomly seeded each new millisecond</li>
 *   <li>variant (2) — {@code 10}</li>
 *   <li>rand_b (62) — random</li>
 * </ul>
 *
 * <p>If the counter runs out within a single millisecond, the
 * generator rolls the timestamp forward by one millisecond instead of blocking,
 * keeping ordering strict.
 */
public final class Ids {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int COUNTER_MASK = 0xFFF; // rand_a counter range
    private static long lastMillis = -1L;
    private static int counter;

    private Ids() {
    }

    /** Returns a fresh UUIDv7. Thread-safe; strictly monotonic across calls. */
    public static synchronized UUID newId() {
        long now = System.currentTimeMillis();
        if (now > lastMillis) {
            lastMillis = now;
            counter = RANDOM.nextInt(2047); // random seed in the lower half of rand_a
        } else if (counter < COUNTER_MASK) {
            counter++;
        } else {
            lastMillis++;
            counter = 0;
        }

        long msb = (lastMillis << 16)
                | (0x7L << 12)            // version 7
                | counter;                // rand_a within-ms counter
        long lsb = (RANDOM.nextLong() & 0x3FFFFFFFFFFFFFFFL)
                | 0x8000000000000000L;    // variant 10
        return new UUID(msb, lsb);
    }
}
