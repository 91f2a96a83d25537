/*
 * Checks that the pump from EventPumpFactory hands each stored record to the sink once, on attempt
 * 1, without force. The executor runs tasks inline through Runnable::run, and the provider calls
 * its producer directly. Because of this, scheduleDispatch has finished before the assertion runs.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;

import event.EventRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.provider.Provider;

public class EventPumpFactoryTest {

    @Test
    public void pumpHandsEveryStoredRecordToTheSinkOnce() {
        List<EventRecord> stored = Arrays.asList(new EventRecord(), new EventRecord());
        List<EventRecord> dispatched = new ArrayList<>();
        EventSink sink = new EventSink() {
            @Override
            public void dispatch(EventRecord eventRecord, int attempt) {
                // Every record must arrive as a first attempt; the forced overload below fails the
                // test if it is called.
                assertEquals(1, attempt);
                dispatched.add(eventRecord);
            }

            @Override
            public void dispatch(EventRecord eventRecord, int attempt, boolean force) {
                throw new AssertionError("not forced");
            }
        };
        Provider runner = new Provider() {
            @Override
            public <T> T provide(Producer<T> p) {
                return p.produce();
            }
        };

        EventPumpFactory.create(() -> Runnable::run, () -> () -> stored, () -> sink, () -> runner)
                .get().scheduleDispatch();
        // List equality also checks order and that no record was sent twice.
        assertEquals(stored, dispatched);
    }
}
