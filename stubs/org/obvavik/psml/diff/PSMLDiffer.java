// Stand-in for org.obvavik.psml.diff.PSMLDiffer from the maker's PSML processing library.
package org.obvavik.psml.diff;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;

/**
 * Compares two versions of PSML and writes one combined XML: unchanged content as is, inserted text in
 * {@code diff:ins}, deleted text in {@code diff:del}, inserted or deleted elements flagged with
 * {@code diff:insert="true"} or {@code diff:delete="true"}, and changed attributes of an unchanged element
 * copied as {@code ins:name} or {@code del:name}. The edit script is a longest common subsequence of the
 * tokens, chosen so that the output stays well formed.
 */
@NonNullByDefault
public final class PSMLDiffer {

  private static final Namespace DIFF = new Namespace("https://www.obvavik.org/diffx", "diff");

  private static final Namespace INS = new Namespace("https://www.obvavik.org/diffx/insert", "ins");

  private static final Namespace DEL = new Namespace("https://www.obvavik.org/diffx/delete", "del");

  private final int maxEvents;

  /**
   * @param maxEvents The largest comparison allowed, as (tokens of one version + 1) * (tokens of the other + 1).
   */
  public PSMLDiffer(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * Compares two versions of PSML.
   *
   * @param xml1 The newer version: what only it holds is inserted.
   * @param xml2 The older version: what only it holds is deleted.
   * @param out  Receives the combined XML.
   * @throws DiffException If either version is not XML, the comparison is too large or the output fails.
   */
  public void diff(Reader xml1, Reader xml2, Writer out) throws DiffException {
    SAXLoader loader = new SAXLoader();
    PSMLWhiteSpaceStripper stripper = new PSMLWhiteSpaceStripper();
    Sequence to = stripper.process(loader.load(xml1));
    Sequence from = stripper.process(loader.load(xml2));
    long events = (long) (from.size() + 1) * (to.size() + 1);
    if (events > this.maxEvents)
      throw new DiffException("Content too large to compare (" + events + " events, maximum " + this.maxEvents + ")");
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    namespaces.add(DIFF);
    namespaces.add(INS);
    namespaces.add(DEL);
    namespaces.add(to.getNamespaces());
    namespaces.add(from.getNamespaces());
    try {
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
      Output output = new Output(factory.createXMLStreamWriter(out), namespaces);
      walk(from, to, output);
      output.finish();
    } catch (XMLStreamException ex) {
      throw new DiffException(ex);
    }
  }

  /**
   * Walks a table of longest common subsequences from start to end, preferring a match, then the edit
   * that keeps the longest common subsequence, among the moves that keep the output well formed.
   */
  private static void walk(Sequence from, Sequence to, Output output) throws XMLStreamException, DiffException {
    int n = from.size();
    int m = to.size();
    int[][] lcs = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      for (int j = m - 1; j >= 0; j--) {
        lcs[i][j] = from.get(i).equals(to.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    int i = 0;
    int j = 0;
    while (i < n || j < m) {
      @Nullable XMLToken x = i < n ? from.get(i) : null;
      @Nullable XMLToken y = j < m ? to.get(j) : null;
      boolean attributes = isAttribute(x) || isAttribute(y);
      boolean del = x != null && output.allows(Operator.DEL, x, attributes);
      boolean ins = y != null && output.allows(Operator.INS, y, attributes);
      if (x != null && y != null && x.equals(y) && output.allows(Operator.MATCH, x, attributes)) {
        output.write(Operator.MATCH, x);
        i++;
        j++;
      } else if (x != null && del && (!ins || lcs[i + 1][j] >= lcs[i][j + 1])) {
        output.write(Operator.DEL, x);
        i++;
      } else if (y != null && ins) {
        output.write(Operator.INS, y);
        j++;
      } else {
        throw new DiffException("Unable to compare: the content is not well formed");
      }
    }
  }

  private static boolean isAttribute(@Nullable XMLToken token) {
    return token != null && token.getType() == XMLTokenType.ATTRIBUTE;
  }

  /**
   * Writes the diff, tracking what each open element is.
   */
  private static final class Output {

    private final XMLStreamWriter xml;

    private final NamespaceSet namespaces;

    /** The operator of each open element, innermost first. */
    private final Deque<Operator> open = new ArrayDeque<>();

    /** The operator of the open text wrapper, if any. */
    private @Nullable Operator text;

    Output(XMLStreamWriter xml, NamespaceSet namespaces) throws XMLStreamException {
      this.xml = xml;
      this.namespaces = namespaces;
      for (Namespace namespace : namespaces) {
        if (!namespace.getUri().isEmpty()) xml.setPrefix(namespace.getPrefix(), namespace.getUri());
      }
    }

    /**
     * Attributes come right after their element and belong to it; an end closes an element of the same kind.
     */
    boolean allows(Operator operator, XMLToken token, boolean attributes) {
      @Nullable Operator current = this.open.peek();
      if (attributes) return token.getType() == XMLTokenType.ATTRIBUTE && (current == operator || current == Operator.MATCH);
      return token.getType() != XMLTokenType.END_ELEMENT || current == operator;
    }

    void write(Operator operator, XMLToken token) throws XMLStreamException {
      if (token.getType() == XMLTokenType.TEXT) {
        @Nullable Operator wrapper = operator.isEdit() ? operator : null;
        if (wrapper != this.text) {
          closeText();
          if (wrapper != null) this.xml.writeStartElement(DIFF.getUri(), wrapper == Operator.INS ? "ins" : "del");
          this.text = wrapper;
        }
        token.toXML(this.xml);
        return;
      }
      closeText();
      if (token.getType() == XMLTokenType.START_ELEMENT) {
        token.toXML(this.xml);
        if (this.open.isEmpty()) {
          for (Namespace namespace : this.namespaces) {
            if (!namespace.getUri().isEmpty()) this.xml.writeNamespace(namespace.getPrefix(), namespace.getUri());
          }
        }
        if (operator.isEdit()) this.xml.writeAttribute(DIFF.getUri(), operator == Operator.INS ? "insert" : "delete", "true");
        this.open.push(operator);
      } else if (token.getType() == XMLTokenType.END_ELEMENT) {
        token.toXML(this.xml);
        this.open.pop();
      } else if (operator == Operator.MATCH || operator == this.open.peek()) {
        token.toXML(this.xml);
      } else {
        if (operator == Operator.INS) token.toXML(this.xml);
        this.xml.writeAttribute((operator == Operator.INS ? INS : DEL).getUri(), token.getName(), token.getValue());
      }
    }

    void finish() throws XMLStreamException {
      closeText();
      this.xml.flush();
    }

    private void closeText() throws XMLStreamException {
      if (this.text != null) this.xml.writeEndElement();
      this.text = null;
    }

  }

}
