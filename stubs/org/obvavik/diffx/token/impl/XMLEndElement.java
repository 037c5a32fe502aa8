// Stand-in for org.obvavik.diffx.token.impl.XMLEndElement from the maker's DiffX library.
package org.obvavik.diffx.token.impl;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The token ending an element.
 */
@NonNullByDefault
public final class XMLEndElement extends ElementToken {

  /**
   * @param uri  The namespace URI, "" for none.
   * @param name The local name.
   */
  public XMLEndElement(String uri, String name) {
    super(XMLTokenType.END_ELEMENT, uri, name);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.closeElement();
  }

  @Override
  public void toXML(XMLStreamWriter xml) throws XMLStreamException {
    xml.writeEndElement();
  }

  @Override
  public String toString() {
    return "</" + this.name + ">";
  }

}
