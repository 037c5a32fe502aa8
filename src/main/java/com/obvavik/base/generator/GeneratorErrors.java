package com.obvavik.base.generator;

/**
 * Provides utility methods related to the error IDs.
 *
 */
public final class GeneratorErrors {

  /**
   * Prevents creation of utility class.
   */
  private GeneratorErrors() {
    super();
  }

  /**
   * The maximum value for an error ID.
   */
  public static final int MAX_ERROR_ID = 0xffff;

  /**
   * Converts the error ID into hexadecimal value.
   *
   *  @param errorID the error id
   *
   * @return 4 digits hexadecimal value for the specified error ID
   */
  public static String format(int errorID) {
    String hex = Integer.toHexString(errorID).toUpperCase();
    int minlength = 4;
    StringBuilder out = new StringBuilder(minlength);
    while (out.length() + hex.length() < minlength) out.append('0');
    out.append(hex);
    return out.toString();
  }

}
