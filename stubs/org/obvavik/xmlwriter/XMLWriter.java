// Stand-in for the maker's XML writer library org.obvavik.xmlwriter: only the members this project calls.
package org.obvavik.xmlwriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes well-formed XML: a start tag stays open for attributes until content, a child or its close follows.
 */
@NonNullByDefault
public interface XMLWriter {

  /**
   * Writes the XML declaration.
   *
   * @throws IOException If the output fails.
   */
  void xmlDecl() throws IOException;

  /**
   * Opens an element expected to hold text only.
   *
   * @param name The element name.
   * @throws IOException If the output fails.
   */
  void openElement(String name) throws IOException;

  /**
   * Opens an element.
   *
   * @param name        The element name.
   * @param hasChildren Whether it holds child elements (indented when indenting).
   * @throws IOException If the output fails.
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Opens an element in a namespace (prefixed when the writer is namespace aware).
   *
   * @param uri         The namespace URI, null for none.
   * @param name        The local name.
   * @param hasChildren Whether it holds child elements.
   * @throws IOException If the output fails.
   */
  void openElement(@Nullable String uri, String name, boolean hasChildren) throws IOException;

  /**
   * Closes the current element, as an empty element if nothing was written inside.
   *
   * @throws IOException If the output fails.
   * @throws IllegalStateException If no element is open.
   */
  void closeElement() throws IOException;

  /**
   * Writes an element holding the given text.
   *
   * @param name The element name.
   * @param text The text, escaped (null for an empty element).
   * @throws IOException If the output fails.
   */
  void element(String name, @Nullable String text) throws IOException;

  /**
   * Writes an empty element.
   *
   * @param name The element name.
   * @throws IOException If the output fails.
   */
  void emptyElement(String name) throws IOException;

  /**
   * Adds an attribute to the element just opened; a null value writes nothing.
   *
   * @param name  The attribute name.
   * @param value The value, escaped.
   * @throws IOException If the output fails.
   * @throws IllegalStateException If the start tag is already closed.
   */
  void attribute(String name, @Nullable String value) throws IOException;

  /**
   * Adds a numeric attribute to the element just opened.
   *
   * @param name  The attribute name.
   * @param value The value.
   * @throws IOException If the output fails.
   */
  void attribute(String name, int value) throws IOException;

  /**
   * Adds an attribute in a namespace to the element just opened; a null value writes nothing.
   *
   * @param uri   The namespace URI, null for none.
   * @param name  The local name.
   * @param value The value, escaped.
   * @throws IOException If the output fails.
   */
  void attribute(@Nullable String uri, String name, @Nullable String value) throws IOException;

  /**
   * Writes escaped text; null writes nothing.
   *
   * @param text The text.
   * @throws IOException If the output fails.
   */
  void writeText(@Nullable String text) throws IOException;

  /**
   * Writes escaped text from a character array.
   *
   * @param text   The characters.
   * @param offset The first character.
   * @param length The number of characters.
   * @throws IOException If the output fails.
   */
  void writeText(char[] text, int offset, int length) throws IOException;

  /**
   * Writes markup as is, without any check; null writes nothing.
   *
   * @param xml The markup.
   * @throws IOException If the output fails.
   */
  void writeXML(@Nullable String xml) throws IOException;

  /**
   * Writes a comment.
   *
   * @param comment The comment text, which must not contain "--".
   * @throws IOException If the output fails.
   */
  void writeComment(String comment) throws IOException;

  /**
   * Writes a CDATA section; null writes nothing.
   *
   * @param data The character data.
   * @throws IOException If the output fails.
   */
  void writeCDATA(@Nullable String data) throws IOException;

  /**
   * Maps a prefix to a namespace URI, declared on the next element opened (namespace-aware writers only).
   *
   * @param uri    The namespace URI.
   * @param prefix The prefix, empty for the default namespace.
   */
  void setPrefixMapping(String uri, String prefix);

  /**
   * Flushes the underlying output; an open start tag stays open.
   *
   * @throws IOException If the output fails.
   */
  void flush() throws IOException;

}
