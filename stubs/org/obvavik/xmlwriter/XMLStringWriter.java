// Stand-in for the maker's XML writer library org.obvavik.xmlwriter: only the members this project calls.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An XML writer into a string: its methods throw no checked exception and {@link #toString()} returns
 * what was written so far (an open start tag is left without its '&gt;').
 */
@NonNullByDefault
public final class XMLStringWriter implements XMLWriter {

  private final StringWriter out = new StringWriter();

  private final XMLWriterImpl xml;

  /**
   * Creates a string writer without indentation.
   *
   * @param aware Whether to handle namespaces.
   */
  public XMLStringWriter(XML.NamespaceAware aware) {
    this(aware, false);
  }

  /**
   * Creates a string writer.
   *
   * @param aware  Whether to handle namespaces.
   * @param indent Whether to indent elements that have children.
   */
  public XMLStringWriter(XML.NamespaceAware aware, boolean indent) {
    this.xml = new XMLWriterImpl(this.out, indent, aware == XML.NamespaceAware.Yes);
  }

  @Override
  public void xmlDecl() {
    run(this.xml::xmlDecl);
  }

  @Override
  public void openElement(String name) {
    run(() -> this.xml.openElement(name));
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    run(() -> this.xml.openElement(name, hasChildren));
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean hasChildren) {
    run(() -> this.xml.openElement(uri, name, hasChildren));
  }

  @Override
  public void closeElement() {
    run(this.xml::closeElement);
  }

  @Override
  public void element(String name, @Nullable String text) {
    run(() -> this.xml.element(name, text));
  }

  @Override
  public void emptyElement(String name) {
    run(() -> this.xml.emptyElement(name));
  }

  @Override
  public void attribute(String name, @Nullable String value) {
    run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, int value) {
    run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(@Nullable String uri, String name, @Nullable String value) {
    run(() -> this.xml.attribute(uri, name, value));
  }

  @Override
  public void writeText(@Nullable String text) {
    run(() -> this.xml.writeText(text));
  }

  @Override
  public void writeText(char[] text, int offset, int length) {
    run(() -> this.xml.writeText(text, offset, length));
  }

  @Override
  public void writeXML(@Nullable String markup) {
    run(() -> this.xml.writeXML(markup));
  }

  @Override
  public void writeComment(String comment) {
    run(() -> this.xml.writeComment(comment));
  }

  @Override
  public void writeCDATA(@Nullable String data) {
    run(() -> this.xml.writeCDATA(data));
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void flush() {
    run(this.xml::flush);
  }

  /** @return the XML written so far. */
  @Override
  public String toString() {
    return this.out.toString();
  }

  /** A write on the string buffer, which cannot fail. */
  private interface Write {
    void run() throws IOException;
  }

  private static void run(Write write) {
    try {
      write.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
