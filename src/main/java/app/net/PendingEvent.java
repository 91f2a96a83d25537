package app.net;

/** The request a cached response answers. */
public class PendingEvent {
}
