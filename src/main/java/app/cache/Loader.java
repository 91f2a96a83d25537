/*
 * Returns a value for the context, possibly by calling the given source.
 */
package app.cache;

import android.content.Context;

public interface Loader<T> {
    T load(Context context, LoadSource<T> loadSource);
}
