package app.encoding;

import java.io.IOException;

/**
 * obj and ctx are untyped; each implementation casts them to the types it expects.
 */
public interface Encoder<T> {

  /**
   * @param obj is an object to be encoded.
   * @param ctx is to be used for adding elements to the encoded structure.
   */
  void encode(Object obj, Object ctx) throws IOException;
}
