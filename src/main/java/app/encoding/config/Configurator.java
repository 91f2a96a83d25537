package app.encoding.config;

/** Registers a set of encoders on a configuration in one go. */
public interface Configurator {

  /**
   * Gets the configuration to register on; any encoder configuration type fits.
   */
  void configure(EncoderConfig<?> config);
}
