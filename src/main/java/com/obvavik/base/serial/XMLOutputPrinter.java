package com.obvavik.base.serial;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Output printer for XML.
 *
 * <p>Objects and collections become elements, fields become attributes, except
 * {@link FieldOption#XML_ELEMENT} (child element), {@link FieldOption#XML_TEXT} (escaped text),
 * {@link FieldOption#XML_COPY} (markup copied as is). Fields only for CSV or JSON are skipped, and a
 * {@link CollectionOption#JSON_ONLY} collection has no wrapper element. A field that comes once the
 * element has content, or outside any element, is written as a child element.
 */
@NonNullByDefault
public class XMLOutputPrinter extends OutputPrinter {

  private final XMLWriter xml;

  /** The writer to close with this printer, if it owns one. */
  private final @Nullable Writer out;

  /** One entry per open object or collection: whether it wrote an element. */
  private final Deque<Boolean> opened = new ArrayDeque<>();

  /** One entry per element written and still open: whether it has content yet. */
  private final Deque<boolean[]> content = new ArrayDeque<>();

  /**
   * Writes to an internal buffer, returned by {@link #toString()}.
   */
  public XMLOutputPrinter() {
    this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    this.out = null;
  }

  /**
   * @param out where the XML is written; closed by {@link #close()}
   */
  public XMLOutputPrinter(Writer out) {
    this.xml = new XMLWriterImpl(out);
    this.out = out;
  }

  /**
   * @param xml an XML writer already open, written into from its current element; never closed here
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this.xml = xml;
    this.out = null;
  }

  @Override
  public final OutputType getType() {
    return OutputType.XML;
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    open(name);
  }

  @Override
  public void endObject() {
    close(this.opened.pop());
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    if (option == CollectionOption.JSON_ONLY) this.opened.push(Boolean.FALSE);
    else open(name);
  }

  @Override
  public void endCollection() {
    close(this.opened.pop());
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    field(name, Boolean.toString(value), option);
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    field(name, Long.toString(value), option);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    field(name, String.join(",", values), option);
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    if (value == null || option == FieldOption.CSV_ONLY || option == FieldOption.JSON_ONLY) return;
    try {
      boolean[] current = this.content.peek();
      if (option == FieldOption.XML_TEXT) {
        hasContent();
        this.xml.writeText(value);
      } else if (option == FieldOption.XML_COPY) {
        hasContent();
        this.xml.writeXML(value);
      } else if (option == FieldOption.XML_ELEMENT || current == null || current[0]) {
        hasContent();
        this.xml.element(name, value);
      } else {
        this.xml.attribute(name, value);
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to write XML field " + name, ex);
    }
  }

  @Override
  public void flush() {
    try {
      this.xml.flush();
    } catch (IOException ex) {
      throw new PrintException("Unable to flush XML", ex);
    }
  }

  @Override
  public void close() {
    flush();
    try {
      if (this.out != null) this.out.close();
    } catch (IOException ex) {
      throw new PrintException("Unable to close XML output", ex);
    }
  }

  /**
   * @return the XML written when this printer writes to its own buffer
   */
  @Override
  public String toString() {
    return this.xml instanceof XMLStringWriter ? this.xml.toString() : super.toString();
  }

  private void open(String name) {
    try {
      hasContent();
      this.xml.openElement(name, true);
      this.opened.push(Boolean.TRUE);
      this.content.push(new boolean[1]);
    } catch (IOException ex) {
      throw new PrintException("Unable to open XML element " + name, ex);
    }
  }

  private void close(boolean written) {
    if (!written) return;
    try {
      this.content.pop();
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new PrintException("Unable to close XML element", ex);
    }
  }

  private void hasContent() {
    boolean[] current = this.content.peek();
    if (current != null) current[0] = true;
  }

}
