package store;

/**
 * The stored settings a WorkScheduler is built with.
 */
public interface Settings {
}
