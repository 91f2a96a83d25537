/*
 * Wraps a Runnable or Callable in a FutureTask whose priority is fixed when it is built, and keeps
 * a finished flag and an error that other code sets through the CompletionAware setters.
 */
package app.priorityexecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that takes the priority of the task it wraps (0 when that has none) and records its
 * completion.
 */
public class PriorityFutureTask<V> extends FutureTask<V> implements Prioritized, Cancellable, CompletionAware
{
	private final int priority;
	/**
	 * Volatile, so a value written on one thread is seen by readers on another without locking.
	 */
	private volatile boolean finished;
	private volatile Throwable error;

	public PriorityFutureTask(final Runnable runnable, final V result)
	{
		super(runnable, result);
		this.priority = priorityOf(runnable);
	}

	public PriorityFutureTask(final Callable<V> callable)
	{
		super(callable);
		this.priority = priorityOf(callable);
	}

	/**
	 * Read once, in the constructor, so a later change in the wrapped task's priority does not
	 * move this task; a plain Runnable gives 0.
	 */
	private static int priorityOf(final Object task)
	{
		return task instanceof Prioritized ? ((Prioritized) task).getPriority() : 0;
	}

	@Override
	public int getPriority()
	{
		return priority;
	}

	@Override
	public boolean isFinished()
	{
		return finished;
	}

	@Override
	public void setFinished(final boolean finished)
	{
		this.finished = finished;
	}

	@Override
	public void setError(final Throwable t)
	{
		this.error = t;
	}
}
