package app.priorityexecutor;

/**
 * Interface representing methods to denote completion information
 */
public interface CompletionAware
{
	/**
	 * Set to true by the executor once the task has run.
	 */
	public boolean isFinished();
	
	/**
	 * Receives the throwable from afterExecute, which is null when the task ended normally.
	 */
	public void setError(final Throwable t);
	
	public void setFinished(final boolean finished);
}
