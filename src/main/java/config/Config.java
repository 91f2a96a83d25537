package config;

/**
 * The app settings a WorkScheduler is built with.
 */
public interface Config {
}
