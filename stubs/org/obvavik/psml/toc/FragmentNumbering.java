// Stand-in for org.obvavik.psml.toc.FragmentNumbering from the maker's PSML library.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The numbers of the headings and numbered paragraphs of a publication, worked out by walking its tree
 * from the root document in reading order with the numbering schemes of its configuration.
 *
 * <p>A document may appear more than once: each appearance is a position (1, 2, ...).
 */
@NonNullByDefault
public final class FragmentNumbering implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A number given to a heading, a paragraph or a document.
   */
  public static final class Prefix implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The formatted number, e.g. "1.2.". */
    public final String value;

    /** The level in the publication. */
    public final int level;

    /** The formatted number of the level above, empty at level 1. */
    public final String parentNumber;

    Prefix(String value, int level, String parentNumber) {
      this.value = value;
      this.level = level;
      this.parentNumber = parentNumber;
    }
  }

  private final Map<String, Prefix> documents = new HashMap<>();

  private final Map<String, Prefix> prefixes = new HashMap<>();

  private final Map<String, Prefix> transcluded = new HashMap<>();

  private transient int[] counters = new int[8];

  /**
   * Creates an empty numbering, to be replaced by a computed one.
   */
  public FragmentNumbering() {
  }

  /**
   * Numbers a publication.
   *
   * @param tree   The publication tree.
   * @param config The publication configuration.
   * @throws XRefLoopException If embedded documents refer to each other in a loop.
   */
  public FragmentNumbering(PublicationTree tree, PublicationConfig config) throws XRefLoopException {
    this(tree, config, new ArrayList<>(), new HashMap<>());
  }

  /**
   * Numbers a publication and reports the trees it no longer reaches and the parents of included documents.
   *
   * @param tree          The publication tree.
   * @param config        The publication configuration.
   * @param unusedIds     Receives the URI IDs of the trees not reached from the root document.
   * @param transclusions Receives, by included document, the IDs of the documents transcluding it, or -1
   *                      where it is embedded whole (the root document included).
   * @throws XRefLoopException If embedded documents refer to each other in a loop.
   */
  public FragmentNumbering(PublicationTree tree, PublicationConfig config, List<Long> unusedIds,
      Map<Long, List<Long>> transclusions) throws XRefLoopException {
    Set<Long> reached = new HashSet<>();
    DocumentTree root = tree.tree(tree.id());
    if (root != null) {
      addParent(transclusions, root.id(), -1);
      number(tree, config, root, 1, "default", new ArrayDeque<>(), new HashMap<>(), reached, transclusions);
    }
    for (Long id : tree.ids()) {
      if (!reached.contains(id)) unusedIds.add(id);
    }
  }

  /**
   * @param uriid    The URI ID of a document.
   * @param position Its position in the publication.
   * @return the number and level of the document there, or null if it is not there.
   */
  public @Nullable Prefix getPrefix(long uriid, int position) {
    return this.documents.get(uriid + "-" + position);
  }

  /**
   * @param uriid    The URI ID of a document.
   * @param position Its position in the publication.
   * @param fragment The ID of a fragment of the document.
   * @param index    The index of a heading or paragraph among those of the fragment (from 1).
   * @return its number, or null if it is not numbered.
   */
  public @Nullable Prefix getPrefix(long uriid, int position, @Nullable String fragment, int index) {
    return this.prefixes.get(uriid + "-" + position + "-" + fragment + "-" + index);
  }

  /**
   * Like {@link #getPrefix(long, int, String, int)} but the index also counts the headings and paragraphs
   * that transclusions copy into the fragment.
   *
   * @param uriid    The URI ID of a document.
   * @param position Its position in the publication.
   * @param fragment The ID of a fragment of the document.
   * @param index    The index of a heading or paragraph, transcluded ones included (from 1).
   * @return its number, or null if it is not numbered.
   */
  public @Nullable Prefix getTranscludedPrefix(long uriid, int position, @Nullable String fragment, int index) {
    return this.transcluded.get(uriid + "-" + position + "-" + fragment + "-" + index);
  }

  private void number(PublicationTree pub, PublicationConfig config, DocumentTree tree, int level, String fragment,
      Deque<Long> path, Map<Long, Integer> positions, Set<Long> reached, Map<Long, List<Long>> transclusions)
      throws XRefLoopException {
    long id = tree.id();
    if (path.contains(id)) throw new XRefLoopException("XRef loop in publication: " + path + " -> " + id);
    path.push(id);
    reached.add(id);
    int position = positions.merge(id, 1, Integer::sum);
    Map<Long, Integer> tpositions = new HashMap<>();
    int headingLevel = level - 1;
    String docKey = id + "-" + position;
    this.documents.put(docKey, new Prefix("", level, config.format(false, level - 1, this.counters)));
    boolean firstItem = "default".equals(fragment);
    for (DocumentTree.Item item : tree.items()) {
      if (!"default".equals(fragment) && !fragment.equals(item.fragment)) continue;
      Reference ref = item.ref;
      if (ref != null) {
        if (ref.type() == Reference.Type.TRANSCLUDE) {
          addParent(transclusions, ref.uri(), id);
          int tpos = positions.merge(ref.uri(), 1, Integer::sum);
          tpositions.put(ref.uri(), tpos);
          this.documents.put(ref.uri() + "-" + tpos, new Prefix("", level + item.shift + ref.level(), ""));
        } else {
          if ("default".equals(ref.targetfragment())) addParent(transclusions, ref.uri(), -1);
          DocumentTree child = pub.tree(ref.uri());
          if (child != null) number(pub, config, child, level + item.shift + ref.level(), ref.targetfragment(), path,
              positions, reached, transclusions);
        }
        continue;
      }
      boolean para = item.kind == DocumentTree.Kind.PARA;
      int l;
      if (!para) {
        l = level + item.level - 1 + item.shift;
        headingLevel = l;
      } else if (config.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
        l = level + Math.max(item.level, 1) - 1 + item.shift;
      } else {
        l = headingLevel + Math.max(item.level, 1);
      }
      Prefix p = item.numbered ? next(config, para, Math.max(l, 1)) : null;
      if (firstItem && p != null && !para && tree.collapsed())
        this.documents.put(docKey, new Prefix(p.value, level, p.parentNumber));
      firstItem = false;
      if (p == null) continue;
      String key = docKey + "-" + item.fragment + "-";
      if (item.index > 0) this.prefixes.put(key + item.index, p);
      this.transcluded.put(key + item.tindex, p);
      Integer tpos = tpositions.get(item.turi);
      if (tpos != null && item.tfrag != null)
        this.prefixes.put(item.turi + "-" + tpos + "-" + item.tfrag + "-" + item.tidx, p);
    }
    path.pop();
  }

  private Prefix next(PublicationConfig config, boolean para, int level) {
    if (this.counters.length <= level) this.counters = Arrays.copyOf(this.counters, level + 8);
    this.counters[level]++;
    Arrays.fill(this.counters, level + 1, this.counters.length, 0);
    return new Prefix(config.format(para, level, this.counters), level, config.format(para, level - 1, this.counters));
  }

  private static void addParent(Map<Long, List<Long>> transclusions, long uriid, long parent) {
    List<Long> parents = transclusions.computeIfAbsent(uriid, k -> new ArrayList<>());
    if (!parents.contains(parent)) parents.add(parent);
  }
}
