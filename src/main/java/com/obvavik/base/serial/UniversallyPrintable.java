package com.obvavik.base.serial;

/**
 * An object that can print itself to any {@link OutputPrinter}, whatever the output format.
 */
public interface UniversallyPrintable {

  /**
   * Prints this object.
   *
   * @param out the printer to write to
   */
  void print(OutputPrinter out);

}
