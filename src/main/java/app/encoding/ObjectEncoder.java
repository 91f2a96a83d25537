package app.encoding;

import java.io.IOException;
import java.io.Writer;

/**
 * Encodes a whole object graph, starting at {@code value}, to {@code out}.
 */
public interface ObjectEncoder {

  /**
   * Failures of out surface as IOException.
   */
  void encode(Object value, Writer out) throws IOException;
}
