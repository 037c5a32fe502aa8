package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A tool capable of returning a list of properties from a file.
 *
 * <p>Implementations of this interface are responsible to implement a method
 * to convert a file into a map of key-value pairs.
 *
 */
public interface FileInspector {

  /**
   * Inspects a specific file returning a map of values from that file.
   *
   * @param file the file we are inspecting
   *
   * @return a Map, possibly empty, but never <code>null</code>
   *
   * @throws IOException if the file could not be inspected
   */
  public Map<String, String> inspect(File file) throws IOException;

}
