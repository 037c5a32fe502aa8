// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.furi;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Parameters for expanding URI templates, held in a map.
 */
@NonNullByDefault
public final class URIParameters implements Parameters {

  private final Map<String, String> values = new HashMap<>();

  @Override
  public void set(String name, String value) {
    this.values.put(name, value);
  }

  @Override
  public @Nullable String getValue(String name) {
    return this.values.get(name);
  }

}
