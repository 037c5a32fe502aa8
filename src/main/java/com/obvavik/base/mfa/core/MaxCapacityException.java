package com.obvavik.base.mfa.core;

/**
 * Thrown when there is no more capacity on the server to create new
 * verification codes.
 */
public class MaxCapacityException extends Exception {

  /**
   * With the message.
   *
   * @param message the message to report.
   */
  public MaxCapacityException(String message) {
    super(message);
  }

}
