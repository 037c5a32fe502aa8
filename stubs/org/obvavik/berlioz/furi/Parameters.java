// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.furi;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Values of the variables of a URI template, by name.
 */
@NonNullByDefault
public interface Parameters {

  /**
   * Sets the value of a variable.
   *
   * @param name  The variable name.
   * @param value The value.
   */
  void set(String name, String value);

  /**
   * @param name The variable name.
   * @return the value of the variable, or null if it is not set.
   */
  @Nullable String getValue(String name);

}
