/*
 * Immutable record of one cached response: its expiry time, request, parsed details, headers,
 * body, status, version, settings and cache control.
 */
package app.net;

public class CachedResponse {
    public final long expiresAt;
    public final PendingEvent request;
    public final AccountDetails response;
    public final Headers headers;
    public final Body body;
    public final int statusCode;
    public final int version;
    public final ServiceSettings settings;
    public final CacheControl policy;

    /**
     * settings and policy come before statusCode and version here, unlike the field order, so
     * callers must pass them in this order.
     */
    public CachedResponse(long expiresAt,
                          PendingEvent request,
                          AccountDetails response,
                          Headers headers,
                          Body body,
                          ServiceSettings settings,
                          CacheControl policy,
                          int statusCode,
                          int version) {
        this.expiresAt = expiresAt;
        this.request = request;
        this.response = response;
        this.headers = headers;
        this.body = body;
        this.statusCode = statusCode;
        this.version = version;
        this.settings = settings;
        this.policy = policy;
    }

    /**
     * The comparison is strict: with expiresAt 1000, a timestamp of 1000 is not expired and 1001
     * is.
     */
    public boolean isExpiredAt(long timestamp) {
        return expiresAt < timestamp;
    }
}
