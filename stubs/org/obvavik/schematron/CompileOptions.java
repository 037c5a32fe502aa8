// Stand-in for org.obvavik.schematron.CompileOptions from the maker's Schematron library.
package org.obvavik.schematron;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * How Schematron schemas are compiled; immutable.
 */
@NonNullByDefault
public final class CompileOptions {

  private final String defaultQueryBinding;

  private CompileOptions(String defaultQueryBinding) {
    this.defaultQueryBinding = defaultQueryBinding;
  }

  /**
   * @return the default options: query binding "xslt".
   */
  public static CompileOptions defaults() {
    return new CompileOptions("xslt");
  }

  /**
   * @param binding The query binding of schemas that do not declare one, e.g. "xslt2".
   * @return options with that default query binding.
   */
  public CompileOptions defaultQueryBinding(String binding) {
    return new CompileOptions(binding);
  }

  String getDefaultQueryBinding() {
    return this.defaultQueryBinding;
  }
}
