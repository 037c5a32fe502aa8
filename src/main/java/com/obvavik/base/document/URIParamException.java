package com.obvavik.base.document;

/**
 * Thrown if the URI parameter is not valid or does not exist
 */
public class URIParamException extends URIException {

  /**
   * Generated serial ID
   */
  private static final long serialVersionUID = 7542381839268165337L;

  /**
   * Creates a new URI param exception.
   *
   */
  public URIParamException() {
    super();
  }

  /**
   * Creates a new URI param exception.
   *
   * @param message   A possibly null string message describing why the exception
   *                    occurred and how to solve the problem.  Can be shown to end users.
   */
  public URIParamException(String message) {
    super(message);
  }

  /**
   * Creates a new URI param exception.
   *
   * @param cause     The cause of the error (wrapped as part of this exception).
   */
  public URIParamException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates a new URI param exception.
   *
   * @param message   A possibly null string message describing why the exception
   *                    occurred and how to solve the problem.  Can be shown to end users.
   * @param cause     The cause of the error (wrapped as part of this exception).
   */
  public URIParamException(String message, Throwable cause) {
    super(message, cause);
  }
}
