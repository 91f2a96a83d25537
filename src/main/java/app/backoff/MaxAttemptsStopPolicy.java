/*
 * StopPolicy holding a maximum attempt count fixed at construction.
 */
package app.backoff;

/**
 * StopPolicy limiting max attempts
 */
public class MaxAttemptsStopPolicy implements StopPolicy
{
	private final int maxAttempts;
	
	public MaxAttemptsStopPolicy(final int maxAttempts)
	{
		this.maxAttempts = maxAttempts;
	}
}
