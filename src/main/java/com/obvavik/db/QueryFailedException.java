package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when a query cannot be answered.
 */
@NonNullByDefault
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = -2250719262817414935L;

  /**
   * @param message what went wrong
   */
  public QueryFailedException(String message) {
    super(message);
  }
}
