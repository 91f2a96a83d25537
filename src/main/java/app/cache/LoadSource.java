/*
 * Produces a value directly, with no caching; CachedLoader falls back to it.
 */
package app.cache;

import android.content.Context;

public interface LoadSource<T> {
   T load(Context context);
}
