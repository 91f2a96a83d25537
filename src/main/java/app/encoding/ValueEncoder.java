package app.encoding;

import java.io.IOException;

/**
 * Represents a top-level value encoder. It restricts what a user can do, by hiding the methods
 * which allow adding a nested object.
 */
public interface ValueEncoder<T> {

  /**
   * obj and ctx are untyped; implementations cast them themselves.
   */
  void encode(Object obj, Object ctx) throws IOException;
}
