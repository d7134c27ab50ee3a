/*
 * Checks that the back-off delay starts at one second and doubles each attempt, adds up to one
 * more second, and stops retries once the next delay would pass two hours.
 */
package com.teltatec.adapter.idp.amazon.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExponentialBackOffCalculatorTest {

    @Test
    void delayDoublesUntilTheTwoHourCapStopsRetries() {
        ExponentialBackOffCalculator calculator = new ExponentialBackOffCalculator();
        calculator.enableBackOffEnforcement();
        for (int attempt = 0; attempt < 13; attempt++) {
            assertTrue(calculator.shouldRetry(), "attempt " + attempt);
            // 1000 ms shifted by the attempt number, e.g. attempt 3 gives 8000 to 9000 ms.
            long base = 1000L << attempt;
            long delay = calculator.calculateRetryDelay();
            assertTrue(delay >= base && delay <= base + 1000, attempt + ": " + delay);
        }
        // After 13 attempts the next base, 1000 << 13 = 8,192,000 ms, is over two hours (7,200,000
        // ms).
        assertFalse(calculator.shouldRetry());
        calculator.resetBackOffEnforcement();
        assertFalse(calculator.isBackOffEnforced());
        // Reset starts the count over, so the delay is back to its first step.
        assertTrue(calculator.calculateRetryDelay() <= 2000);
    }
}
