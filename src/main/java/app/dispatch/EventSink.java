/*
 * Receives event records with an attempt count, and optionally a force flag.
 */
package app.dispatch;

import event.EventRecord;

public interface EventSink {
    void dispatch(EventRecord eventRecord, int attempt);
    void dispatch(EventRecord eventRecord, int attempt, boolean force);
}
