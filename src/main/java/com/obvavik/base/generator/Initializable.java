package com.obvavik.base.generator;

/**
 * An interface that indicates that a generator can be initialised and/or destroyed.
 *
 */
@Deprecated
public interface Initializable {

  /**
   * Initialise the generator once when it is created.
   */
  void init();

  /**
   * Method invoked when the generator is removed.
   */
  void destroy();
}
