// Stand-in for org.obvavik.diffx.api.Operator from the maker's DiffX library.
package org.obvavik.diffx.api;

/**
 * What a diff reports for a token.
 */
public enum Operator {

  /** The token is only in the second (target) sequence. */
  INS,

  /** The token is only in the first (source) sequence. */
  DEL,

  /** The token is in both sequences. */
  MATCH;

  /**
   * @return true for an insertion or a deletion.
   */
  public boolean isEdit() {
    return this != MATCH;
  }

}
