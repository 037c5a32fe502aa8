package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when a transaction cannot be committed.
 */
@NonNullByDefault
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1940757169695551077L;

  /**
   * @param message what went wrong
   */
  public CommitTransactionException(String message) {
    super(message);
  }
}
