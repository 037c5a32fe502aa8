package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when a transaction cannot start.
 */
@NonNullByDefault
public class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 3562040929165811446L;

  /**
   * @param message what went wrong
   */
  public StartTransactionException(String message) {
    super(message);
  }
}
