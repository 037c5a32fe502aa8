package com.obvavik.base.serial;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * An object that can print itself to any {@link OutputPrinter}, whatever the output format.
 */
@NonNullByDefault
public interface UniversallyPrintable {

  /**
   * Prints this object.
   *
   * @param out the printer to write to
   */
  void print(OutputPrinter out);

}
