// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.content;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The request handed to a {@link ContentGenerator}.
 */
@NonNullByDefault
public interface ContentRequest {

  /**
   * Sets the status the response should carry.
   *
   * @param status The status.
   */
  void setStatus(ContentStatus status);

  /**
   * Sets an attribute of the underlying request.
   *
   * @param name  The attribute name.
   * @param value The value.
   */
  void setAttribute(String name, Object value);

}
