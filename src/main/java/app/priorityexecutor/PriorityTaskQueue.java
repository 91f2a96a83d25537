package app.priorityexecutor;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Blocking queue handing out the task with the highest priority first.
 */
public class PriorityTaskQueue<E extends Prioritized & Cancellable> extends PriorityBlockingQueue<E>
{
	public PriorityTaskQueue()
	{
		// Compares b with a, so priority 5 is taken before 1. Equal priorities have no fixed
		// order. 11 is only the initial capacity.
		super(11, (a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
	}

	/**
	 * Called after each task has run: tasks cancelled while waiting are dropped, so they no
	 * longer count as queued work.
	 */
	public void notifyTaskFinished()
	{
		removeIf(Cancellable::isCancelled);
	}
}
