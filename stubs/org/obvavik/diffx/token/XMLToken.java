// Stand-in for org.obvavik.diffx.token.XMLToken from the maker's DiffX library.
package org.obvavik.diffx.token;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A unit of XML compared by the diff: an element start or end, an attribute or a piece of text.
 */
@NonNullByDefault
public interface XMLToken {

  /**
   * @return The kind of token.
   */
  XMLTokenType getType();

  /**
   * @return The local name of the element or attribute, "#text" for text.
   */
  String getName();

  /**
   * @return The text, the attribute value, or "" for an element.
   */
  String getValue();

  /**
   * @return The namespace URI of the element or attribute, "" for none (and for text).
   */
  String getNamespaceURI();

  /**
   * @param token The token to compare with.
   * @return true if both tokens are of the same type with the same name, namespace and value.
   */
  boolean equals(XMLToken token);

  /**
   * Writes the token (a start tag stays open until the matching end token).
   *
   * @param xml The XML writer.
   * @throws IOException If the writer fails.
   */
  void toXML(XMLWriter xml) throws IOException;

  /**
   * Writes the token (a start tag stays open until the matching end token).
   *
   * @param xml The StAX writer.
   * @throws XMLStreamException If the writer fails.
   */
  void toXML(XMLStreamWriter xml) throws XMLStreamException;

}
