package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to indicate the output types a generator can produce.
 * <p>By default, generators are assumed to handle requests for XML output.
 *
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Output {

  /**
   * @return list of the output types this generator is compatible with
   */
  OutputType[] types() default OutputType.XML;

}
