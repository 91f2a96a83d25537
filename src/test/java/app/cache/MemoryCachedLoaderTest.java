/*
 * Checks that MemoryCachedLoader calls its LoadSource only once and then serves the cached value,
 * and that it passes loads through a delegate loader that caches the same value. It also checks
 * that a null load throws without caching anything, so a later load still reaches its source.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MemoryCachedLoaderTest {

    @Test
    public void loadsOnceThroughDelegateThenServesFromCache() {
        AtomicInteger calls = new AtomicInteger();
        MemoryCachedLoader<String> inner = new MemoryCachedLoader<>();
        MemoryCachedLoader<String> outer = new MemoryCachedLoader<>(inner);
        // Each call of the source returns a new value (value1, value2, ...), so any second call
        // would show both in the results and in calls.
        LoadSource<String> source = context -> "value" + calls.incrementAndGet();

        assertEquals("value1", outer.load(null, source));
        assertEquals("value1", outer.load(null, source));
        // the delegate cached the value too
        assertEquals("value1", inner.load(null, source));
        assertEquals(1, calls.get());
    }

    @Test
    public void nullFromSourceThrowsAndCachesNothing() {
        MemoryCachedLoader<String> loader = new MemoryCachedLoader<>();
        try {
            // A source returning null must raise NullPointerException.
            loader.load(null, context -> null);
            throw new AssertionError("a null load must throw");
        } catch (NullPointerException expected) {
        }
        assertEquals("later", loader.load(null, context -> "later"));
    }
}
