package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;

/**
 * Exception thrown when an email cannot be built or sent.
 */
public class EmailException extends FoundationException {

  /** Standard implementation. */
  private static final long serialVersionUID = -2287761049152213402L;

  /**
   * @param message the reason for the failure
   */
  public EmailException(String message) {
    super(message);
  }

  /**
   * @param message the reason for the failure
   * @param cause   the error that caused it
   */
  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}
