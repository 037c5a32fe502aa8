// Stand-in for org.obvavik.diffx.token.impl.XMLAttribute from the maker's DiffX library.
package org.obvavik.diffx.token.impl;

import java.io.IOException;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.AttributeToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An attribute token.
 */
@NonNullByDefault
public final class XMLAttribute implements AttributeToken {

  private final String uri;

  private final String name;

  private final String value;

  /**
   * An attribute in no namespace.
   *
   * @param name  The attribute name.
   * @param value The attribute value.
   */
  public XMLAttribute(String name, String value) {
    this("", name, value);
  }

  /**
   * @param uri   The namespace URI, "" for none.
   * @param name  The local name.
   * @param value The attribute value.
   */
  public XMLAttribute(String uri, String name, String value) {
    this.uri = uri;
    this.name = name;
    this.value = value;
  }

  @Override
  public XMLTokenType getType() {
    return XMLTokenType.ATTRIBUTE;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  @Override
  public String getNamespaceURI() {
    return this.uri;
  }

  @Override
  public boolean equals(XMLToken token) {
    return token.getType() == XMLTokenType.ATTRIBUTE && this.name.equals(token.getName())
        && this.uri.equals(token.getNamespaceURI()) && this.value.equals(token.getValue());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof XMLToken && equals((XMLToken) o);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.uri, this.name, this.value);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.attribute(this.uri.isEmpty() ? null : this.uri, this.name, this.value);
  }

  @Override
  public void toXML(XMLStreamWriter xml) throws XMLStreamException {
    if (this.uri.isEmpty()) {
      xml.writeAttribute(this.name, this.value);
    } else {
      xml.writeAttribute(this.uri, this.name, this.value);
    }
  }

  @Override
  public String toString() {
    return "@" + this.name + "=" + this.value;
  }

}
