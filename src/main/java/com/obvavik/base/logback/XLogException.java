package com.obvavik.base.logback;

import com.obvavik.base.FoundationException;

/**
 * A wrapper exception for exceptions caught elsewhere.
 *
 */
public final class XLogException extends FoundationException {

  /**
   * As per Serializable
   */
  private static final long serialVersionUID = 7589116420262407880L;

  /**
   * @param message The message
   */
  public XLogException(String message) {
    super(message);
  }

  /**
   * @param cause The original throwable
   */
  public XLogException(Throwable cause) {
    // Wraps the caught throwable as it is; this class adds no message of its own and leaves that
    // to FoundationException.
    super(cause);
  }

  /**
   * @param message The message
   * @param cause The original throwable
   */
  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }

}
