// Stand-in for org.obvavik.psml.toc.DocumentTree from the maker's PSML library.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The outline of one PSML document: its headings, paragraphs and block references in document order,
 * with the heading of each fragment.
 */
@NonNullByDefault
public final class DocumentTree implements Serializable {

  private static final long serialVersionUID = 1L;

  /** What an outline entry is. */
  enum Kind { HEADING, PARA, REFERENCE }

  /**
   * One entry of the outline.
   */
  static final class Item implements Serializable {
    private static final long serialVersionUID = 1L;
    final Kind kind;
    /** Heading level, paragraph indent or reference level. */
    final int level;
    final boolean numbered;
    /** The top-level fragment of the document holding the entry. */
    final String fragment;
    /** Index among the document's own headings and paragraphs of the fragment, 0 inside a transclusion. */
    final int index;
    /** Index among all headings and paragraphs of the fragment, transcluded ones included. */
    final int tindex;
    /** Levels added by enclosing transclusions. */
    final int shift;
    final @Nullable Reference ref;
    /** The transcluded document, fragment and index the entry comes from, or -1. */
    final long turi;
    final @Nullable String tfrag;
    final int tidx;

    Item(Kind kind, int level, boolean numbered, String fragment, int index, int tindex, int shift,
        @Nullable Reference ref, long turi, @Nullable String tfrag, int tidx) {
      this.kind = kind;
      this.level = level;
      this.numbered = numbered;
      this.fragment = fragment;
      this.index = index;
      this.tindex = tindex;
      this.shift = shift;
      this.ref = ref;
      this.turi = turi;
      this.tfrag = tfrag;
      this.tidx = tidx;
    }
  }

  private final long id;

  private final @Nullable String title;

  private final @Nullable String firstHeading;

  private final List<Item> items;

  private final List<Reference> references = new ArrayList<>();

  private final Map<String, String> headings;

  private final Map<String, Integer> levels;

  private final boolean collapsed;

  DocumentTree(long id, @Nullable String title, @Nullable String firstHeading, List<Item> items,
      Map<String, String> headings, Map<String, Integer> levels, boolean collapsed) {
    this.id = id;
    this.title = title;
    this.firstHeading = firstHeading;
    this.items = items;
    this.headings = headings;
    this.levels = levels;
    this.collapsed = collapsed;
    for (Item item : items) {
      if (item.ref != null) this.references.add(item.ref);
    }
  }

  /**
   * @return the URI ID of the document.
   */
  public long id() {
    return this.id;
  }

  /**
   * @return the embed and transclude references of the document, in document order.
   */
  public List<Reference> listReferences() {
    return Collections.unmodifiableList(this.references);
  }

  /**
   * @return the level of the heading in force where each fragment starts (0 before any heading).
   */
  public Map<String, Integer> fragmentlevels() {
    return Collections.unmodifiableMap(this.levels);
  }

  /**
   * Settles whether the document's first heading is collapsed into its title in a table of contents.
   *
   * @param collapse The publication's rule: always, when the heading matches the title, or never.
   * @return the tree with that rule applied.
   */
  public DocumentTree normalize(PublicationConfig.TitleCollapse collapse) {
    String first = this.firstHeading;
    boolean c = first != null && (collapse == PublicationConfig.TitleCollapse.ALWAYS
        || collapse == PublicationConfig.TitleCollapse.AUTO && this.title != null
        && first.trim().equalsIgnoreCase(this.title.trim()));
    return c == this.collapsed ? this : new DocumentTree(this.id, this.title, first, this.items, this.headings,
        this.levels, c);
  }

  /** The heading of a fragment as XML, or null. */
  @Nullable String heading(String fragment) {
    return this.headings.get(fragment);
  }

  List<Item> items() {
    return this.items;
  }

  /** Whether the first heading stands for the document title (it gives the document its number). */
  boolean collapsed() {
    return this.collapsed;
  }
}
