package app.net;

/** The body part of a cached response. */
public class Body {
}
