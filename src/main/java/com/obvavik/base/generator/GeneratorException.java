package com.obvavik.base.generator;

import com.obvavik.base.FoundationException;

/**
 * Exception thrown on purpose by a generator when it cannot produce its output.
 *
 * @see FrameworkErrorID#GENERATOR_EXCEPTION
 */
public class GeneratorException extends FoundationException {

  /** Standard implementation. */
  private static final long serialVersionUID = 4317906274813556021L;

}
