package store;

import event.EventRecord;

/**
 * Holds the events waiting to be dispatched.
 */
public interface EventRepository {
    /**
     * Yields the events waiting for dispatch, each to go to an EventSink.
     */
    Iterable<EventRecord> loadRecords();
}
