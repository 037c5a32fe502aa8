// Stand-in for org.obvavik.diffx.token.TextToken from the maker's DiffX library.
package org.obvavik.diffx.token;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A token holding text.
 */
@NonNullByDefault
public interface TextToken extends XMLToken {

  /**
   * @return The text of this token.
   */
  String getCharacters();

}
