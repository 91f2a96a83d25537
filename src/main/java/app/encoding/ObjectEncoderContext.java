package app.encoding;

import java.io.IOException;

/**
 * Context for {@link Encoder}, which allows adding the members of a nested object to be encoded,
 * like an object in JSON.
 */
public interface ObjectEncoderContext {

  /** Encodes {@code value} as the member described by {@code field}. */
  ObjectEncoderContext addObject(FieldDescriptor field, Object value) throws IOException;

  /** Encodes the {@code long} {@code value} as the member described by {@code field}. */
  ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException;

  /** Encodes the {@code int} {@code value} as the member described by {@code field}. */
  ObjectEncoderContext addInt(FieldDescriptor field, int value) throws IOException;
}
