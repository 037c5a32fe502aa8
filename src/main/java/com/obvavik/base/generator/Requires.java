package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to indicate that a generator requires
 * certain parameters to be set before it can be used.
 *
 * <p>Note that this can be used along with {@link ContentPermission} to
 * check permission on a generator-specific basis when certain
 * parameters are present.
 *
 * <p>If the requirements are not satisfied, the generator will <b>not</b> be run,
 * and a BAD_REQUEST status will be produced instead.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Requires {

  /**
   * @return The list of parameters that are required (usually empty).
   *         If set, this generator will not be accessible
   *         if the specified parameters are not set.
   */
  String[] parameters() default {};

  /**
   * @return <code>true</code> if a database connection is required;
   *         <code>false</code> otherwise (default).
   */
  boolean database() default false;

  /**
   * @return <code>true</code> if a group is required;
   *         <code>false</code> otherwise (default).
   */
  boolean group() default false;

  /**
   * @return <code>true</code> if a member is required;
   *         <code>false</code> otherwise (default).
   */
  boolean member() default false;

  /**
   * @return <code>true</code> if a URI is required;
   *         <code>false</code> otherwise (default).
   */
  boolean uri() default false;
}
