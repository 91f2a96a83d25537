package event;

/**
 * One stored event, handed from the EventRepository to an EventSink.
 */
public class EventRecord {
}
