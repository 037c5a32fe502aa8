/*
 * Writes a TrackedSequence as XML, marking each token that has an origin as inserted or deleted
 * according to the operator given to setMode. write(TrackedSequence) collects the diff, delete and
 * insert namespaces together with the sequence's own namespaces and binds their prefixes in start.
 * It then streams each token through write(TrackedToken), which copies the token and adds markup
 * that depends on the token type. The three namespace declarations are written only on the first
 * start element, which declareNamespace tracks, and the writer is flushed after every token.
 */
package com.obvavik.base.diff;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.NamespaceSet;

/**
 * A formatter that writes a tracked sequence as XML with diff markup.
 *
 */
public class DiffXMLOutput<T> {

  /**
   * Namespace for XML diff namespace.
   */
  private static final Namespace DIFF_NS = new Namespace("https://www.obvavik.org/diffx", "diff");

  /**
   * Namespace for marked copies of attributes from tokens that have an origin, used when the
   * operator is not INS.
   */
  private static final Namespace DEL_NS = new Namespace("https://www.obvavik.org/diffx/delete", "del");

  /**
   * Namespace for marked copies of attributes from tokens that have an origin, used when the
   * operator is INS.
   */
  private static final Namespace INS_NS = new Namespace("https://www.obvavik.org/diffx/insert", "ins");

  /**
   * Whether to include the XML declaration. Default is false.
   */
  private boolean includeXMLDeclaration = false;

  /**
   * Writer
   */
  private final XMLStreamWriter xml;

  /**
   * Whether the namespaces still need to be declared
   */
  private boolean declareNamespace = true;

  /**
   * Set by setMode. INS selects insert markup, and any other value, including one never set,
   * selects delete markup.
   */
  private Operator operator;

  /**
   * Creates a new XML diff formatter.
   *
   * @param w The target.
   */
  public DiffXMLOutput(Writer w) {
    // Namespace repairing lets the writer declare any URI passed to writeAttribute or
    // writeStartElement that has no binding in scope. The checked XMLStreamException is rethrown
    // unchecked, so the constructor declares no exception.
    XMLOutputFactory output = XMLOutputFactory.newInstance();
    output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    try {
      this.xml = output.createXMLStreamWriter(w);
    } catch (XMLStreamException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Creates a new XML diff formatter.
   *
   * @param out The target.
   */
  public DiffXMLOutput(OutputStream out) {
    // Same setup as the Writer constructor, but targeting a byte stream.
    XMLOutputFactory output = XMLOutputFactory.newInstance();
    output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    try {
      this.xml = output.createXMLStreamWriter(out);
    } catch (XMLStreamException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public void setMode(Operator operator) {
    // Only edit operators are accepted, so the stored operator can drive the insert or delete
    // choice in write.
    if (!operator.isEdit())
      throw new IllegalArgumentException("operator must edit");
    this.operator = operator;
  }

  private static String toElement(Operator operator) {
    return operator == Operator.INS ? "ins" : "del";
  }

  /**
   * Whether to include the XML declaration in the XML output. The default is false, i.e. do not include the
   * XML declaration.
   *
   * @param show Whether to include the XML declaration.
   */
  public final void setWriteXMLDeclaration(boolean show) {
    this.includeXMLDeclaration = show;
  }

  public void write(TrackedSequence<T> sequence) throws DiffException {
    // The fixed namespaces are added before the sequence's own, so start binds the diff, del and
    // ins prefixes along with those the tokens use.
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    namespaces.add(DIFF_NS);
    namespaces.add(DEL_NS);
    namespaces.add(INS_NS);
    namespaces.add(sequence.getNamespaces());
    try {
      start(namespaces);
      for (TrackedToken<T> token : sequence ) {
        write(token);
      }
    } catch (XMLStreamException ex) {
      // Stream failures surface as DiffException, and tokens already written have already been
      // flushed to the target.
      throw new DiffException(ex);
    }
  }

  private void start(NamespaceSet namespaces) throws XMLStreamException {
    if (this.includeXMLDeclaration) {
      this.xml.writeStartDocument("utf-8", "1.0");
    }

    for (Namespace namespace : namespaces) {
      String uri = namespace.getUri();
      // Entries with an empty URI are skipped, so a prefix is bound only for namespaced entries.
      if (!uri.isEmpty())
        this.xml.setPrefix(namespace.getPrefix(), uri);
    }
  }

  private void write(TrackedToken<T> token) throws XMLStreamException {
    if (token.getType() == XMLTokenType.START_ELEMENT) {
      token.toXML(this.xml);
      // The declarations are written after token.toXML has opened the first start element, so they
      // attach to that element, and later elements do not repeat them.
      if (this.declareNamespace) {
        this.xml.writeNamespace(DIFF_NS.getPrefix(), DIFF_NS.getUri());
        this.xml.writeNamespace(DEL_NS.getPrefix(), DEL_NS.getUri());
        this.xml.writeNamespace(INS_NS.getPrefix(), INS_NS.getUri());
        this.declareNamespace = false;
      }
      // Marks the element itself. For example, an element with an origin under INS gets
      // diff:insert="true".
      if (token.getOrigin() != null) {
        String name = this.operator == Operator.INS ? "insert" : "delete";
        this.xml.writeAttribute(DIFF_NS.getUri(), name, "true");
      }
    } else if (token.getType() == XMLTokenType.TEXT) {
      // Text with an origin is wrapped. For example, under INS the text abc becomes
      // <diff:ins>abc</diff:ins>.
      if (token.getOrigin() != null) {
        this.xml.writeStartElement(DIFF_NS.getUri(), toElement(this.operator));
        token.toXML(this.xml);
        this.xml.writeEndElement();
      } else {
        token.toXML(this.xml);
      }
    } else if (token.getType() == XMLTokenType.ATTRIBUTE) {
      token.toXML(this.xml);
      // Only unnamespaced attributes get a marked copy. Under INS, class="a" with an origin is
      // followed by ins:class="a", and the plain attribute is kept.
      if (token.getOrigin() != null && token.getNamespaceURI().isEmpty()) {
        Namespace namespace = this.operator == Operator.INS ? INS_NS : DEL_NS;
        this.xml.writeAttribute(namespace.getUri(), token.getName(), token.getValue());
      }
    } else {
      token.toXML(this.xml);
    }
    // Flushing per token pushes output to the target as soon as it is produced.
    this.xml.flush();
  }

}
