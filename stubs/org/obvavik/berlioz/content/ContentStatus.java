// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.content;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The HTTP status a generator asks the response to carry.
 */
@NonNullByDefault
public enum ContentStatus {

  /** 201 Created. */
  CREATED,

  /** 202 Accepted. */
  ACCEPTED,

  /** 400 Bad Request. */
  BAD_REQUEST,

  /** 403 Forbidden. */
  FORBIDDEN,

  /** 500 Internal Server Error. */
  INTERNAL_SERVER_ERROR

}
