package com.obvavik.base.publication;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.util.ExportUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.process.util.XMLUtils;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class for outputting PSML content where the elements have been adjusted for a particular
 * position in a publication.
 *
 */
public class ContentAdjustor extends DefaultHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContentAdjustor.class);

  public static final Pattern PREFIX_HEADING_PARENTNUMBER = Pattern.compile(".{0,500}?\\{(prefix|heading|parentnumber)\\}.{0,500}");

  public static final Pattern PLACEHOLDER_ELEMENT = Pattern.compile("<placeholder\\s+name=\"([^\"]+)\"\\s*>([^<]*)</placeholder>");

  private final @Nullable NumberedTOC toc;

  private final PublicationConfig pubConfig;

  private @Nullable Map<String,String> pubMetadata = null;

  private final long uriid;

  private final String publicationid;

  private final int position;

  private final boolean transcluded;

  private final boolean diff;

  private @Nullable UserDetails userDetails;

  private Database db;

  private final XMLWriter output;

  private boolean interpublicationXrefs = true;

  private int independent = 0;

  private @Nullable String context = null;

  private @Nullable String parentFolder = null;

  private @Nullable String groupRoot = null;

  private @Nullable String currentFragment = null;

  /**
   * The current numbered paragraph or heading index for the current fragment
   */
  private int currentIndex = 1;

  /**
   * Level of the last heading (stored in <pre>level</pre> attribute)
   */
  private int currentHeadingIndex = 1;

  /**
   * Replacement content for elements with multiple text XML elements, e.g. prefixes
   */
  private @Nullable String currentContent = null;

  /**
   * The transclusion levels of the xrefs being written
   */
  private Stack<Integer> currentXRefLevels = new Stack<>();

  private int inMediaFragment = 0;

  private boolean inDiff = false;

  /**
   * Create a new instance for a publication based on a PSML document.
   *
   * @param out       Writer for the adjusted original PSML.
   * @param toc       The published table of contents for the rendered publication
   * @param pubconf   The publication config settings
   * @param uriid     The URI ID of the document being published
   * @param position  The URI position in the publication
   * @param transclude  If this is a transcluded publication
   * @param diff      If any diff content should be kept
   * @param db        The database connection
   */
  public ContentAdjustor(Writer out, @Nullable NumberedTOC toc, @Nullable PublicationConfig pubconf, long uriid, String publicationid,
      int position, boolean transclude, boolean diff, @Nullable UserDetails userdetails, Database db) {
    this.publicationid = publicationid;
    this.position = position;
    this.pubConfig = pubconf;
    this.toc = toc;
    this.transcluded = transclude;
    this.diff = diff;
    this.uriid = uriid;
    this.output = new XMLWriterNSImpl(out);
    this.userDetails = userdetails;
    this.db = db;
  }

  public void writeXMLDeclaration() throws IOException {
    this.output.xmlDecl();
  }

  /**
   * @param resolve True to resolve interpublication xrefs against the current live configurations, false for default
   */
  public void setInterpublicationXrefs(boolean resolve) {
    this.interpublicationXrefs = resolve;
  }

  /**
   * @param ind A flag indicating whether this is an independent export or not (cancels some relativisation).
   */
  public void setIndependent(int ind) {
    this.independent = ind;
  }

  /**
   * @param metadata Map of name value pairs of the publication level metadata
   */
  public void setPublicationMetadata(Map<String,String> metadata) {
    this.pubMetadata = metadata;
  }

  /**
   * Set the relative path elements for Xref and image paths
   *
   * @param folder  The real folder that the original document PSML file is located in
   * @param ctxt    The URL encoded context+slug of the originating document
   * @param groupctxt The URL encoded context+groupslug of the originating document (or context+slug rood if none)
   */
  public void setRelativePaths(String folder, String ctxt, String groupctxt) {
    this.parentFolder = folder;
    this.context = RuleUtils.urlEncodeFilepath(ctxt.replaceAll("/$", ""))+"/";
    this.groupRoot = RuleUtils.urlEncodeFilepath(groupctxt.replaceAll("/$", ""))+"/";
  }


  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.output.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    Map<String, String> adjusted = new HashMap<>();
    // Track media fragments.
    if ("media-fragment".equals(localName)) {
      this.inMediaFragment++;
    }
    if (this.inMediaFragment == 0) {
      // Track diff start.
      if ("diff".equals(localName)) {
        this.inDiff = true;
      }

      // Only process tracked-changes & content outside media-fragment based on diff flag.
      if ((this.inDiff && this.diff) || (!this.inDiff && !this.diff)) {
        if (this.toc != null) {
          adjustForPublication(localName, attributes, adjusted);
        }
        // Resolve templated xref titles.
        if ("xref".equals(localName) && "template".equals(attributes.getValue("display"))) {
          adjustXref(attributes);
        }
        if (this.parentFolder != null) {
          adjustPaths(localName, attributes, adjusted);
        }
      }
    }

    if ("document".equals(localName) && this.inMediaFragment == 0 && !this.diff && this.toc != null) {
      adjusted.put("level", "processed");
      adjusted.put("publicationid", this.publicationid);
      adjusted.put("position", Integer.toString(this.position));
    }

    if (this.pubMetadata != null && this.inMediaFragment == 0) {
      if ("placeholder".equals(localName)) {
        adjustPlaceholder(attributes);
      }
    }

    try {
      this.output.openElement(Strings.isEmpty(uri)? null : uri, localName, true);
      // Add existing attributes, using adjusted values where present
      for (int i = 0; i < attributes.getLength(); i++) {
        String u = Strings.isEmpty(attributes.getURI(i))? null : attributes.getURI(i);
        String name = attributes.getLocalName(i);
        String value = adjusted.containsKey(name) ?  adjusted.get(name) : attributes.getValue(i);
        this.output.attribute(u, name, value);
      }
      // Add other adjusted attributes
      for (String name : adjusted.keySet()) {
        if (attributes.getValue(name) == null) {
          this.output.attribute(name , adjusted.get(name));
        }
      }
    } catch (IOException ex) {
      error(ex);
    }
  }

  /**
   * Adjust elements for setting their numbering and displayed levels.
   *
   * @param localName  The element name
   * @param attributes The list of attributes
   * @param adjusted   The map of adjusted attributes
   */
  private void adjustForPublication(String localName, Attributes attributes, Map<String, String> adjusted) {
    // Track the current fragment when not inside an xref.
    if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragment == null) {
      if (this.currentXRefLevels.isEmpty()) {
        this.currentFragment = attributes.getValue("id");
        this.currentIndex = 1;
      }
    }
    if ("heading".equals(localName)) {
      adjustHeading(attributes, adjusted);
    }
    // If the paragraph is numbered then we set a @prefix attribute on the PSML copy
    else if ("para".equals(localName)) {
      adjustPara(attributes, adjusted);
    }
    // Add prefix/headings to reverse xrefs
    else if ("reversexref".equals(localName) && "template".equals(attributes.getValue("forwarddisplay"))) {
      adjustReverseXref(attributes, adjusted);
    }
    // Manage transclusion indents
    if ("blockxref".equals(localName) || "xref".equals(localName)) {
      adjustTransclusion(attributes);
    }
  }

  /**
   * If we're transcluding add the relative transclusion level to the current level.
   *
   * @param attributes The list of attributes
   */
  private void adjustTransclusion(Attributes attributes) {
    if ("transclude".equals(attributes.getValue("type"))) {
      String level = attributes.getValue("level");
      int current = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
      if (Strings.isDigits(level)) {
        this.currentXRefLevels.push(current + Integer.parseInt(level));
      } else {
        this.currentXRefLevels.push(current);
      }
    } else {
      this.currentXRefLevels.push(0);
    }
  }

  /**
   * Adjust a reverse xref.
   *
   * @param attributes  The list of attributes.
   * @param adjusted    The map of adjusted attributes.
   */
  private void adjustReverseXref(Attributes attributes, Map<String, String> adjusted) {
    String targetfrag = attributes.getValue("forwardfrag");
    String title = attributes.getValue("forwardtitle");
    if (title != null && PREFIX_HEADING_PARENTNUMBER.matcher(title).matches()) {
      String sourceuri = attributes.getValue("uriid");
      adjusted.put("forwardtitle", adjustXRefTitle(title, targetfrag, this.uriid, this.toc, false,
          Long.toString(this.uriid).equals(sourceuri) ? this.position : null));
    }
  }

  /**
   * Adjust an xref title.
   *
   * @param attributes  The list of attributes.
   */
  private void adjustXref(Attributes attributes) {
    String title = attributes.getValue("title");
    if (title != null && PREFIX_HEADING_PARENTNUMBER.matcher(title).matches()) {
      String targetfrag = attributes.getValue("frag");
      String targeturi = attributes.getValue("uriid");
      if (targeturi != null) {
        long targeturiid = Long.parseLong(targeturi);
        NumberedTOC targettoc = this.toc;
        PublicationTree pubtree = this.toc != null ? this.toc.getPublicationTree() : null;
        if (this.interpublicationXrefs &&
            (this.toc == null ||
                (!pubtree.containsTree(targeturiid)) &&
                !pubtree.transclusions().containsKey(targeturiid))) {
          try {
            targettoc = Publications.getDefaultNumberedToc(this.db, targeturiid, this.userDetails);
          } catch (Exception ex) {
            LOGGER.error("Unable to resolve template in URI ID {} for interpublication xref to {}: {}", this.uriid, targeturiid, ex.getMessage());
          }
        } else if (this.toc != null &&
            (!pubtree.containsTree(targeturiid)) &&
            !pubtree.transclusions().containsKey(targeturiid)) {
          return;
        }
        if (targettoc != null) {
          this.currentContent = adjustXRefTitle(XMLUtils.escape(title), targetfrag, targeturiid, targettoc, true,
              Long.toString(this.uriid).equals(targeturi) ? this.position : null);
        }
      }
    }
  }

  private void adjustPaths(String elemName, Attributes attributes, Map<String, String> adjusted) {
    // Relativise image source paths
    if ("image".equals(elemName) && attributes.getValue("src") != null) {
      adjusted.put("src", ExportUtils.relativiseFullPath(attributes.getValue("src"),
          this.parentFolder, this.context, this.groupRoot, this.independent));
    }
    // Relativise internal link paths
    else if (("xref".equals(elemName) || "blockXref".equalsIgnoreCase(elemName)
        || "reversexref".equals(elemName)) && !"true".equals(attributes.getValue("external"))
        && attributes.getValue("href") != null) {
      adjusted.put("href", ExportUtils.relativiseFullPath(attributes.getValue("href"),
          this.parentFolder, this.context, this.groupRoot, this.independent));
    }
  }

  private void adjustPlaceholder(Attributes attributes) {
    // Replace the placeholder content with the publication metadata value
    String name = attributes.getValue("name");
    if (name != null) {
      this.currentContent = XMLUtils.escape(this.pubMetadata.get(name));
    }
  }

  private String resolvePlaceholders(String orig) {
    if (this.pubMetadata == null) {
      return orig;
    }
    Matcher m = PLACEHOLDER_ELEMENT.matcher(orig);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String cont = XMLUtils.escape(this.pubMetadata.get(m.group(1)));
      if (cont == null) {
        cont = m.group(2);
      }
      m.appendReplacement(sb, "<placeholder name=\"");
      sb.append(m.group(1)).append("\">").append(cont).append("</placeholder>");
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private void adjustPara(Attributes attributes, Map<String, String> adjusted) {
    // Include the prefix if the paragraph is numbered
    if ("true".equals(attributes.getValue("numbered"))) {
      FragmentNumbering.Prefix p = this.transcluded ?
          this.toc.getFragmentNumbering().getTranscludedPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex) :
          this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex);
      if (p != null) {
        adjusted.put("prefix", p.value);
      }
    }
    String level = attributes.getValue("indent");
    // if the config wants content level adjustment then set the indent attribute
    if (level != null && level.matches("\\d+")) {
      if (this.pubConfig.getParaLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT) {
        FragmentNumbering.Prefix p = this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position);
        if (p != null) {
          // Include the transcluded level if transcluded
          int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
          // Make indent adjustment relative to document
          if (this.pubConfig.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
            int newlevel = (Integer.parseInt(level) + transcludeLevel + p.level) - 1;
            adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
          }
          // Or alternatively adjust indent relative to containing heading
          else {
            Integer adj = this.currentHeadingIndex > 0 ? this.currentHeadingIndex : this.toc.getPublicationTree().tree(this.uriid).fragmentlevels().get(this.currentFragment);
            int newlevel = (transcludeLevel + p.level) - 1 + (adj == null ? 0 : adj);
            adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
          }
        }
      }
      // otherwise if we have been transcluded then even if not content level we must adjust this as required
      else if (!this.currentXRefLevels.isEmpty() && this.pubConfig.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        adjusted.put("indent", String.valueOf(Integer.parseInt(level) + transcludeLevel));
      }
    }
    this.currentIndex++;
  }


  private void adjustHeading(Attributes attributes, Map<String, String> adjusted) {
    // Include the prefix if the heading is numbered
    if ("true".equals(attributes.getValue("numbered"))) {
      FragmentNumbering.Prefix p = this.transcluded ?
          this.toc.getFragmentNumbering().getTranscludedPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex) :
          this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex);
        if (p != null) adjusted.put("prefix", p.value);
    }
    // If the config wants content level adjustment, adjust the heading level
    if (this.pubConfig.getHeadingLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT) {
      String level = attributes.getValue("level");
      if (level != null && level.matches("\\d+")) {
        this.currentHeadingIndex = Integer.parseInt(level);
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        FragmentNumbering.Prefix p = this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position);
        if (p != null) {
          int newlevel = this.currentHeadingIndex + transcludeLevel + p.level - 1;
          adjusted.put("level", String.valueOf(newlevel > 0 ? newlevel : 1));
        }
      }
    }
    // Otherwise, just handle the case of transclusion
    else if (!this.currentXRefLevels.isEmpty()) {
      String level = attributes.getValue("level");
      if (level != null && level.matches("\\d+")) {
        this.currentHeadingIndex = Integer.parseInt(level);
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        adjusted.put("level", String.valueOf(this.currentHeadingIndex + transcludeLevel));
      }
    }
    this.currentIndex++;
  }

  /**
   * Adjust the provided XRef title, using the provided keywords.
   *
   * @param title           Current XRef title.
   * @param targetfrag      Fragment in the target document.
   * @param targeturiid     Target document URI id.
   * @param targettoc       Target document table of content.
   * @param xml             If 'true' the result is a XML fragment, otherwise plain text.
   * @param position        Position in publication tree to generate {prefix} and parentnumber at.
   *
   * @return Adjusted XRef title.
   */
  public String adjustXRefTitle(String title, String targetfrag, long targeturiid, NumberedTOC targettoc,
                                boolean xml, @Nullable Integer position) {
    FragmentNumbering.Prefix prefix = null;
    if (title.contains("{prefix}") || title.contains("{parentnumber}")) {
      int found_pos = 0;
      if (position == null) {
        // Try and find a prefix for the first or second index positions
        // considering the first 100 document positions
        for (int i = 1; i <= 100; i++) {
          if (prefix == null) {
            prefix = ContentAdjustor.getPrefixForFirstSecondIndex(
                targetfrag, targeturiid, targettoc, i);
            found_pos = i;
          }
          if (prefix != null
            && targettoc.getFragmentNumbering().getPrefix(targeturiid, i) != null) {
            if (found_pos != i) {
              prefix = ContentAdjustor.getPrefixForFirstSecondIndex(
                  targetfrag, targeturiid, targettoc, i);
            }
            break;
          }
        }
      } else {
        prefix = ContentAdjustor.getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, position);
      }
    }
    String newPrefix = prefix == null ? null : prefix.value;
    String newHeading = targettoc.getPublicationTree().getFragmentHeading(targeturiid, targetfrag);
    String newParentNumber = prefix == null ? null : prefix.parentNumber;
    newPrefix = newPrefix != null && xml ? XMLUtils.escape(newPrefix) : newPrefix;
    newParentNumber = newParentNumber != null && xml ? XMLUtils.escape(newParentNumber) : newParentNumber;
    if (title.contains("{heading}") && newHeading != null ) {
      newHeading = resolvePlaceholders(newHeading);
      if (!xml) newHeading = XMLHelpers.xmlToText(newHeading);
    }
    return title.replace("{prefix}", newPrefix == null ? "?" : newPrefix).
        replace("{heading}", newHeading == null ? "?" : newHeading).
        replace("{parentnumber}", newParentNumber == null ? "" : newParentNumber);
  }

  private static FragmentNumbering.@Nullable Prefix getPrefixForFirstSecondIndex(String targetfrag, long targeturiid,
                                              NumberedTOC targettoc, Integer position) {
    FragmentNumbering.Prefix prefix = targettoc.getFragmentNumbering().getPrefix(targeturiid, position, targetfrag, 1);
    if (prefix == null) {
      prefix = targettoc.getFragmentNumbering().getPrefix(targeturiid, position, targetfrag, 2);
    }
    return prefix;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Track media fragments.
    if ("media-fragment".equals(localName)) {
      this.inMediaFragment--;
    }
    if (this.inMediaFragment == 0) {
      // Track diff end.
      if ("diff".equals(localName)) {
        this.inDiff = false;
      }

      // Only process tracked-changes & content outside media-fragment based on diff flag.
      if (this.toc != null && ((this.inDiff && this.diff) || (!this.inDiff && !this.diff))) {
        if (PSMLContentUtils.isFragmentElement(localName) && this.currentXRefLevels.isEmpty()) {
          this.currentFragment = null;
        }
        if ("blockxref".equals(localName) || "xref".equals(localName))  {
          this.currentXRefLevels.pop();
        }
      }
    }

    // Output element
    try {
      if (this.currentContent != null) {
        this.output.writeXML(this.currentContent);
        this.currentContent = null;
      }
      this.output.closeElement();
    } catch (IOException ex) {
      error(ex);
    }

  }

  private void error(IOException e) throws SAXException {
    throw new SAXException("Failed to write XML to output: "+e.getMessage());
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      this.output.flush();
    } catch (IOException e) {
      error(e);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      if (this.currentContent == null) {
        this.output.writeText(ch, start, length);
      }
    } catch (IOException ex) {
      error(ex);
    }
  }

}
