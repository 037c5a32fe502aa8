/*
 * Copies a SAX event stream to a namespace-aware writer and expands transclusion references in
 * place. An element with no namespace, either a blockxref of type transclude or an xref of type
 * math, gets the target content written inside it right after its attributes. The target is found
 * from uriid and the optional frag, and the element's own text is then suppressed until the next
 * end tag. If resolution fails, the reason is added as a message attribute and the original text
 * is kept. Resolution checks the target's type and the user's group access, then loads the content
 * for the configured release version and publication.
 */
package com.obvavik.base.document;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TransclusionHandler extends DefaultHandler {

  /**
   * All output, including transcluded content, goes through this writer.
   */
  private final XMLWriter xml;

  private final UserDetails userDetails;
  private final Database db;
  private final String version;
  private final Publication publication;

  /**
   * True from a resolved transclusion's start tag until the next end tag of any element.
   */
  private boolean ignoreText = false;

  public TransclusionHandler(Database database, UserDetails ud, Writer out, String version, Publication pub) {
    this.db = database;
    this.userDetails = ud;
    this.xml = new XMLWriterNSImpl(out);
    this.version = version;
    this.publication = pub;
  }

  @Override
  public final void startPrefixMapping(String prefix, String uri) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    try {
      // An empty namespace is passed as null.
      this.xml.openElement(Strings.isEmpty(uri)? null : uri, localName, true);
    } catch (IOException ex) {
      throw new SAXException("Failed to open element "+localName, ex);
    }
    for (int i = 0; i < atts.getLength(); i++) {
      String auri = Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i);
      String aname = atts.getQName(i);
      try {
        if ("document".equals(localName) && "level".equals(aname)) {
          this.xml.attribute("level", "processed");
        } else {
          this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to add attribute \""+atts.getLocalName(i)+"\" to element "+localName, ex);
      }
    }
    // Replace transclusion!
    boolean isMathType = "xref".equalsIgnoreCase(localName) && "math".equalsIgnoreCase(atts.getValue("type"));
    // Only elements without a namespace are treated as transclusions.
    if ((uri == null || "".equals(uri)) &&
        (("blockxref".equalsIgnoreCase(localName) && "transclude".equalsIgnoreCase(atts.getValue("type"))) ||
        isMathType)) {
      try {
        // Called after all attributes are written, so the target content becomes the element's
        // first content.
        resolveTransclusion(atts.getValue("uriid"), atts.getValue("frag"), isMathType);
        // The element's own text is suppressed so that the transcluded content stands in its
        // place.
        this.ignoreText = true;
      } catch (TransclusionException e) {
        try {
          // On failure, the message attribute is added and the element's own text is still
          // written.
          this.xml.attribute("message", e.getMessage());
        } catch (IOException ex) {
          throw new SAXException("Failed to add message attribute to blockXref element", ex);
        }
        this.ignoreText = false;
      }
    }
  }

  @Override
  public final void endElement(String uri, String localName, String name) throws SAXException {
    this.ignoreText = false;
    try {
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element "+localName, ex);
    }
  }

  @Override
  public final void characters(char[] ch, int start, int length) throws SAXException {
    if (this.ignoreText) return;
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

  private static class TransclusionException extends Exception {
    private static final long serialVersionUID = 7733046469035213494L;
    TransclusionException(String msg) {
      super(msg);
    }
    TransclusionException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  /**
   * Parses the id, loads the URI, checks its type, finds an accessible group, then reads and
   * writes the content. Each failure becomes a TransclusionException with a readable message.
   */
  private void resolveTransclusion(String uriid, String fragment, boolean mathType) throws TransclusionException {
    if (uriid == null) throw new TransclusionException("Invalid transclusion with no URI ID");
    long uriID;
    try {
       // For example, "42" gives 42, while "abc" is rejected.
       uriID = Long.parseLong(uriid);
    } catch (NumberFormatException ex) {
      throw new TransclusionException("Invalid transclusion with no URI ID "+uriid);
    }
    URI uri;
    try {
      uri = DatabaseQuery.getURIById(this.db, uriID);
    } catch (QueryFailedException e) {
      throw new TransclusionException("Invalid transclusion, no URI was found with ID "+uriid);
    }
    if (uri == null) throw new TransclusionException("Invalid URI "+uriid);
    // Check type
    if (mathType && "default".equals(fragment)) {
      if (isNotMathType(uri.getType())) {
        throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml, application/x-tex or text/asciimath");
      }
    } else if (!URIRule.isPSML(uri)) {
      throw new TransclusionException("Only transclusions to PSML documents are supported here");
    }
    // Get group
    Group group;
    try {
      // The URI's default group is used if the user can access it. Otherwise the group is looked
      // up for this user, and access is checked again below.
      group = URIRule.getDefaultGroupForURI(uri);
      if (group == null || !GroupRule.userHasAccess(group, this.userDetails)) {
        group = URIRule.getGroupForURI(this.db, uri.getId(), this.userDetails);
      }
    } catch (DatabaseException ex) {
      throw new TransclusionException("Unable to load group for URI: "+ex.getMessage());
    }
    if (!GroupRule.userHasAccess(group, this.userDetails))
      throw new TransclusionException("Access denied");
    // Get document
    try {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      // A named fragment is loaded with fragment info and without reverse xrefs. A null or
      // "default" fragment loads the whole document.
      if (fragment != null && !"default".equals(fragment)) {
        resolver.setFragment(fragment);
        resolver.setFragmentInfo(true);
        resolver.setReverseXRefs(false);
      }
      resolver.setReleaseVersion(this.version);
      resolver.setPublication(this.publication, -1, false);
      InputStream in = resolver.getContent(this.db);
      // Read into a string
      StringBuilder psml = new StringBuilder(IOUtils.toString(in, StandardCharsets.UTF_8));
      // Remove unnecessary XML declaration and BOM
      if (psml.length() > 0 && psml.charAt(0) == '\uFEFF') {
        psml.deleteCharAt(0);
      }
      // Removes the XML declaration up to its first '>'.
      if ("<?xml ".equals(psml.substring(0, Math.min(6, psml.length())))) {
        psml.delete(0, psml.indexOf(">")+1);
      }
      if ("stylesheet ".equals(psml.substring(0, Math.min(13, psml.length())))) {
        psml.delete(0, psml.indexOf(">")+1);
      }
      if ("<document-fragment>".equals(psml.substring(0, Math.min(19, psml.length())))) {
        psml.delete(0, 19).delete(psml.length()-21, psml.length()-1);
      }
      // Now output the document
      boolean wrapMediaFragment = false;
      if (mathType) {
        if ("default".equals(fragment)) {
          wrapMediaFragment = true;
        } else {
          // For a named math fragment, the first media-fragment start tag must carry one of the
          // math media types, e.g. mediatype="application/x-tex".
          int startTag = psml.indexOf("<media-fragment");
          int endTag = psml.indexOf(">", startTag+1);
          if (startTag == -1 || endTag == -1)
            throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml, application/x-tex or text/asciimath");
          // Group 3 is the quoted mediatype value, with up to 500 characters allowed on either
          // side of it within the tag.
          Matcher matcher = Pattern.compile("\\<media-fragment(.{0,500}?)mediatype=([\"'])(.+?)([\"'])(.{0,500}?)>").matcher(psml.substring(startTag, endTag+1));
          if (!matcher.matches() || isNotMathType(matcher.group(3)))
            throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml, application/x-tex or text/asciimath");
        }
      }
      // Whole-resource math content is wrapped in a media-fragment with id "media" and the URI's
      // media type.
      if (wrapMediaFragment) {
        this.xml.openElement("media-fragment");
        this.xml.attribute("id", "media");
        this.xml.attribute("mediatype", uri.getType());
      }
      // XML media types are written as markup, while other types, such as TeX source, are written
      // as escaped text.
      if (RuleUtils.isXMLMediaType(uri.getType())) {
        this.xml.writeXML(psml.toString());
      } else {
        this.xml.writeText(psml.toString());
      }
      if (wrapMediaFragment) {
        this.xml.closeElement();
      }
    } catch (IOException ex) {
      throw new TransclusionException("Failed to read target document with URI ID "+uriid, ex);
    } catch (URIException ex) {
      throw new TransclusionException("Failed to load content from target document with URI ID "+uriid, ex);
    }
  }

  /**
   * True for any value other than the three math media types, including null.
   */
  private static boolean isNotMathType(String mediatype) {
    return !"application/mathml+xml".equals(mediatype) && !"application/x-tex".equals(mediatype) && !"text/asciimath".equals(mediatype);
  }
}
