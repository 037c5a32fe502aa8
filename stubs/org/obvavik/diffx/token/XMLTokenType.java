// Stand-in for org.obvavik.diffx.token.XMLTokenType from the maker's DiffX library.
package org.obvavik.diffx.token;

/**
 * The kinds of XML tokens.
 */
public enum XMLTokenType {

  /** The start of an element. */
  START_ELEMENT,

  /** The end of an element. */
  END_ELEMENT,

  /** A piece of text. */
  TEXT,

  /** An attribute of the element just started. */
  ATTRIBUTE

}
