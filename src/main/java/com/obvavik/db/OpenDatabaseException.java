package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when the database cannot be opened.
 */
@NonNullByDefault
public class OpenDatabaseException extends DatabaseException {

  private static final long serialVersionUID = -1617392272583134473L;

  /**
   * @param message what went wrong
   */
  public OpenDatabaseException(String message) {
    super(message);
  }
}
