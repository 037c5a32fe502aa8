package com.obvavik.base.document;

/**
 * URI exception raised when comparing.
 */
public class URICompareException extends URIException {

  /**
   * Generated serial ID
   */
  private static final long serialVersionUID = 7542381839268165337L;

  /**
   * Creates a new URI exception.
   *
   */
  public URICompareException() {
    super();
  }

  /**
   * Creates a new URI exception.
   *
   * @param message   A possibly null string message describing why the exception
   *                    occurred and how to solve the problem.  Can be shown to end users.
   */
  public URICompareException(String message) {
    super(message);
  }

  /**
   * Creates a new URI exception.
   *
   * @param cause     The cause of the error (wrapped as part of this exception).
   */
  public URICompareException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates a new URI exception.
   *
   * @param message   A possibly null string message describing why the exception
   *                    occurred and how to solve the problem.  Can be shown to end users.
   * @param cause     The cause of the error (wrapped as part of this exception).
   */
  public URICompareException(String message, Throwable cause) {
    super(message, cause);
  }
}
