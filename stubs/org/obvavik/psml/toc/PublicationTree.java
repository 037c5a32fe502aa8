// Stand-in for org.obvavik.psml.toc.PublicationTree from the maker's PSML library.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The document trees of a publication, joined from its root document through their embed references,
 * with the documents that transclusions bring in and the parents that transclude them.
 */
@NonNullByDefault
public final class PublicationTree implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long id;

  private final Map<Long, DocumentTree> trees;

  private final Map<Long, List<Long>> transclusions;

  /**
   * Creates an empty publication tree, without root document.
   */
  public PublicationTree() {
    this(-1, new LinkedHashMap<>(), new HashMap<>());
  }

  /**
   * Creates a publication tree holding only its root document.
   *
   * @param root The tree of the root document.
   */
  public PublicationTree(DocumentTree root) {
    this(root.id(), new LinkedHashMap<>(Collections.singletonMap(root.id(), root)), new HashMap<>());
  }

  private PublicationTree(long id, Map<Long, DocumentTree> trees, Map<Long, List<Long>> transclusions) {
    this.id = id;
    this.trees = trees;
    this.transclusions = transclusions;
  }

  /**
   * @return the URI ID of the root document, -1 if none.
   */
  public long id() {
    return this.id;
  }

  /**
   * @param uriid A URI ID.
   * @return the tree of that document, or null if it is not in the publication.
   */
  public @Nullable DocumentTree tree(long uriid) {
    return this.trees.get(uriid);
  }

  /**
   * @param uriid A URI ID.
   * @return whether the publication holds the tree of that document.
   */
  public boolean containsTree(long uriid) {
    return this.trees.containsKey(uriid);
  }

  /**
   * @return the URI IDs of the documents whose trees the publication holds.
   */
  public Collection<Long> ids() {
    return Collections.unmodifiableSet(this.trees.keySet());
  }

  /**
   * @return a copy, free to change, of the parents of each included document: the transcluding documents'
   *         IDs, or -1 where the whole document is embedded.
   */
  public Map<Long, List<Long>> transclusions() {
    Map<Long, List<Long>> copy = new HashMap<>();
    this.transclusions.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
    return copy;
  }

  /**
   * Returns a new publication tree with trees removed, added or replaced.
   *
   * @param removeIds     The URI IDs of the trees to remove.
   * @param newTrees      The trees to add or replace, by URI ID.
   * @param transclusions The parents of each included document (see {@link #transclusions()}).
   * @param rootId        The URI ID of the root document.
   * @return the modified tree.
   */
  public PublicationTree modify(List<Long> removeIds, Map<Long, DocumentTree> newTrees,
      Map<Long, List<Long>> transclusions, long rootId) {
    Map<Long, DocumentTree> t = new LinkedHashMap<>(this.trees);
    t.keySet().removeAll(removeIds);
    t.putAll(newTrees);
    Map<Long, List<Long>> tr = new HashMap<>();
    transclusions.forEach((k, v) -> {
      List<Long> parents = new ArrayList<>(v);
      parents.removeAll(removeIds);
      if (!parents.isEmpty() && (!removeIds.contains(k) || !parents.equals(List.of(-1L)))) tr.put(k, parents);
    });
    return new PublicationTree(rootId, t, tr);
  }

  /**
   * @param uriid    The URI ID of a document.
   * @param fragment The ID of one of its fragments.
   * @return the fragment's heading as XML, or null if unknown.
   */
  public @Nullable String getFragmentHeading(long uriid, @Nullable String fragment) {
    DocumentTree tree = this.trees.get(uriid);
    return tree == null || fragment == null ? null : tree.heading(fragment);
  }
}
