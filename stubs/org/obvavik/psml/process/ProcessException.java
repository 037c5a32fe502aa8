// Stand-in for org.obvavik.psml.process.ProcessException from the maker's PSML processing library.
package org.obvavik.psml.process;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when PSML content cannot be processed.
 */
@NonNullByDefault
public class ProcessException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   * @param cause   The error that stopped the processing.
   */
  public ProcessException(String message, Throwable cause) {
    super(message, cause);
  }

}
