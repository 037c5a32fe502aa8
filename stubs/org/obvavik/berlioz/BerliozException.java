// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reports a failure while Berlioz produces content.
 */
@NonNullByDefault
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an exception.
   *
   * @param message The message.
   * @param cause   The cause.
   */
  public BerliozException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
