// Stand-in for org.obvavik.diffx.api.DiffHandler from the maker's DiffX library.
package org.obvavik.diffx.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Receives the result of a diff, token by token, in order.
 *
 * @param <T> The type of tokens.
 */
@NonNullByDefault
@FunctionalInterface
public interface DiffHandler<T> {

  /**
   * Receives one token of the diff.
   *
   * @param operator Whether the token was inserted, deleted or matched.
   * @param token    The token (the source one for a match).
   */
  void handle(Operator operator, T token);

}
