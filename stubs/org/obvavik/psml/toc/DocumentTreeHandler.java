// Stand-in for org.obvavik.psml.toc.DocumentTreeHandler from the maker's PSML library.
package org.obvavik.psml.toc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.template.Template;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the {@link DocumentTree} of a PSML document from its SAX events.
 *
 * <p>Transclusions must already be resolved inside their {@code blockxref} for their headings and
 * paragraphs to be counted.
 */
@NonNullByDefault
public final class DocumentTreeHandler extends DefaultHandler {

  /** An open transclusion. */
  private static final class Trans {
    final long uri;
    final int shift;
    final int depth;
    @Nullable String frag;
    int idx;
    Trans(long uri, int shift, int depth) {
      this.uri = uri;
      this.shift = shift;
      this.depth = depth;
    }
  }

  private final long uriid;

  private boolean paraTitles = false;

  private @Nullable DocumentTree tree;

  private final List<DocumentTree.Item> items = new ArrayList<>();

  private final Map<String, String> headings = new HashMap<>();

  private final Map<String, String> otherTitles = new HashMap<>();

  private final Map<String, Integer> levels = new HashMap<>();

  private final Deque<Trans> trans = new ArrayDeque<>();

  private @Nullable String title;

  private @Nullable String firstHeading;

  private int first = 0;

  private @Nullable String fragment;

  private int fragmentDepth;

  private int ownIndex;

  private int fullIndex;

  private int depth;

  private int mediaDepth;

  private boolean inDocInfo;

  private int headingLevel;

  private @Nullable String capture;

  private int captureDepth;

  private boolean captureNumbered;

  private final StringBuilder xml = new StringBuilder();

  private final StringBuilder text = new StringBuilder();

  /**
   * @param uriid The URI ID of the document parsed.
   */
  public DocumentTreeHandler(long uriid) {
    this.uriid = uriid;
  }

  /**
   * @param paraTitles Whether a fragment without heading takes its title from its first numbered paragraph
   *                   or caption.
   */
  public void setParaTitles(boolean paraTitles) {
    this.paraTitles = paraTitles;
  }

  /**
   * @return the tree built, or null if no document was parsed.
   */
  public @Nullable DocumentTree get() {
    return this.tree;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    String name = localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
    this.depth++;
    if (this.capture != null) {
      this.xml.append('<').append(name);
      for (int i = 0; i < atts.getLength(); i++) {
        String an = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
        this.xml.append(' ').append(an).append("=\"").append(Template.escape(atts.getValue(i), true)).append('"');
      }
      this.xml.append('>');
    }
    Trans t = this.trans.peek();
    if (name.endsWith("fragment") && !"document-fragment".equals(name)) {
      if (t != null) {
        t.frag = atts.getValue("id");
        t.idx = 0;
      } else if (this.fragment == null) {
        this.fragment = atts.getValue("id");
        this.fragmentDepth = this.depth;
        this.ownIndex = 0;
        this.fullIndex = 0;
        if (this.fragment != null) this.levels.putIfAbsent(this.fragment, this.headingLevel);
      }
    }
    if ("media-fragment".equals(name)) this.mediaDepth++;
    if ("documentinfo".equals(name)) this.inDocInfo = true;
    if (this.inDocInfo && "uri".equals(name) && this.title == null) this.title = atts.getValue("title");
    if (this.inDocInfo && "displaytitle".equals(name)) startCapture(name, false);
    String frag = this.fragment;
    if (this.mediaDepth > 0 || frag == null) return;
    if ("heading".equals(name) || "para".equals(name)) {
      boolean heading = "heading".equals(name);
      boolean numbered = "true".equals(atts.getValue("numbered"));
      int level = toInt(atts.getValue(heading ? "level" : "indent"), heading ? 1 : 0);
      if (this.first == 0) this.first = heading ? 1 : 2;
      if (heading) this.headingLevel = level + (t == null ? 0 : t.shift);
      this.fullIndex++;
      this.items.add(new DocumentTree.Item(heading ? DocumentTree.Kind.HEADING : DocumentTree.Kind.PARA, level,
          numbered, frag, t == null ? ++this.ownIndex : 0, this.fullIndex, t == null ? 0 : t.shift, null,
          t == null ? -1 : t.uri, t == null ? null : t.frag, t == null || t.frag == null ? 0 : ++t.idx));
      startCapture(name, numbered);
    } else if ("caption".equals(name)) {
      startCapture(name, false);
    } else if ("blockxref".equals(name)) {
      String type = atts.getValue("type");
      String target = atts.getValue("uriid");
      if (("embed".equals(type) || "transclude".equals(type)) && target != null && target.matches("\\d{1,18}")) {
        int level = toInt(atts.getValue("level"), 0);
        String tfrag = atts.getValue("frag");
        Reference ref = new Reference("embed".equals(type) ? Reference.Type.EMBED : Reference.Type.TRANSCLUDE,
            Long.parseLong(target), frag, tfrag == null || tfrag.isEmpty() ? "default" : tfrag, level);
        int shift = t == null ? 0 : t.shift;
        this.items.add(new DocumentTree.Item(DocumentTree.Kind.REFERENCE, level, false, frag, 0, 0, shift, ref,
            -1, null, 0));
        if (ref.type() == Reference.Type.TRANSCLUDE) this.trans.push(new Trans(ref.uri(), shift + level, this.depth));
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
    String captured = this.capture;
    if (captured != null && this.depth == this.captureDepth) {
      endCapture(captured);
    } else if (captured != null) {
      this.xml.append("</").append(name).append('>');
    }
    Trans t = this.trans.peek();
    if (t != null && t.depth == this.depth) this.trans.pop();
    if ("media-fragment".equals(name)) this.mediaDepth--;
    if ("documentinfo".equals(name)) this.inDocInfo = false;
    if (this.depth == this.fragmentDepth) {
      this.fragment = null;
      this.fragmentDepth = 0;
    }
    this.depth--;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.capture != null) {
      String s = new String(ch, start, length);
      this.xml.append(Template.escape(s, false));
      this.text.append(s);
    }
  }

  @Override
  public void endDocument() {
    if (this.paraTitles) this.otherTitles.forEach(this.headings::putIfAbsent);
    this.tree = new DocumentTree(this.uriid, this.title, this.firstHeading, new ArrayList<>(this.items),
        new HashMap<>(this.headings), new HashMap<>(this.levels), false);
  }

  private void startCapture(String name, boolean numbered) {
    if (this.capture != null) return;
    this.capture = name;
    this.captureDepth = this.depth;
    this.captureNumbered = numbered;
    this.xml.setLength(0);
    this.text.setLength(0);
  }

  private void endCapture(String name) {
    this.capture = null;
    String frag = this.fragment;
    if ("displaytitle".equals(name)) {
      this.title = this.text.toString();
    } else if (frag != null && "heading".equals(name)) {
      this.headings.putIfAbsent(frag, this.xml.toString());
      if (this.first == 1 && this.firstHeading == null) this.firstHeading = this.text.toString();
    } else if (frag != null && ("caption".equals(name) || this.captureNumbered)) {
      this.otherTitles.putIfAbsent(frag, this.xml.toString());
    }
  }

  private static int toInt(@Nullable String value, int fallback) {
    return value != null && value.matches("\\d{1,3}") ? Integer.parseInt(value) : fallback;
  }
}
