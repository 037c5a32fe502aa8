package com.obvavik.base.generator;

/**
 * ID and message of an error.
 *
 */
public interface ErrorID {

  /**
   * @return the error ID.
   */
  int id();

  /**
   * @return the error message
   */
  String message();
}
