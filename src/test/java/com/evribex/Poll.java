/*
 * Test helper that checks a condition every 5 ms until it holds or ten seconds pass.
 */
package com.evribex;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

public final class Poll {
    private Poll() {
    }

    /**
     * Waits up to ten seconds for the condition.
     */
    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // fail throws AssertionError, which ends the loop; an interrupt is turned into one
            // too, so the test fails instead of looping on.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
