package com.obvavik.db;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * One end of a relation between entities: a reference ({@link #one()}) or a list ({@link #many()}).
 *
 * <p>Each end has an inverse that {@link Entity} keeps in step. Unless {@link #pair(Link)} joins two
 * declared ends, the inverse is a hidden list of back references, used only to drop deleted rows.
 */
@NonNullByDefault
public final class Link {

  final boolean many;

  final boolean hidden;

  Link inverse;

  private Link(boolean many, boolean hidden, Link inverse) {
    this.many = many;
    this.hidden = hidden;
    this.inverse = inverse;
  }

  private Link(boolean many) {
    this.many = many;
    this.hidden = false;
    this.inverse = new Link(true, true, this);
  }

  /** @return a new reference end (at most one row). */
  public static Link one() {
    return new Link(false);
  }

  /** @return a new list end (any number of rows, each once). */
  public static Link many() {
    return new Link(true);
  }

  /**
   * Makes this end and the other end the two sides of one relation.
   *
   * @param other the end on the other entity
   * @return this end
   */
  public Link pair(Link other) {
    this.inverse = other;
    other.inverse = this;
    return this;
  }
}
