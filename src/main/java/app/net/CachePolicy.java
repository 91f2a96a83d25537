/*
 * Options that callers pass to ResponseCache.getCached for a lookup.
 */
package app.net;

public enum CachePolicy {
    USE_CACHE,
    SKIP_CACHE_LOOKUP,
    IGNORE_CACHE_EXPIRATION
}
