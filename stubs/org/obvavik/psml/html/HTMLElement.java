// Stand-in for org.obvavik.psml.html.HTMLElement from the maker's PSML processing library.
package org.obvavik.psml.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An HTML element with its attributes, child elements and text, written as XHTML.
 */
@NonNullByDefault
public final class HTMLElement implements XMLWritable {

  private final String name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<XMLWritable> children = new ArrayList<>();

  /**
   * @param name The element name, in lower case.
   */
  public HTMLElement(String name) {
    this.name = name;
  }

  /**
   * @param name  The attribute name.
   * @param value The attribute value.
   */
  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }

  /**
   * @param child The element to add at the end of the content.
   */
  public void addChild(HTMLElement child) {
    this.children.add(child);
  }

  /**
   * @param text The text to add at the end of the content.
   */
  public void addText(String text) {
    this.children.add(xml -> xml.writeText(text));
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.name, !this.children.isEmpty());
    for (Map.Entry<String, String> attribute : this.attributes.entrySet()) {
      xml.attribute(attribute.getKey(), attribute.getValue());
    }
    for (XMLWritable child : this.children) {
      child.toXML(xml);
    }
    xml.closeElement();
  }

}
