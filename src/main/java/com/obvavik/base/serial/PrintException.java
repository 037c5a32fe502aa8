package com.obvavik.base.serial;

/**
 * Exception thrown when failing to write to the output.
 *
 */
public final class PrintException extends RuntimeException {

  public PrintException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
