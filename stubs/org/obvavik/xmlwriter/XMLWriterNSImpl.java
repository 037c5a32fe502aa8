// Stand-in for the maker's XML writer library org.obvavik.xmlwriter: only the members this project calls.
package org.obvavik.xmlwriter;

import java.io.Writer;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A namespace-aware XML writer over a {@link Writer}: namespace URIs become prefixes, mappings are declared
 * on the element that follows {@link #setPrefixMapping(String, String)}.
 */
@NonNullByDefault
public final class XMLWriterNSImpl extends XMLWriterImpl {

  /**
   * Creates a namespace-aware writer without indentation.
   *
   * @param writer Where the XML goes (written through as it comes).
   */
  public XMLWriterNSImpl(Writer writer) {
    super(writer, false, true);
  }

}
