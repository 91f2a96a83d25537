package app.net;

/** The headers part of a cached response. */
public class Headers {
}
