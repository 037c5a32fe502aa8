// Stand-in for org.obvavik.diffx.token.impl.XMLStartElement from the maker's DiffX library.
package org.obvavik.diffx.token.impl;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The token starting an element; its attributes follow as separate tokens.
 */
@NonNullByDefault
public final class XMLStartElement extends ElementToken {

  /**
   * @param uri  The namespace URI, "" for none.
   * @param name The local name.
   */
  public XMLStartElement(String uri, String name) {
    super(XMLTokenType.START_ELEMENT, uri, name);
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
