/*
 * Checks that RetryState takes its delays from ExponentialDelay, doubling from 500 ms with each
 * next() step, that reset() returns to the first delay, and that a very large attempt number
 * saturates at Long.MAX_VALUE instead of overflowing.
 */
package app.backoff;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryStateTest {

    @Test
    public void delaysGrowPerAttemptAndResetStartsOver() {
        RetryState first = new RetryState(new ExponentialDelay(500, 2), new MaxAttemptsStopPolicy(3));
        RetryState third = first.next().next();

        assertEquals(500, first.currentDelayMillis());
        assertEquals(1000, first.next().currentDelayMillis());
        // Two next() steps from 500 ms at factor 2: 500 * 2 * 2 = 2000.
        assertEquals(2000, third.currentDelayMillis());
        assertEquals(500, third.reset().currentDelayMillis());
        // next() left the first state unchanged
        assertEquals(500, first.currentDelayMillis());
    }

    @Test
    public void hugeAttemptCapsAtLongMax() {
        assertEquals(Long.MAX_VALUE, new ExponentialDelay(500, 2).getDelayMillis(2000));
    }
}
