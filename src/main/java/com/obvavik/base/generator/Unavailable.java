package com.obvavik.base.generator;

/**
 * Represents a generator that is not available.
 *
 */
public final class Unavailable implements Generator {

  /**
   * The error.
   */
  private final ErrorID error;

  /**
   * Creates a new generator that is not available.
   */
  public Unavailable() {
    this.error = FrameworkErrorID.GENERATOR_NOT_FOUND;
  }

  /**
   * Creates a new unavailable generator.
   *
   * @param error Description of the error.
   */
  protected Unavailable(FrameworkErrorID error) {
    this.error = error;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    res.setError(GeneratorStatus.UNAVAILABLE, this.error);
  }
}
