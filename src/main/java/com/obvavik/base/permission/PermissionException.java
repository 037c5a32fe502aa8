package com.obvavik.base.permission;

import com.obvavik.base.FoundationException;

public final class PermissionException extends FoundationException {

  private static final long serialVersionUID = -5579437232434179095L;

  /**
   * Constructs a new base exception with the specified detail message
   * The cause info may follow in the logged stack trace.
   * @param message The detail message.
   */
  public PermissionException(String message) {
    super(message);
  }

  /**
   * Constructs a new base exception with the specified cause
   * and a detail message of (cause==null ? null : cause.toString())
   * (which typically contains the class and detail message of cause).
   * The cause info will be in the logged stack trace.
   * @param cause The initial cause.
   */
  public PermissionException(Exception cause) {
    super(cause);
  }

  /**
   * Constructs a new base exception with the specified detail message and cause.
   * The cause info will be in the logged stack trace.
   * @param message The detail message.
   * @param cause The initial cause.
   */
  public PermissionException(String message, Exception cause) {
    super(message, cause);
  }

}
