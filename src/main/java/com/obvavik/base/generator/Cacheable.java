package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Interface for generators that can check whether the results of a generator have been modified since a certain
 * date or ETag.
 *
 */
public interface Cacheable {

  /**
   * Returns an tag identifying the version of the resource.
   *
   * @param request The generator request
   *
   * @return an eTag or <code>null</code> if it can't be determined
   *
   * @throws GeneratorException Should a generation error occur
   * @throws DatabaseException Should a database error occur while getting the date
   * @throws IOException Should an I/O error occur while determining the date
   */
  String getETag(GeneratorRequest request) throws GeneratorException, DatabaseException, IOException;

}
