/*
 * Supplies cached responses, either a default one or one chosen by CachePolicy.
 */
package app.net;

public interface ResponseCache {
    CachedResponse getDefault();
    
    CachedResponse getCached(CachePolicy userCachePolicy);
}
