package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when the database cannot do what was asked; the parent of the database errors.
 */
@NonNullByDefault
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 4139620311478236214L;

  /**
   * @param message what went wrong
   */
  public DatabaseException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause the underlying error
   */
  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
