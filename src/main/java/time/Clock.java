package time;

/**
 * A source of time; WorkScheduler takes two of them.
 */
public interface Clock {
}
