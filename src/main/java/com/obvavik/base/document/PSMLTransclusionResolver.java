package com.obvavik.base.document;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A class to resolve transclusions.
 *
 */
public class PSMLTransclusionResolver {

  /**
   * Indicates whether the content contains transclusion or math xrefs.
   *
   * @param content The content to check
   *
   * @return <code>true</code> if the content may need transclusions resolved
   */
  public final boolean hasTransclusions(String content) {
    return content.contains(" type=\"transclude\"") || content.contains(" type=\"math\"");
  }

  /**
   * Retrieves external fragments and adds them to the current XML.
   *
   * @param content The original content to swap
   * @param out The writer where to save the result
   * @param db The database
   * @param userDetails The user making the request.
   * @param version The version to use; or <code>null</code>
   * @param pub The publication the file is in; or <code>null</code>
   *
   * @throws IOException If the document could not be transcluded for technical reasons.
   */
  public final void resolveTransclusions(Reader content, Writer out, Database db, UserDetails userDetails,
      @Nullable String version, @Nullable Publication pub) throws IOException {
    try {
      XMLReader reader = XMLHelpers.safeXMLReader();
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      reader.setContentHandler(new TransclusionHandler(db, userDetails, out, version, pub));
      reader.parse(new InputSource(content));
    } catch (SAXException ex) {
      throw new IOException("Failed to read XML input", ex);
    } finally {
      content.close();
    }
  }

}
