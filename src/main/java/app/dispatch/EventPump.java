/*
 * Drains stored event records into a sink off the calling thread. scheduleDispatch queues work on
 * the executor, which hands the drain to the task runner, and the drain passes each loaded record
 * to the sink.
 */
package app.dispatch;

import event.EventRecord;

import java.util.concurrent.Executor;

import store.EventRepository;

import app.provider.Provider;

public class EventPump {
    private final Executor executor;
    private final EventRepository eventRepository;
    private final EventSink sink;
    private final Provider taskRunner;

    EventPump(Executor executor, EventRepository eventRepository, EventSink sink, Provider taskRunner) {
        this.executor = executor;
        this.eventRepository = eventRepository;
        this.sink = sink;
        this.taskRunner = taskRunner;
    }

    public void scheduleDispatch() {
        // Returns at once; the drain itself runs later on the executor and task runner.
        this.executor.execute(() -> this.scheduleDrain());
    }

    private void scheduleDrain() {
        this.taskRunner.provide(() -> this.drainEvents());
    }

    // Hands every stored record to the sink once.
    private Object drainEvents() {
        for (EventRecord eventRecord : this.eventRepository.loadRecords()) {
            // Each record is sent as attempt 1 through the two-argument overload, with no force
            // flag.
            this.sink.dispatch(eventRecord, 1);
        }

        return null;
    }
}
