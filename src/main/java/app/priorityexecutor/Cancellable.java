package app.priorityexecutor;

/**
 * A task that can be cancelled while it waits in the queue.
 */
public interface Cancellable
{
	/**
	 * PriorityTaskQueue.notifyTaskFinished drops queued tasks for which this returns true.
	 */
	public boolean isCancelled();
}
