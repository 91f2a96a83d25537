package app.backoff;

/**
 * Decides when retrying stops; RetryState carries it along with the delay strategy.
 */
public interface StopPolicy
{
}
