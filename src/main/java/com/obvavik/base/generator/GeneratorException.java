package com.obvavik.base.generator;

import com.obvavik.base.FoundationException;

/**
 * Exception thrown on purpose by a generator when it cannot produce its output.
 *
 * @see FrameworkErrorID#GENERATOR_EXCEPTION
 */
public class GeneratorException extends FoundationException {

  /** Standard implementation. */
  private static final long serialVersionUID = 4317906274813556021L;

  /**
   * @param message the reason for the failure
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param message the reason for the failure
   * @param cause   the error that caused it
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

}
