package app.encoding.config;

import app.encoding.Encoder;

/** Common configuration API for registering encoders by type. */
public interface EncoderConfig<T extends EncoderConfig<T>> {

  <U> T register(Class<U> type, Encoder<? super U> encoder);
}
