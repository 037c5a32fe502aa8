package com.obvavik.base.xref;

public enum XRefType {

  /**
   * Type is unknown (value 0). May be invalid.
   */
  UNKNOWN,

  /**
   * Points to an ID on another page that may not follow the current page (value 1).
   */
  XREF,

  /**
   * Points to another page which follows the current page (value 2).
   */
  REVERSEXREF,

  /**
   * Should attempt to load block or other fragment by ID (value 3).
   */
  BLOCKXREF,

  /**
   * Contains information about an image: uri, src, type (value 4).
   */
  IMAGE,

  /**
   * Contains other links to uri's etc. (image links wrapped in another link will be mapped
   * differently than an image (E.g. "Click for big image")) (value 5).
   */
  LINK;

  public static XRefType fromString(String tag) {
    if ("xref".equalsIgnoreCase(tag)) {
      return XREF;
    } else if ("reversexref".equalsIgnoreCase(tag)) {
      return REVERSEXREF;
    } else if ("blockxref".equalsIgnoreCase(tag)) {
      return BLOCKXREF;
    } else if ("image".equalsIgnoreCase(tag)) {
      return IMAGE;
    } else if ("link".equalsIgnoreCase(tag)) {
      return LINK;
    } else {
      return UNKNOWN;
    }
  }

  public String toPSMLElement() {
    if (this == BLOCKXREF) return "blockxref";
    if (this == XREF) return "xref";
    if (this == REVERSEXREF) return "reversexref";
    if (this == IMAGE) return "image";
    if (this == LINK) return "link";
    return "xref";
  }

}
