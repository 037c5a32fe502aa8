package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when a collection of related rows cannot be read.
 */
@NonNullByDefault
public class GetCollectionException extends DatabaseException {

  private static final long serialVersionUID = 1003526541900552633L;

  /**
   * @param message what went wrong
   */
  public GetCollectionException(String message) {
    super(message);
  }
}
