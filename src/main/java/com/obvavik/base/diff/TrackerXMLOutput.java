/*
 * Writes a TrackedSequence as XML that records which origin each token came from.
 * write(TrackedSequence) binds the diff and track prefixes along with the sequence's namespaces,
 * then passes each token to write(TrackedToken), which copies it and adds markup by type. Start
 * elements get an attribute, text gets a wrapping element, and attributes get a companion
 * attribute. The reference strategy turns an origin into the string used in those attributes.
 * textFormat supplies the wrapper's attributes, which are cached per origin for one write call,
 * and the mode from setElement names the wrapper.
 */
package com.obvavik.base.diff;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.token.AttributeToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.XMLAttribute;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.NamespaceSet;

/**
 * A formatter that writes a tracked sequence as XML marking the origin of each change.
 *
 */
public class TrackerXMLOutput<T> {

  /**
   * Namespace for XML diff namespace.
   */
  private static final String DIFF_NS_URI = "https://www.obvavik.org/diffx";

  private static final String TRACKER_NS_URI = "https://www.obvavik.org/diffx/track";

  private static final Namespace DIFF_NS = new Namespace(DIFF_NS_URI, "diff");

  private static final Namespace TRACKER_NS = new Namespace(TRACKER_NS_URI, "track");

  /**
   * The default reference is the origin's toString. It supplies the value of the diff:insert,
   * diff:delete and track attributes.
   */
  private OriginReference<T> reference = Object::toString;

  /**
   * The default text format gives a wrapper one attribute. For example, an origin printing as v2
   * yields origin="v2".
   */
  private OriginAttributes<T> textFormat = origin -> Collections.singletonList(new XMLAttribute("origin", origin.toString()));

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
   * Keyed by origin in a HashMap, so equal origins share one attribute list. The cache is emptied
   * after each sequence is written.
   */
  private final Map<T, List<AttributeToken>> attributesCache = new HashMap<>();

  /**
   * Local name of the text wrappers. It stays "span" until setElement picks ins or del.
   */
  private String element = "span";


  /**
   * Creates a new XML diff formatter.
   *
   * @param w The target.
   */
  public TrackerXMLOutput(Writer w) {
    // Namespace repairing lets the writer declare any URI used by writeAttribute or
    // writeStartElement that has no binding in scope. Stream setup failures are rethrown
    // unchecked.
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
  public TrackerXMLOutput(OutputStream out) {
    // Same setup as the Writer constructor, but targeting a byte stream.
    XMLOutputFactory output = XMLOutputFactory.newInstance();
    output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    try {
      this.xml = output.createXMLStreamWriter(out);
    } catch (XMLStreamException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public void setElement(Operator operator) {
    this.element = toElement(operator);
  }

  /**
   * DEL and INS map to their own names, and any other operator falls back to span. Under span,
   * start elements get neither diff:insert nor diff:delete.
   */
  private static String toElement(Operator operator) {
    switch (operator) {
    case DEL:
      return "del";
    case INS:
      return "ins";
    default:
      return "span";
    }

  }

  public OriginAttributes<T> getTextFormat() {
    return this.textFormat;
  }

  public void setTextFormat(OriginAttributes<T> textFormat) {
    this.textFormat = textFormat;
  }

  public void setReference(OriginReference<T> reference) {
    this.reference = reference;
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
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    namespaces.add(DIFF_NS);
    namespaces.add(TRACKER_NS);
    // The fixed diff and track namespaces are added before the sequence's own, so start binds
    // their prefixes for the markup written later.
    namespaces.add(sequence.getNamespaces());
    try {
      start(namespaces);
      for (TrackedToken<T> token : sequence) {
        write(token);
      }
      this.attributesCache.clear();
    } catch (XMLStreamException ex) {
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
      // attach to it, and later elements do not repeat them.
      if (this.declareNamespace) {
        this.xml.writeNamespace(DIFF_NS.getPrefix(), DIFF_NS.getUri());
        this.xml.writeNamespace(TRACKER_NS.getPrefix(), TRACKER_NS.getUri());
        this.declareNamespace = false;
      }
      // For example, with element "ins" and an origin whose reference is r1, the element gets
      // diff:insert="r1". Under "span" no attribute is added.
      if (token.getOrigin() != null) {
        String ref = this.reference.getReference(token.getOrigin());
        if ("ins".equals(this.element)) {
          this.xml.writeAttribute(DIFF_NS_URI, "insert", ref);
        } else if ("del".equals(this.element)) {
          this.xml.writeAttribute(DIFF_NS_URI, "delete", ref);
        }
      }
    } else if (token.getType() == XMLTokenType.TEXT) {
      // For example, with default settings and element ins, the text abc from an origin printing
      // as v2 becomes <track:ins origin="v2">abc</track:ins>. The wrapper's attributes are written
      // without a namespace.
      if (token.getOrigin() != null) {
        this.xml.writeStartElement(TRACKER_NS_URI, this.element);
        for (AttributeToken attribute : getAttributes(token.getOrigin())) {
          this.xml.writeAttribute(attribute.getName(), attribute.getValue());
        }
        token.toXML(this.xml);
        this.xml.writeEndElement();
      } else {
        token.toXML(this.xml);
      }
    } else if (token.getType() == XMLTokenType.ATTRIBUTE) {
      token.toXML(this.xml);
      // Only unnamespaced attributes get a companion. For example, title="x" from an origin with
      // reference r1 becomes title="x" track:title="r1".
      if (token.getOrigin() != null && token.getNamespaceURI().isEmpty()) {
        String ref = this.reference.getReference(token.getOrigin());
        this.xml.writeAttribute(TRACKER_NS_URI, token.getName(), ref);
      }
    } else {
      token.toXML(this.xml);
    }
    // Flushing per token pushes output to the target as soon as it is produced.
    this.xml.flush();
  }

  private List<AttributeToken> getAttributes(T origin) {
    // The format is called once per distinct origin within a write, and later text from the same
    // origin reuses the cached list.
    return this.attributesCache.computeIfAbsent(origin, o -> this.textFormat.attributes(o));
  }


}
