package app.priorityexecutor;

/**
 * A task with a priority; PriorityTaskQueue hands out higher priorities first.
 */
public interface Prioritized
{
	/**
	 * Larger values are taken first; PriorityFutureTask uses 0 for tasks without one.
	 */
	public int getPriority();
}
