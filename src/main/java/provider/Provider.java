package provider;

/**
 * Supplies an instance of T each time it is asked.
 */
public interface Provider<T> {
    /**
     * Called once per instance wanted; this interface fixes no caching itself.
     */
    T get();
}
