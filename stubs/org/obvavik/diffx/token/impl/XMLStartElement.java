// Stand-in for org.obvavik.diffx.token.impl.XMLStartElement from the maker's DiffX library.
package org.obvavik.diffx.token.impl;

import java.io.IOException;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The token starting an element; its attributes follow as separate tokens.
 */
@NonNullByDefault
public final class XMLStartElement implements XMLToken {

  private final String uri;

  private final String name;

  /**
   * @param uri  The namespace URI, "" for none.
   * @param name The local name.
   */
  public XMLStartElement(String uri, String name) {
    this.uri = uri;
    this.name = name;
  }

  @Override
  public XMLTokenType getType() {
    return XMLTokenType.START_ELEMENT;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getValue() {
    return "";
  }

  @Override
  public String getNamespaceURI() {
    return this.uri;
  }

  @Override
  public boolean equals(XMLToken token) {
    return token.getType() == XMLTokenType.START_ELEMENT && this.name.equals(token.getName())
        && this.uri.equals(token.getNamespaceURI());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof XMLToken && equals((XMLToken) o);
  }

  @Override
  public int hashCode() {
    return Objects.hash(XMLTokenType.START_ELEMENT, this.uri, this.name);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.uri.isEmpty() ? null : this.uri, this.name, true);
  }

  @Override
  public void toXML(XMLStreamWriter xml) throws XMLStreamException {
    if (this.uri.isEmpty()) {
      xml.writeStartElement(this.name);
    } else {
      xml.writeStartElement(this.uri, this.name);
    }
  }

  @Override
  public String toString() {
    return "<" + this.name + ">";
  }

}
