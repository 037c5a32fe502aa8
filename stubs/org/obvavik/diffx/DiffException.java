// Stand-in for org.obvavik.diffx.DiffException from the maker's DiffX library.
package org.obvavik.diffx;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when two XML contents cannot be loaded, compared or written as a diff.
 */
@NonNullByDefault
public class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   */
  public DiffException(String message) {
    super(message);
  }

  /**
   * @param cause The error that stopped the diff.
   */
  public DiffException(Throwable cause) {
    super(cause);
  }

  /**
   * @param message What went wrong.
   * @param cause   The error that stopped the diff.
   */
  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }

}
