// Stand-in for org.obvavik.diffx.xml.NamespaceSet from the maker's DiffX library.
package org.obvavik.diffx.xml;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The namespaces of a content, one prefix per URI: the first one added is kept.
 */
@NonNullByDefault
public final class NamespaceSet implements Iterable<Namespace> {

  private final Map<String, Namespace> namespaces = new LinkedHashMap<>();

  /**
   * @return A new set holding only the empty namespace (no URI, no prefix).
   */
  public static NamespaceSet noNamespace() {
    NamespaceSet set = new NamespaceSet();
    set.add(new Namespace("", ""));
    return set;
  }

  /**
   * Adds a namespace unless its URI is already in the set.
   *
   * @param namespace The namespace.
   */
  public void add(Namespace namespace) {
    this.namespaces.putIfAbsent(namespace.getUri(), namespace);
  }

  /**
   * Adds the namespaces of another set whose URIs are not in this one.
   *
   * @param other The other set.
   */
  public void add(NamespaceSet other) {
    for (Namespace namespace : other) {
      add(namespace);
    }
  }

  @Override
  public Iterator<Namespace> iterator() {
    return this.namespaces.values().iterator();
  }

}
