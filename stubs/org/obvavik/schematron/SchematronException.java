// Stand-in for org.obvavik.schematron.SchematronException from the maker's Schematron library.
package org.obvavik.schematron;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when a Schematron schema cannot be compiled or a document cannot be validated.
 */
@NonNullByDefault
public class SchematronException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   * @param cause   The underlying error, if any.
   */
  public SchematronException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
