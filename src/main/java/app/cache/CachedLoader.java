/*
 * Caches the first loaded value. load returns the stored value if present; otherwise it loads
 * through the delegate or the source and saves the result with the subclass's store.
 */
package app.cache;

import android.content.Context;

import java.util.Objects;

public abstract class CachedLoader<T> implements Loader<T> {
    private final Loader<T> delegate;

    public CachedLoader(Loader<T> delegate) {
        this.delegate = delegate;
    }

    private void storeValue(Context context, T value) {
        Objects.requireNonNull(value);
        this.store(context, value);
    }

    protected abstract void store(Context context, T value);

    protected abstract T retrieve(Context context);

    /**
     * synchronized stops two threads on one instance from both loading.
     */
    public final synchronized T load(Context context, LoadSource<T> loadSource) {
        Object value = this.retrieve(context);
        if (value == null) {
            // Nothing cached yet: ask the delegate if there is one, else the source.
            Loader delegate = this.delegate;
            value = delegate != null ? this.delegate.load(context, loadSource) : loadSource.load(context);

            // requireNonNull throws if loading gave null, so nothing is stored and the next call
            // loads again. Null can never be cached.
            this.storeValue(context, (T) value);
        }

        return (T) value;
    }
}
