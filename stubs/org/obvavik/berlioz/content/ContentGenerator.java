// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.content;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Produces the XML content for a request.
 */
@NonNullByDefault
public interface ContentGenerator {

  /**
   * Writes the content for the request.
   *
   * @param req The content request, which takes the status to answer with.
   * @param xml Where the content goes.
   *
   * @throws BerliozException If the content cannot be produced.
   * @throws IOException      If writing fails.
   */
  void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException;

}
