// Stand-in for the maker's XML writer library org.obvavik.xmlwriter: only the members this project calls.
package org.obvavik.xmlwriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * An object that can write itself as XML.
 */
@NonNullByDefault
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml The XML writer to use.
   *
   * @throws IOException If thrown by the writer.
   */
  void toXML(XMLWriter xml) throws IOException;

}
