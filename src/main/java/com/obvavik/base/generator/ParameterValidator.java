package com.obvavik.base.generator;

/**
 * An interface that allows parameters to be validated.
 *
 */
public interface ParameterValidator {

  /**
   * Indicates whether the parameter value is valid.
   *
   * @param parameter the parameter to check
   *
   * @return <code>true</code> if valid; <code>false</code> otherwise
   */
  boolean isValid(String parameter);

}
