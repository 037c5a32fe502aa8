package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * An interface to be used by generators
 *
 */
public interface MultipleCheck {

  /**
   * @param request the generator request
   *
   * @return a list of permissions to check for the specified request
   *
   * @throws DatabaseException should any exception occurs
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest request) throws DatabaseException;

}
