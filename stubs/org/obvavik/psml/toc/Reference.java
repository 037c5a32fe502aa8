// Stand-in for org.obvavik.psml.toc.Reference from the maker's PSML library.
package org.obvavik.psml.toc;

import java.io.Serializable;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A block cross-reference of a PSML document that embeds or transcludes another document in a publication.
 */
@NonNullByDefault
public final class Reference implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * How the target document takes part in the publication.
   */
  public enum Type {
    /** The target document is a child of the publication tree. */
    EMBED,
    /** The target fragment is copied into the source document. */
    TRANSCLUDE
  }

  private final Type type;

  private final long uri;

  private final String fragment;

  private final String targetfragment;

  private final int level;

  Reference(Type type, long uri, String fragment, String targetfragment, int level) {
    this.type = type;
    this.uri = uri;
    this.fragment = fragment;
    this.targetfragment = targetfragment;
    this.level = level;
  }

  /**
   * @return the kind of reference.
   */
  public Type type() {
    return this.type;
  }

  /**
   * @return the URI ID of the target document.
   */
  public long uri() {
    return this.uri;
  }

  /**
   * @return the ID of the fragment holding the reference.
   */
  public String fragment() {
    return this.fragment;
  }

  /**
   * @return the ID of the target fragment, "default" for the whole document.
   */
  public String targetfragment() {
    return this.targetfragment;
  }

  /** The number of levels the target content is moved down. */
  int level() {
    return this.level;
  }
}
