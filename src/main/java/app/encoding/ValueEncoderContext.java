package app.encoding;

import java.io.IOException;

/**
 * Context for {@link ValueEncoder}, which allows adding a string or boolean to be encoded, like a
 * value in JSON.
 */
public interface ValueEncoderContext {

  /** Encodes the {@code java.lang.String} value. */
  ValueEncoderContext writeString(String value) throws IOException;

  /** Encodes the {@code boolean} value. */
  ValueEncoderContext writeBool(boolean value) throws IOException;
}
