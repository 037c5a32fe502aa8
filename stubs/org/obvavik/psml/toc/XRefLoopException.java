// Stand-in for org.obvavik.psml.toc.XRefLoopException from the maker's PSML library.
package org.obvavik.psml.toc;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when the embedded documents of a publication refer to each other in a loop.
 */
@NonNullByDefault
public class XRefLoopException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message Which documents form the loop.
   */
  public XRefLoopException(String message) {
    super(message);
  }
}
