// Stand-in for org.obvavik.diffx.xml.Sequence from the maker's DiffX library.
package org.obvavik.diffx.xml;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.diffx.token.XMLToken;

/**
 * The tokens of an XML content in document order, with the namespaces it uses.
 */
@NonNullByDefault
public final class Sequence extends AbstractList<XMLToken> {

  private final List<XMLToken> tokens = new ArrayList<>();

  private final NamespaceSet namespaces;

  /**
   * @param namespaces The namespaces of the content.
   */
  public Sequence(NamespaceSet namespaces) {
    this.namespaces = namespaces;
  }

  /**
   * @return The namespaces of the content.
   */
  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

  @Override
  public XMLToken get(int index) {
    return this.tokens.get(index);
  }

  @Override
  public int size() {
    return this.tokens.size();
  }

  @Override
  public void add(int index, XMLToken token) {
    this.tokens.add(index, token);
  }

}
