// Stand-in for the maker's XML writer library org.obvavik.xmlwriter: only the members this project calls.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An XML writer over a {@link Writer}; this one ignores namespace URIs (see {@link XMLWriterNSImpl}).
 */
@NonNullByDefault
public class XMLWriterImpl implements XMLWriter {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  private final Writer writer;
  private final boolean indent;
  private final boolean namespaceAware;

  /** Open elements, innermost first. */
  private final Deque<Element> elements = new ArrayDeque<>();

  /** Prefix to URI mappings to declare on the next element. */
  private final Map<String, String> pending = new LinkedHashMap<>();

  /** Whether the current start tag still waits for its '&gt;'. */
  private boolean nude = false;

  /** Whether anything was written: an indented root element then starts on a new line. */
  private boolean written = false;

  /**
   * Creates a writer without indentation.
   *
   * @param writer Where the XML goes.
   */
  public XMLWriterImpl(Writer writer) {
    this(writer, false, false);
  }

  /**
   * Creates a writer.
   *
   * @param writer Where the XML goes.
   * @param indent Whether to indent elements that have children.
   */
  public XMLWriterImpl(Writer writer, boolean indent) {
    this(writer, indent, false);
  }

  XMLWriterImpl(Writer writer, boolean indent, boolean namespaceAware) {
    this.writer = writer;
    this.indent = indent;
    this.namespaceAware = namespaceAware;
  }

  @Override
  public void xmlDecl() throws IOException {
    write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(null, name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement(null, name, hasChildren);
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean hasChildren) throws IOException {
    deNude();
    Element parent = this.elements.peek();
    if (parent != null) parent.childElements = true;
    if (this.indent && (parent == null ? this.written : parent.hasChildren)) newLine(this.elements.size());
    Element element = new Element(name, hasChildren);
    this.elements.push(element);
    element.mappings.putAll(this.pending);
    this.pending.clear();
    if (this.namespaceAware) {
      String ns = uri == null ? "" : uri;
      String prefix = prefixFor(ns, false);
      if (prefix == null) {
        prefix = "";
        element.mappings.put(prefix, ns);
      }
      if (!prefix.isEmpty()) element.name = prefix + ':' + name;
    }
    write("<" + element.name);
    for (Map.Entry<String, String> m : element.mappings.entrySet()) {
      write(" xmlns" + (m.getKey().isEmpty() ? "" : ":" + m.getKey()) + "=\"" + XML.escapeAttr(m.getValue()) + '"');
    }
    this.nude = true;
  }

  @Override
  public void closeElement() throws IOException {
    Element element = this.elements.poll();
    if (element == null) throw new IllegalStateException("No element to close");
    if (this.nude) {
      write("/>");
      this.nude = false;
    } else {
      if (this.indent && element.hasChildren && element.childElements) newLine(this.elements.size());
      write("</" + element.name + '>');
    }
  }

  @Override
  public void element(String name, @Nullable String text) throws IOException {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void attribute(String name, @Nullable String value) throws IOException {
    attribute(null, name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(null, name, Integer.toString(value));
  }

  @Override
  public void attribute(@Nullable String uri, String name, @Nullable String value) throws IOException {
    if (value == null) return;
    Element element = this.elements.peek();
    if (!this.nude || element == null) throw new IllegalStateException("Attribute '" + name + "' after the start tag");
    String qname = name;
    if (this.namespaceAware && uri != null && !uri.isEmpty()) {
      String prefix = prefixFor(uri, true);
      if (prefix == null) {
        int i = 0;
        while (scope().containsKey("ns" + i)) i++;
        prefix = "ns" + i;
        element.mappings.put(prefix, uri);
        write(" xmlns:" + prefix + "=\"" + XML.escapeAttr(uri) + '"');
      }
      qname = prefix + ':' + name;
    }
    write(' ' + qname + "=\"" + XML.escapeAttr(value) + '"');
  }

  @Override
  public void writeText(@Nullable String text) throws IOException {
    if (text == null) return;
    deNude();
    write(XML.escape(text));
  }

  @Override
  public void writeText(char[] text, int offset, int length) throws IOException {
    writeText(new String(text, offset, length));
  }

  @Override
  public void writeXML(@Nullable String xml) throws IOException {
    if (xml == null) return;
    deNude();
    write(xml);
  }

  @Override
  public void writeComment(String comment) throws IOException {
    if (comment.contains("--")) throw new IllegalArgumentException("A comment cannot contain '--'");
    deNude();
    write("<!-- " + comment + " -->");
  }

  @Override
  public void writeCDATA(@Nullable String data) throws IOException {
    if (data == null) return;
    deNude();
    write("<![CDATA[" + data.replace("]]>", "]]]]><![CDATA[>") + "]]>");
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    if (this.namespaceAware) this.pending.put(prefix, uri);
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  /** The prefix in scope for the URI ("" for the default namespace), or null if it must be declared. */
  private @Nullable String prefixFor(String uri, boolean attribute) {
    if (XML_NS.equals(uri)) return "xml";
    Map<String, String> scope = scope();
    for (Map.Entry<String, String> m : scope.entrySet()) {
      if (m.getValue().equals(uri) && !(attribute && m.getKey().isEmpty())) return m.getKey();
    }
    return uri.isEmpty() && !scope.containsKey("") ? "" : null;
  }

  /** The prefix to URI mappings in scope, inner declarations hiding outer ones. */
  private Map<String, String> scope() {
    Map<String, String> scope = new LinkedHashMap<>();
    for (Element e : this.elements) {
      e.mappings.forEach(scope::putIfAbsent);
    }
    return scope;
  }

  private void deNude() throws IOException {
    if (this.nude) {
      write(">");
      this.nude = false;
    }
  }

  private void newLine(int depth) throws IOException {
    write("\n" + "  ".repeat(depth));
  }

  private void write(String s) throws IOException {
    this.writer.write(s);
    this.written = true;
  }

  /** An open element. */
  private static final class Element {
    private String name;
    private final boolean hasChildren;
    private boolean childElements = false;
    private final Map<String, String> mappings = new LinkedHashMap<>();

    Element(String name, boolean hasChildren) {
      this.name = name;
      this.hasChildren = hasChildren;
    }
  }

}
