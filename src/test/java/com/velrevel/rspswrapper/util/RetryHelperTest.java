/*
 * Runs the retry helpers with counting suppliers and checks attempt counts, status messages and
 * interrupt handling.
 */
package com.velrevel.rspswrapper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryHelperTest {

    @Test
    public void retryUntilNonNullRetriesNullAndThrownAttemptsWithBackoff() {
        List<String> statuses = new ArrayList<>();
        AtomicInteger attempts = new AtomicInteger();
        String result = RetryHelper.retryUntilNonNull("login", () -> switch (attempts.incrementAndGet()) {
            case 1 -> null;
            case 2 -> throw new IllegalStateException("server down");
            default -> "session";
        }, statuses::add);

        assertEquals("session", result);
        assertEquals(3, attempts.get());
        // The wait doubles after each failure, 1s then 2s, and an empty status is reported once a
        // value arrives.
        assertEquals(Arrays.asList(
                "Connecting (login) — attempt 1, retrying in 1s",
                "Connecting (login) — attempt 2, retrying in 2s",
                ""), statuses);
    }

    @Test
    public void retryUntilNonNullReturnsNullAndKeepsInterruptWhenInterrupted() {
        // With the flag already set before the call, the helper returns null rather than retrying
        // forever and leaves the flag set; the finally block clears it for later tests.
        Thread.currentThread().interrupt();
        try {
            assertNull(RetryHelper.retryUntilNonNull("login", () -> null, null));
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    public void retryUntilTrueRetriesFalseUntilTrue() {
        AtomicInteger attempts = new AtomicInteger();
        // A null status consumer is accepted; the second check is the first true one.
        RetryHelper.retryUntilTrue("world", () -> attempts.incrementAndGet() > 1, null);
        assertEquals(2, attempts.get());
    }
}
