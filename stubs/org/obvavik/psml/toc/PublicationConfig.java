// Stand-in for org.obvavik.psml.toc.PublicationConfig from the maker's PSML library.
package org.obvavik.psml.toc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The numbering and level rules of a publication type, read from its {@code publication-config.xml}:
 *
 * <pre>{@code <publication-config>
 *   <toc title-collapse="always|auto|never"/>
 *   <levels heading-adjust="content|numbering" para-adjust="content|numbering" para-relative-to="document|heading"/>
 *   <numbering><scheme level="2" element="heading|para" format="[1].[2a]"/></numbering>
 * </publication-config>}</pre>
 *
 * <p>In a format, {@code [N]} is the number at level N, {@code [Na]}/{@code [NA]} a letter and
 * {@code [Ni]}/{@code [NI]} a roman number; a level without scheme is numbered like "1.2.".
 */
@NonNullByDefault
public final class PublicationConfig {

  /** Whether a document's first heading is collapsed into its title. */
  public enum TitleCollapse {
    /** Always collapsed. */
    ALWAYS,
    /** Collapsed when the heading matches the document title. */
    AUTO,
    /** Never collapsed. */
    NEVER
  }

  /** Whether levels are adjusted in the content or only in the numbering. */
  public enum LevelAdjust {
    /** The content's levels are changed. */
    CONTENT,
    /** Only the numbering follows the levels in the publication. */
    NUMBERING
  }

  /** What paragraph indents are relative to. */
  public enum LevelRelativeTo {
    /** Indents count from the document's level. */
    DOCUMENT,
    /** Indents count from the level of the heading above. */
    HEADING
  }

  private static final Pattern TOKEN = Pattern.compile("\\[(\\d{1,2})([aAiI]?)\\]");

  private TitleCollapse tocTitleCollapse = TitleCollapse.AUTO;

  private LevelAdjust headingLevelAdjust = LevelAdjust.NUMBERING;

  private LevelAdjust paraLevelAdjust = LevelAdjust.NUMBERING;

  private LevelRelativeTo paraLevelRelativeTo = LevelRelativeTo.HEADING;

  private final Map<String, String> formats = new HashMap<>();

  /**
   * Creates the default configuration: title collapsed when it matches, levels adjusted in the numbering only,
   * paragraphs relative to their heading, plain decimal numbers.
   */
  public PublicationConfig() {
  }

  /**
   * Reads a publication configuration file.
   *
   * @param file The publication-config.xml file.
   * @return the configuration.
   * @throws IOException If the file cannot be read or holds an invalid value.
   */
  public static PublicationConfig loadPublicationConfigFile(File file) throws IOException {
    Document doc;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = factory.newDocumentBuilder().parse(file);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Invalid publication config " + file.getName() + ": " + ex.getMessage(), ex);
    }
    PublicationConfig config = new PublicationConfig();
    for (Element toc : elements(doc, "toc")) {
      config.tocTitleCollapse = value(toc, "title-collapse", TitleCollapse.class, config.tocTitleCollapse);
    }
    for (Element levels : elements(doc, "levels")) {
      config.headingLevelAdjust = value(levels, "heading-adjust", LevelAdjust.class, config.headingLevelAdjust);
      config.paraLevelAdjust = value(levels, "para-adjust", LevelAdjust.class, config.paraLevelAdjust);
      config.paraLevelRelativeTo = value(levels, "para-relative-to", LevelRelativeTo.class, config.paraLevelRelativeTo);
    }
    for (Element scheme : elements(doc, "scheme")) {
      String level = scheme.getAttribute("level");
      String element = scheme.getAttribute("element");
      if (!level.matches("\\d{1,2}") || !element.matches("|heading|para"))
        throw new IOException("Invalid numbering scheme level '" + level + "' or element '" + element + "'");
      config.formats.put((element.isEmpty() ? "heading" : element) + '-' + Integer.parseInt(level),
          scheme.getAttribute("format"));
    }
    return config;
  }

  /**
   * @return whether a document's first heading is collapsed into its title.
   */
  public TitleCollapse getTocTitleCollapse() {
    return this.tocTitleCollapse;
  }

  /**
   * @return how heading levels are adjusted to the document's place in the publication.
   */
  public LevelAdjust getHeadingLevelAdjust() {
    return this.headingLevelAdjust;
  }

  /**
   * @return how paragraph indents are adjusted to the document's place in the publication.
   */
  public LevelAdjust getParaLevelAdjust() {
    return this.paraLevelAdjust;
  }

  /**
   * @return what paragraph indents are relative to.
   */
  public LevelRelativeTo getParaLevelRelativeTo() {
    return this.paraLevelRelativeTo;
  }

  /** Formats the number at a level from the counters of each level (index 1 and up). */
  String format(boolean para, int level, int[] counters) {
    String format = para ? this.formats.get("para-" + level) : null;
    if (format == null) format = this.formats.get("heading-" + level);
    StringBuilder out = new StringBuilder();
    if (format == null) {
      for (int i = 1; i <= level && i < counters.length; i++) {
        if (counters[i] != 0) out.append(counters[i]).append('.');
      }
      return out.toString();
    }
    Matcher m = TOKEN.matcher(format);
    while (m.find()) {
      int l = Integer.parseInt(m.group(1));
      int n = l < counters.length ? counters[l] : 0;
      m.appendReplacement(out, Matcher.quoteReplacement(style(n, m.group(2))));
    }
    m.appendTail(out);
    return out.toString();
  }

  private static String style(int n, String style) {
    if (style.isEmpty()) return Integer.toString(n);
    if (n <= 0) return "";
    if ("a".equalsIgnoreCase(style)) {
      StringBuilder s = new StringBuilder();
      for (int i = n; i > 0; i = (i - 1) / 26) s.insert(0, (char) ('a' + (i - 1) % 26));
      return "A".equals(style) ? s.toString().toUpperCase(Locale.ROOT) : s.toString();
    }
    int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    String[] numerals = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
    StringBuilder s = new StringBuilder();
    int rest = n;
    for (int i = 0; i < values.length; i++) {
      for (; rest >= values[i]; rest -= values[i]) s.append(numerals[i]);
    }
    return "I".equals(style) ? s.toString().toUpperCase(Locale.ROOT) : s.toString();
  }

  private static Iterable<Element> elements(Document doc, String name) {
    NodeList list = doc.getElementsByTagName(name);
    List<Element> out = new ArrayList<>();
    for (int i = 0; i < list.getLength(); i++) out.add((Element) list.item(i));
    return out;
  }

  private static <E extends Enum<E>> E value(Element e, String name, Class<E> type, E fallback) throws IOException {
    String value = e.getAttribute(name);
    if (value.isEmpty()) return fallback;
    try {
      return Enum.valueOf(type, value.replace('-', '_').toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      throw new IOException("Invalid value '" + value + "' for " + name + " in publication config", ex);
    }
  }
}
