package di;

import provider.Provider;

/**
 * A Provider that builds a new T from its own providers on each get().
 */
public interface Factory<T> extends Provider<T> {
}
