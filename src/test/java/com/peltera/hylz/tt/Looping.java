/*
 * A wait helper for the Robolectric tests that polls a condition while work on other threads goes
 * on.
 */
package com.peltera.hylz.tt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, with its clock, while background threads work, until a condition holds. */
final class Looping {

    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Each pass advances looper time by 100 ms, so a 2 s delay passes in 20 loops; the
            // sleep gives real threads time, which idleFor does not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }
}
