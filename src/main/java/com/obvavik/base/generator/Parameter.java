package com.obvavik.base.generator;

/**
 * A parameter known by its name which can validate its value.
 *
 */
public interface Parameter {

  /**
   * @return the name of the parameter
   */
  String getName();

  /**
   * @param parameter the parameter value to check
   *
   * @return 'true' if the parameter's value is correct 'false'
   *          otherwise
   */
  boolean isValid(String parameter);

}
