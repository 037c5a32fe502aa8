package com.obvavik.common;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Unchecked exception wrapping an error that should not happen, such as a missing standard charset or algorithm.
 */
@NonNullByDefault
public class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Wraps the unexpected error.
   *
   * @param cause The error that should not have happened
   */
  public UnforeseenException(Throwable cause) {
    super(cause);
  }

}
