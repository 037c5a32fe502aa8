package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * An interface to be used by generators
 *
 */
public interface SingleCheck {

  /**
   * @param request the generator request
   *
   * @return the permission to check for the specified request
   *
   * @throws DatabaseException should any exception occurs
   */
  PermissionCheck getPermissionCheck(GeneratorRequest request) throws DatabaseException;

}
