package com.obvavik.base.diff;

/**
 * Defines how to format a reference to the origin of a change.
 *
 */
@FunctionalInterface
public interface OriginReference<T> {

  /**
   * Return a string representation of the origin as a reference.
   *
   * @param origin The origin of the change
   * @return The reference to the origin
   */
  public String getReference(T origin);

}
