package app.backoff;

/**
 * Denotes how to delay a retry
 */
public interface DelayStrategy
{
	/**
	 * The attempt counter starts at 0 in RetryState.
	 */
	public long getDelayMillis(final int attempt);
}
