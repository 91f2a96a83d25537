package app.net;

/** The caching rules a cached response came with. */
public class CacheControl {
}
