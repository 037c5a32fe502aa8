// Stand-in for org.obvavik.psml.process.util.XMLUtils from the maker's PSML processing library.
package org.obvavik.psml.process.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers for PSML processing.
 */
@NonNullByDefault
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Escapes the characters that cannot appear as such in XML text or attribute values.
   *
   * @param text The text, may be null.
   * @return The escaped text, null if the text was null.
   */
  public static @Nullable String escape(@Nullable String text) {
    if (text == null) return null;
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Parses XML with a namespace-aware parser that reads no external entity or DTD.
   *
   * @param xml     The XML.
   * @param handler Receives the SAX events.
   * @throws ProcessException If the XML cannot be read or parsed, or the handler fails.
   */
  public static void parse(InputStream xml, DefaultHandler handler) throws ProcessException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(xml, handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new ProcessException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

}
