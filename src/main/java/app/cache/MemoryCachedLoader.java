/*
 * Caches in one field, so the value lasts only as long as this object. The no-argument form loads
 * straight from the source.
 */
package app.cache;

import android.content.Context;

public class MemoryCachedLoader<T> extends CachedLoader<T> {
    private T value;

    public MemoryCachedLoader() {
        this(null);
    }

    public MemoryCachedLoader(Loader<T> loader) {
        super(loader);
    }

    protected void store(Context context, T value) {
        this.value = value;
    }

    protected T retrieve(Context context) {

        return this.value;
    }
}
