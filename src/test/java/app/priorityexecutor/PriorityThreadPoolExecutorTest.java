/*
 * Checks PriorityThreadPoolExecutor in two ways. Tasks waiting in its queue must run in descending
 * getPriority order. A future from submit must return the callable's value and report isFinished
 * through CompletionAware. The ordering test pins the single worker with a blocking task, so all
 * three Jobs are queued before any of them can run.
 */
package app.priorityexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PriorityThreadPoolExecutorTest {

    /**
     * Appends its own priority to the shared list when run, so the list order is the execution
     * order.
     */
    private static final class Job implements Runnable, Prioritized {
        final int priority;
        final List<Integer> ran;

        Job(int priority, List<Integer> ran) {
            this.priority = priority;
            this.ran = ran;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public void run() {
            ran.add(priority);
        }
    }

    @Test
    public void runsQueuedTasksHighestPriorityFirst() throws Exception {
        PriorityThreadPoolExecutor executor = PriorityThreadPoolExecutor.create(1, 1);
        // started confirms that the worker is busy, and gate keeps it busy until every Job has
        // been queued.
        CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1);
        executor.execute(() -> {
            started.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Without this wait, the first Job could reach an idle worker directly and run before any
        // ordering applied.
        started.await();
        // The worker thread writes to this list and the test thread reads it, so a concurrent list
        // is used.
        List<Integer> ran = new CopyOnWriteArrayList<>();
        // The jobs are queued as 1, 5, 3, so the expected 5, 3, 1 differs from the submission
        // order.
        for (int priority : new int[] {1, 5, 3}) {
            executor.execute(new Job(priority, ran));
        }
        gate.countDown();
        executor.shutdown();
        // The list is read only after the queued jobs have run, with the wait bounded to 5
        // seconds.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(5, 3, 1), ran);
    }

    @Test
    public void submittedTaskIsMarkedFinished() throws Exception {
        PriorityThreadPoolExecutor executor = PriorityThreadPoolExecutor.create(1, 1);
        Future<String> future = executor.submit(() -> "done");
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals("done", future.get());
        // The cast relies on submit returning a future that also implements CompletionAware.
        assertTrue(((CompletionAware) future).isFinished());
    }
}
