/*
 * Checks the expiry edge: a response built with 1000 as its first argument is fresh at 999 and at
 * 1000, and expired from 1001.
 */
package app.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CachedResponseTest {

    @Test
    public void expiresOnlyAfterExpiresAt() {
        CachedResponse cached = new CachedResponse(1000, null, null, null, null, null, null, 200, 1);
        assertFalse(cached.isExpiredAt(999));
        assertFalse(cached.isExpiredAt(1000));
        assertTrue(cached.isExpiredAt(1001));
    }
}
