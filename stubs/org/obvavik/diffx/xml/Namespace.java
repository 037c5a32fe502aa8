// Stand-in for org.obvavik.diffx.xml.Namespace from the maker's DiffX library.
package org.obvavik.diffx.xml;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A namespace URI with the prefix it is written with.
 */
@NonNullByDefault
public final class Namespace {

  private final String uri;

  private final String prefix;

  /**
   * @param uri    The namespace URI, "" for no namespace.
   * @param prefix The prefix, "" for the default namespace.
   */
  public Namespace(String uri, String prefix) {
    this.uri = uri;
    this.prefix = prefix;
  }

  /**
   * @return The namespace URI.
   */
  public String getUri() {
    return this.uri;
  }

  /**
   * @return The prefix.
   */
  public String getPrefix() {
    return this.prefix;
  }

}
