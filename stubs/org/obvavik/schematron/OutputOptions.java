// Stand-in for org.obvavik.schematron.OutputOptions from the maker's Schematron library.
package org.obvavik.schematron;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * How validation reports (SVRL) are written; immutable.
 */
@NonNullByDefault
public final class OutputOptions {

  private final boolean usePrefixInLocation;

  private final boolean omitXmlDeclaration;

  private OutputOptions(boolean usePrefixInLocation, boolean omitXmlDeclaration) {
    this.usePrefixInLocation = usePrefixInLocation;
    this.omitXmlDeclaration = omitXmlDeclaration;
  }

  /**
   * @return the default options: locations as {@code Q{uri}name[n]} steps, with an XML declaration.
   */
  public static OutputOptions defaults() {
    return new OutputOptions(false, false);
  }

  /**
   * @param use Whether location steps use the prefixes the schema declares with {@code sch:ns}.
   * @return options with that setting.
   */
  public OutputOptions usePrefixInLocation(boolean use) {
    return new OutputOptions(use, this.omitXmlDeclaration);
  }

  /**
   * @param omit Whether the report has no XML declaration.
   * @return options with that setting.
   */
  public OutputOptions omitXmlDeclaration(boolean omit) {
    return new OutputOptions(this.usePrefixInLocation, omit);
  }

  boolean usePrefixInLocation() {
    return this.usePrefixInLocation;
  }

  boolean omitXmlDeclaration() {
    return this.omitXmlDeclaration;
  }
}
