/*
 * Delay grows as initialDelayMillis times multiplier^attempt, truncated to long: 500 ms with
 * multiplier 2 gives 500, 1000, 2000.
 */
package app.backoff;

/**
 * Exponential delay: initial delay multiplied by multiplier^attempt
 */
public class ExponentialDelay implements DelayStrategy
{
	
	private final long initialDelayMillis;
	private final int multiplier;
	
	public ExponentialDelay(final long initialMillis, final int multiplier)
	{
		this.initialDelayMillis = initialMillis;
		this.multiplier = multiplier;
	}
	
	@Override
	public long getDelayMillis(final int attempt)
	{
		return (long)(initialDelayMillis * Math.pow(multiplier, attempt)); 
	}
	
}
