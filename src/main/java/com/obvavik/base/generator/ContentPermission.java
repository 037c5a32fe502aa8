package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to indicate that a generator requires
 * a generator-specific permission class to be used
 * <p>
 * The annotation requires the permission class to implement the <code>PermissionCheck</code> interface.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentPermission {

  /**
   * @return the permission class used to check permission
   */
  Class<? extends PermissionCheck> value();

}
