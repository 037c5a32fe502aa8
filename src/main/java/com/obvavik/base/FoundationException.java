/*
 * Checked exception whose constructors pass an optional message and cause straight to the matching
 * Exception constructor.
 */
package com.obvavik.base;

/**
 * Generic exception thrown by Foundation classes.
 * 
 */
public class FoundationException extends Exception {

  /**
   * Default constructor.
   */
  public FoundationException() {
  }

  public FoundationException(String message) {
    super(message);
  }

  /**
   * With only a cause, Exception uses the cause's toString as the message, or null if the cause is
   * null.
   */
  public FoundationException(Throwable cause) {
    super(cause);
  }

  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }

  /** Standard implementation. */
  private static final long serialVersionUID = -3419995257464029274L;
}
