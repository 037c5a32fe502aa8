package com.obvavik.base.document;

import com.obvavik.base.FoundationException;

/**
 * Thrown when an operation on a URI fails.
 */
public class URIException extends FoundationException {

  /**
   * Generated serial ID
   */
  private static final long serialVersionUID = 7542381839268165337L;

  /**
   * Creates a new URI exception.
   *
   */
  public URIException() {
    super();
  }

  /**
   * Creates a new URI exception.
   *
   * @param message   A possibly null string message describing why the exception
   *                    occurred and how to solve the problem.  Can be shown to end users.
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * Creates a new URI exception.
   *
   * @param cause     The cause of the error (wrapped as part of this exception).
   */
  public URIException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates a new URI exception.
   *
   * @param message   A possibly null string message describing why the exception
   *                    occurred and how to solve the problem.  Can be shown to end users.
   * @param cause     The cause of the error (wrapped as part of this exception).
   */
  public URIException(String message, Throwable cause) {
    super(message, cause);
  }
}
