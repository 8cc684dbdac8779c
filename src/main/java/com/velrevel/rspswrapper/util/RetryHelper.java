package com.velrevel.rspswrapper.util;

import lombok.extern.slf4j.Slf4j;

/**
 * Persistent retry loop. On failure, waits with exponential backoff;
 * on success, returns. Only stops early if the waiting thread is
 * interrupted, in which case {@code null} is returned.
 */
@Slf4j
public class RetryHelper {

    private static final long INITIAL_WAIT_MS = 1000;
    private static final long MAX_WAIT_MS     = 60000;

    /**
     * Retry the supplied operation until it returns non-null, waiting
     * between attempts with exponential backoff (1 s → 2 s → 4 s → 8 s →
     * 16 s → 32 s → 60 s cap). Progress is reported through the supplied
     * {@code Consumer<String>}.
     *
     * <p>{@code statusCallback} receives either the "Connecting…" status
     * while retrying, or empty string on success.</p>
     */
    public static <T> T retryUntilNonNull(String operationName,
                                          java.util.function.Supplier<T> operation,
                                          java.util.function.Consumer<String> statusCallback) {
        long wait = INITIAL_WAIT_MS;
        // No attempt limit; only a non-null result or an interrupted sleep ends the loop.
        for (int attempt = 1; ; attempt++) {
            T result;
            try {
                result = operation.get();
            } catch (Exception e) {
                // A thrown Exception counts as a failed attempt and is retried; Errors are not
                // caught and end the loop.
                result = null;
                log.warn("[retry] {}: attempt {} threw: {}", operationName, attempt, e.getMessage());
            }
            if (result != null) {
                if (attempt > 1) log.info("[retry] {}: succeeded on attempt {}", operationName, attempt);
                // An empty string clears the connecting status.
                if (statusCallback != null) statusCallback.accept("");
                return result;
            }
            String status = String.format("Connecting (%s) — attempt %d, retrying in %ds",
                    operationName, attempt, wait / 1000);
            log.warn("[retry] {}: attempt {} failed; sleeping {}s before next try", operationName, attempt, wait / 1000);
            if (statusCallback != null) statusCallback.accept(status);
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ie) {
                // Re-set the interrupt flag so code further up the stack still sees it; the null
                // return is this method's only signal.
                Thread.currentThread().interrupt();
                return null;
            }
            // Doubling stops at the cap: 32 s doubles to 64 s, which is clamped to 60 s, and every
            // later wait stays 60 s.
            wait = Math.min(wait * 2, MAX_WAIT_MS);
        }
    }

    /**
     * Retry a Boolean-returning operation until it's {@code true}. Equivalent
     * to {@link #retryUntilNonNull} but for success/fail distinctions.
     */
    public static void retryUntilTrue(String operationName,
                                      java.util.function.Supplier<Boolean> operation,
                                      java.util.function.Consumer<String> statusCallback) {
        // Both false and null become null, so either one triggers another attempt.
        retryUntilNonNull(operationName, () -> Boolean.TRUE.equals(operation.get()) ? Boolean.TRUE : null, statusCallback);
    }
}
