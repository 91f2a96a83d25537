package app.priorityexecutor;

/**
 * Tells which commands the executor may queue as they are.
 */
public final class ExecutorDelegate
{
	/**
	 * True when the command already carries a priority, a cancel state and completion info.
	 */
	public static boolean isProperDelegate(final Runnable command)
	{
		// All three are required; PriorityFutureTask implements exactly this set.
		return command instanceof Prioritized && command instanceof Cancellable && command instanceof CompletionAware;
	}
}
