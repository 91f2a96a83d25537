package app.backoff;

/**
 * Current state, facilitating back-off
 */
public class RetryState
{
	/**
	 * Immutable state: next() and reset() return new instances and leave this one unchanged.
	 */
	private final int attempt;
	private final DelayStrategy delayStrategy;
	private final StopPolicy stopPolicy;
	
	//initial constructor
	public RetryState(final DelayStrategy delay, final StopPolicy policy)
	{
		this(0, delay, policy);
	}
	
	//constructor initializing fields
	public RetryState(final int attempt, final DelayStrategy delay, final StopPolicy policy)
	{
		this.attempt = attempt;
		this.delayStrategy = delay;
		this.stopPolicy =  policy;
	}
	
	//get delay of current state
	public long currentDelayMillis()
	{
		return delayStrategy.getDelayMillis(attempt);
	}
	
	//reset back-off state
	public RetryState reset()
	{
		// Goes back to attempt 0 with the same strategy and policy.
		return new RetryState(delayStrategy, stopPolicy);
	}
	
	//next back-off state
	public RetryState next()
	{
		return new RetryState(attempt+1, delayStrategy, stopPolicy);
	}
	
}
