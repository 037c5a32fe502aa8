/*
 * Models one cross-reference between a source URI and a target. It is built from the attributes of
 * a parsed image, link or xref element, from a parsed reversexref element, by copying another
 * instance, or from a stored XLink and its locators. retrieveTarget resolves the target against
 * the database by trying href, then docid, then uriid, then checks the fragment, and gathers any
 * failures into one warning string. The resolved state (targetUri, targetFragmentMissing,
 * wasModified) then drives equals, getUriid and the three PSML writers. Each writer emits either
 * the resolved target's details or the raw attributes, marked unresolved.
 */
package com.obvavik.base.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.publication.ContentAdjustor;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLCreator;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

public class XRef {

  private final static String IMAGE = "image";
  private final static String LINK = "link";

  /**
   * Matches a title that contains at least one {fragment}, {document}, {filename} or {docid}
   * placeholder, with at most 500 characters on each side. Because matches() must cover the whole
   * string, a longer title does not match. It decides in xRefToPSML whether the template display
   * uses templateTitle.
   */
  private final static Pattern FRAGMENT_DOCUMENT_FILENAME_DOCID = Pattern.compile(".{0,500}?\\{(fragment|document|filename|docid)}.{0,500}");
  /**
   * Finds "level=VALUE|" in a pipe-separated properties string, either at its start or right after
   * a pipe, and group 2 holds the value. For example, "config=a|level=2|" yields "2". A value with
   * no pipe after it is not found.
   */
  private final static Pattern LEVEL_MATCHER = Pattern.compile("(?<=(^|\\|))level=(.*?)\\|");
  /**
   * Same shape as LEVEL_MATCHER, for the config entry of the XLink properties string.
   */
  private final static Pattern CONFIG_MATCHER = Pattern.compile("(?<=(^|\\|))config=(.*?)\\|");
  /**
   * A fragment passes only if every character is in the allowed set or is a percent sign followed
   * by two hex digits. So "a%20b" passes, while "a b" and "%2" fail.
   */
  private final static Pattern URL_FRAGMENT = Pattern.compile("^(?:[a-zA-Z0-9-._~!$&'()*+,;=:/?@]|%[0-9A-Fa-f]{2})*$");

  /**
   * Comes from the id attribute only when the first constructor is asked to read it, or from the
   * reversexref constructor. The writers use it only when no XLink is attached.
   */
  private @Nullable String id;
  private URI sourceURI;
  private final @Nullable String sourceFragment;
  private final @Nullable String sourceUriTitle;

  private final XRefType xrefType;

  private @Nullable String targetTitle;
  private @Nullable URI targetUri;
  private @Nullable String targetUriid;
  private @Nullable String targetDocid;
  private @Nullable String targetHref;
  private @Nullable String targetFragment;
  /**
   * Set when the target fragment cannot be found. getTargetURI and getUriid then report null,
   * while targetUri stays set so the PSML writers still show the target document.
   */
  private boolean targetFragmentMissing = false;

  /**
   * When false, reverseXRefToPSML writes nothing, and equals skips the reverse title and type.
   */
  private final boolean reverseLink;
  private final @Nullable String reverseTitle;
  private @Nullable String config;
  private @Nullable String level;

  private final @Nullable String display;

  private final String type;
  private final String reverseType;
  private final String[] labels;
  private @Nullable String content;

  /**
   * Add and delete markers. Both parsing constructors start with isNew true, the XLink constructor
   * starts with both false, and equals compares isNew.
   */
  private boolean isNew;
  private boolean isOld;

  private XLink xlink;

  /**
   * True when href or docid resolution found a URI whose id differs from the uriid attribute, or
   * when no uriid was given.
   */
  private boolean wasModified = false;

  /**
   * Cleared at the start of every retrieveTarget call, so it only describes the latest resolution.
   */
  private @Nullable String warning = null;

  /**
   * Holds "name=value" strings that the writers split at the first '=' and copy out as attributes.
   * It stays null for the xref and reversexref forms.
   */
  private @Nullable List<String> imageOrLinkAttributes = null;

  /**
   * Parses a forward element: the xref type decides which attributes matter. readId controls
   * whether the id attribute is kept, and ignoreURIID drops the uriid attribute so that resolution
   * must use href or docid.
   */
  public XRef(URI source, String fragment, Attributes atts, String type, boolean readId, boolean ignoreURIID) {
    this.sourceURI = source;
    this.id = readId? getAttributeValue("id", null, atts) : null;
    this.sourceFragment = fragment;
    this.sourceUriTitle = null;
    this.xrefType = XRefType.fromString(type);
    this.targetDocid = getAttributeValue("docid", null, atts);
    this.targetUriid = ignoreURIID? null : getAttributeValue("uriid", null, atts) ;
    this.isNew = true;
    this.isOld = false;
    // A missing labels attribute gives an empty array, so labels is never null from this
    // constructor.
    this.labels = atts.getValue("labels") == null ? new String[0] : Strings.split(atts.getValue("labels"), ',');
    if (this.xrefType == XRefType.IMAGE) {
      this.targetHref = getAttributeValue("src", null, atts);
      // Strips one leading "./", so "./img/a.png" becomes "img/a.png".
      if (this.targetHref != null)
        this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
      // Hack to ignore images that have URLs like <blah>/uri/<uriid>.<extension>
      if (ignoreURIID && this.targetHref != null && this.targetHref.startsWith(GlobalSettings.getSitePrefix() + "/uri/")) {
        // With ignoreURIID the uriid attribute is also dropped, so docid is left as the only key
        // for this image.
        this.targetHref = null;
      }
      this.type = IMAGE;
      this.reverseLink = true;
      this.reverseTitle = null;
      this.reverseType = "none";
      // Images always point at the target's default fragment.
      this.targetFragment = "default";
      this.imageOrLinkAttributes = new ArrayList<>();
      // Only width, height and alt are carried through to the written image element.
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getLocalName(i);
        if ("width".equals(name) || "height".equals(name) || "alt".equals(name)) {
          this.imageOrLinkAttributes.add(name + "=" + atts.getValue(i));
        }
      }
      this.targetTitle = null;
      this.display = null;
      this.level = null;
      this.config = null;
    } else if (this.xrefType == XRefType.LINK) {
      // The href is split at its first '#': "page.html#intro" gives href "page.html" and hash
      // "intro". A bare "#intro" leaves an empty href, not null.
      String hash = null;
      this.targetHref = getAttributeValue("href", "", atts);
      this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
      int hashIndex = this.targetHref.indexOf('#');
      if (hashIndex != -1) {
        hash = this.targetHref.substring(hashIndex + 1);
        this.targetHref = this.targetHref.substring(0, hashIndex);
      }
      this.type = LINK;
      this.reverseLink = true;
      this.reverseTitle = null;
      this.reverseType = "none";
      // A frag attribute takes precedence over the hash. "default" in any letter case becomes
      // "default", and when neither a frag nor a non-empty hash is present the fragment is
      // "default".
      String target_fragment = getAttributeValue("frag", null, atts);
      if ("default".equalsIgnoreCase(target_fragment)) {
        this.targetFragment = "default";
      } else if (target_fragment != null && !target_fragment.isEmpty()) {
        this.targetFragment = target_fragment;
      } else {
        if (hash != null && !hash.isEmpty())
          this.targetFragment = hash;
        else
          this.targetFragment = "default";
      }
      this.imageOrLinkAttributes = new ArrayList<>();
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getLocalName(i);
        if ("role".equals(name)) {
          this.imageOrLinkAttributes.add(name + "=" + atts.getValue(i));
        }
      }
      this.targetTitle = null;
      this.display = null;
      this.level = null;
      this.config = null;
    } else {
      // Unlike images and links, an xref with no frag attribute keeps a null fragment.
      String target_fragment = getAttributeValue("frag", null, atts);
      if ("default".equalsIgnoreCase(target_fragment)) {
        this.targetFragment = "default";
      } else {
        this.targetFragment = target_fragment;
      }
      this.type = getAttributeValue("type", "none", atts);
      // Any value other than exactly "false" keeps the reverse link, so "FALSE" still counts as
      // true.
      this.reverseLink = !"false".equals(atts.getValue("reverselink"));
      this.reverseTitle = getAttributeValue("reversetitle", null, atts);
      this.reverseType = getAttributeValue("reversetype", "none", atts);
      this.targetTitle = getAttributeValue("title", null, atts);
      // Display defaults to "document", which also makes equals and hashCode ignore the title.
      this.display = getAttributeValue("display", "document", atts);
      this.level = getAttributeValue("level", null, atts);

      this.targetHref = getAttributeValue("href", null, atts);
      this.config = getAttributeValue("config", null, atts);
      if (this.targetHref != null)
        this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
    }
  }

  /**
   * Parses a reversexref element. The fragment argument becomes the target fragment and the frag
   * attribute becomes the source fragment. The forward-prefixed attributes describe the forward
   * xref, while type and title describe the reverse side. No target URI, href or docid is set
   * here.
   */
  public XRef(
    URI source,
    String fragment,
    Attributes atts
  ){
    this.sourceURI = source;
    this.id = getAttributeValue("id", null, atts);
    this.targetFragment = fragment;
    this.xrefType = XRefType.REVERSEXREF;
    this.sourceFragment = getAttributeValue("frag", null, atts);
    this.sourceUriTitle = getAttributeValue("urititle", null, atts);

    this.reverseLink = true;
    this.display = getAttributeValue("forwarddisplay", "document", atts);
    this.reverseType = getAttributeValue("type", "none", atts);
    this.reverseTitle = getAttributeValue("title", null, atts);
    this.type = getAttributeValue("forwardtype", "none", atts);
    this.targetTitle = getAttributeValue("forwardtitle", null, atts);

    this.labels = atts.getValue("labels") == null ? new String[0] : Strings.split(atts.getValue("labels"), ',');

    this.level = getAttributeValue("level", null, atts);
    this.config = getAttributeValue("config", null, atts);

    this.isNew = true;
    this.isOld = false;
  }


  /**
   * Shallow copy: the labels array, attribute list, URIs and XLink are shared with the original.
   * The id and targetFragmentMissing fields are not copied, so the copy has a null id and an
   * unflagged fragment.
   */
  public XRef(XRef xref) {
    this.sourceURI = xref.sourceURI;
    this.sourceFragment = xref.sourceFragment;
    this.sourceUriTitle = xref.sourceUriTitle;
    this.xrefType = xref.xrefType;
    this.targetTitle = xref.targetTitle;
    this.targetFragment = xref.targetFragment;
    this.reverseLink = xref.reverseLink;
    this.display = xref.display;
    this.type = xref.type;
    this.reverseType = xref.reverseType;
    this.reverseTitle = xref.reverseTitle;
    this.labels = xref.labels;
    this.targetDocid = xref.targetDocid;
    this.targetHref = xref.targetHref;
    this.level = xref.level;

    this.targetUriid = xref.targetUriid;
    this.isNew = xref.isNew;
    this.isOld = xref.isOld;
    this.content = xref.content;
    this.targetUri = xref.targetUri;
    this.wasModified = xref.wasModified;
    this.xlink = xref.xlink;
    this.imageOrLinkAttributes = xref.imageOrLinkAttributes;
    this.config = xref.config;
    this.warning = xref.warning;
  }


  /**
   * Rebuilds an xref from a stored XLink. Locators whose role starts with "xref-source" supply the
   * source side, and every other locator with a role supplies the target. If several locators
   * match, the last one of each kind wins.
   */
  public XRef(
    XLink xl){

    URI target = null;
    URI source = null;
    String sourceFrag = null;
    String targetFrag = null;
    String thetype = null;
    String title = null;
    String revTitle = null;
    Iterator<LocatorForXLink> lfxs = xl.getLocatorsForXLink();
    boolean reverseXRef = false;

    while(lfxs.hasNext()){

      LocatorForXLink lfx = lfxs.next();

      // Locators without a role are ignored entirely.
      if (lfx.getRole() == null)
        continue;

      Locator loc = lfx.getLocator();

      if(lfx.getRole().startsWith("xref-source")){

        source = loc.getURI();
        sourceFrag = loc.getFragment();
        thetype = lfx.getLabel();
        revTitle = lfx.getTitle();
        // A source role ending in "-link" marks the xref as having a reverse link.
        reverseXRef = lfx.getRole().endsWith("-link");

      } else {

        target = loc.getURI();
        targetFrag = loc.getFragment();
        title = lfx.getTitle();

      }
    }

    this.sourceFragment = sourceFrag;
    this.sourceUriTitle = null;
    this.targetUri = target;
    this.targetTitle = "".equals(title)? null : title;
    this.targetFragment = "".equals(targetFrag)? null : targetFrag;
    this.reverseLink = reverseXRef;
    // Display is the content role from index 5 on: a role of "abcdefgh" gives "fgh". A null role
    // or one of five characters or fewer gives null.
    this.display = xl.getContentRole() != null && xl.getContentRole().length() > 5 ? xl.getContentRole().substring(5) : null;
    this.type = thetype == null ? "none" : thetype;
    this.reverseType = "none";

    this.isNew = false;
    this.isOld = false;
    this.reverseTitle = revTitle;

    this.labels = Labels.getLabels(xl);

    // Only the "image" and "link" labels map to those kinds. Everything else becomes UNKNOWN, and
    // the attribute list for it stays null.
    if (IMAGE.equals(thetype)) {
      this.xrefType = XRefType.IMAGE;
      this.imageOrLinkAttributes = new ArrayList<>();
    } else if (LINK.equals(thetype)) {
      this.xrefType = XRefType.LINK;
      this.imageOrLinkAttributes = new ArrayList<>();
    } else {
      this.xrefType = XRefType.UNKNOWN;
    }

    this.content = null;
    this.sourceURI = source;
    this.level = getLevelFromXlink(xl);
    this.config = getConfigFromXlink(xl);

    this.xlink = xl;

  }


  /**
   * A missing or empty attribute yields the default. Otherwise each tab, newline and carriage
   * return becomes a space, so "a\tb" becomes "a b".
   */
  private @Nullable static String getAttributeValue(String name, @Nullable String def, Attributes atts){

    String v = atts.getValue(name);
    if (v == null || v.isEmpty())
      return def;
    else
      return v.replaceAll("[\t\n\r]"," ");
  }

  public void setContent(
    String cont
  ){
    this.content = cont;
  }

  /**
   * Reports no target when the fragment check failed, even though targetUri is still held.
   */
  public @Nullable URI getTargetURI(){

    return this.targetFragmentMissing ? null : targetUri;

  }

  public @Nullable String getTargetURIId(){ return this.targetUriid; }

  public URI getSourceURI(){ return this.sourceURI; }

  /**
   * Tries the href, then the docid, then the uriid, and each step runs only if the target is still
   * unresolved. searched records whether any key was present, and each step's exception message is
   * kept for the warning. The fragment is checked afterwards for every xref type.
   */
  public void retrieveTarget(
    Database db,
    String scheme,
    String host,
    Integer port,
    String basePath,
    URLCreator urlCreator
  ){
    this.warning = null;

    boolean searched = false;
    String hrefFailed = null;
    String docidFailed = null;
    String uriidFailed = null;
    String fragmentFailed = null;

    boolean hrefSuccess = false;
    boolean docidSuccess = false;
    boolean uriidSuccess = false;

    // try by href first
    if (this.targetUri == null) {
      // A thrown failure still counts as a search, so the "must be specified" warning is not
      // issued.
      try {
        searched = retrieveTargetWithHRef(db, scheme, host, port, basePath, urlCreator);
        hrefSuccess = this.targetUri != null;
      } catch (FoundationException ex) {
        hrefFailed = ex.getMessage();
        searched = true;
      }
    }

    // then by documentid
    if (this.targetUri == null) {
      try {
        // The lookup runs before the OR, so an earlier true result in searched is kept and never
        // skips this call.
        searched = retrieveTargetWithDocID(db, host) || searched;
        docidSuccess = this.targetUri != null;
      } catch (FoundationException ex) {
        docidFailed = ex.getMessage();
        searched = true;
      }
    }

    // then by uriid
    if (this.targetUri == null) {
      try {
        searched = retrieveTargetWithURIID(db) || searched;
        uriidSuccess = this.targetUri != null;
      } catch (FoundationException ex) {
        uriidFailed = ex.getMessage();
        searched = true;
      }
    }

    // retrieveTargetFragment validates the fragment, except that URL fragments are valid only if they URL-encode
    // legally
    if (this.xrefType == XRefType.LINK && this.targetFragment != null) {
      // Link fragments are only checked for syntax, not against stored fragments. Failing that
      // check drops the resolved target altogether, whereas other types keep it and only set
      // targetFragmentMissing.
      if (this.targetFragment.length() > 250 ) {
        fragmentFailed = "URL fragment too long: '#" + this.targetFragment + "'";
        this.targetUri = null;
      } else if (!URL_FRAGMENT.matcher(this.targetFragment).matches()) {
        fragmentFailed = "URL fragment invalid: '#" + this.targetFragment + "'";
        this.targetUri = null;
      }
    } else if (!retrieveTargetFragment(db)) {
      // This branch applies to every non-link xref, including links with a null fragment.
      fragmentFailed = "Failed to find xref fragment: '" + this.targetFragment + "'";
      this.targetFragmentMissing = true;
    }

    // No key was present at all. For an image the warning reads "one of docid, src or uriid must
    // be specified", with the source URIID appended when known.
    if (!searched) {
      String pathAtt = this.xrefType == XRefType.LINK? "href" : (this.xrefType == XRefType.IMAGE? "docid, src" : "docid, href");
      this.warning = "Failed to retrieve document, one of " + pathAtt + " or uriid must be specified";
      if (this.sourceURI != null)
        this.warning += " (URIID " + this.sourceURI.getId() + ")";
    }
    else if ((this.xrefType != XRefType.LINK || this.targetHref == null || !this.targetHref.startsWith("mailto:")) &&
        (hrefFailed != null || uriidFailed != null || docidFailed != null)) {

      // Mailto links are exempt from this warning. Example of the text it builds: "Failed to
      // retrieve document with full path '/a.psml', ID 'x' but succeeded using uriid 12 (URIID
      // 5)". A uriid failure is joined with " and " rather than a comma.
      this.warning = "Failed to retrieve " +
          (this.xrefType == XRefType.LINK? "URL" : (this.xrefType == XRefType.IMAGE? "image" : "document")) + " with ";
      boolean comma = false;
      if (hrefFailed != null) {
        this.warning += hrefFailed;
        comma = true;
      }
      if (docidFailed != null) {
        if (comma) {
          this.warning += ", ";
        }
        this.warning += docidFailed;
        comma = true;
      }
      if (uriidFailed != null) {
        if (comma)
          this.warning += " and ";
        this.warning += uriidFailed;
      }
      if (hrefSuccess) {
        this.warning += " but succeeded using path " + this.targetHref;
      }
      if (docidSuccess) {
        this.warning += " but succeeded using docid " + this.targetDocid;
      }
      if (uriidSuccess) {
        this.warning += " but succeeded using uriid " + this.targetUriid;
      }
      if (this.sourceURI != null)
        this.warning += " (URIID " + this.sourceURI.getId() + ")";
    }
    // A fragment failure is appended after any retrieval warning with ", ", or stands alone when
    // there is none.
    if (fragmentFailed != null) {
      if (this.warning == null)
        this.warning = "";
      else
        this.warning += ", ";
      this.warning += fragmentFailed;
    }
  }

  /**
   * Looks the docid up for the given host. It returns false only when no docid is set, and throws
   * when the lookup fails, finds nothing or finds a non-image for an image xref.
   */
  private boolean retrieveTargetWithDocID(
    Database db,
    String host
  ) throws FoundationException {

    if (this.targetDocid == null)
      return false;

    try {
      this.targetUri = DatabaseQuery.getUriByHostDocumentID(db, host, this.targetDocid);
    } catch (QueryFailedException ex) {
      throw new FoundationException("ID '" + this.targetDocid + "': " + ex.getMessage(), null);
    }

    if (this.targetUri == null) {
      throw new FoundationException("ID '" + this.targetDocid + "'");
    }

    checkForImage("ID '" + this.targetDocid + "'");

    // A uriid attribute of "12" and a found URI with id 12 leave wasModified false, while an id of
    // 13 sets it.
    this.wasModified = this.targetUriid == null || !this.targetUriid.equals(String.valueOf(this.targetUri.getId()));

    return true;
  }

  /**
   * Unlike the href and docid paths, this path leaves wasModified unchanged, since the target came
   * from the uriid itself.
   */
  public boolean retrieveTargetWithURIID(
    Database db
  ) throws FoundationException {

    if (this.targetUriid == null)
      return false;

    try {
      // A non-numeric uriid such as "abc" is reported as "is not supported".
      this.targetUri = DatabaseQuery.getURIById(db, Long.parseLong(this.targetUriid));
    } catch (NumberFormatException ex) {
      throw new FoundationException("URIID '" + this.targetUriid + "': is not supported");
    } catch (QueryFailedException ex) {
      throw new FoundationException("URIID '" + this.targetUriid + "': " + ex.getMessage());
    }

    if (this.targetUri == null) {
      throw new FoundationException("URIID '" + this.targetUriid + "'");
    }

    checkForImage("URIID '" + this.targetUriid + "'");
    checkForURL("URIID '" + this.targetUriid + "'");

    return true;
  }


  /**
   * Chooses a lookup from the href's form: a lone "#", an image path that embeds a URI id, an
   * external link URL, an absolute path, a full http(s) URL, or a path relative to basePath. Each
   * form throws with a prefix naming it, so retrieveTarget can report which form failed.
   */
  private boolean retrieveTargetWithHRef(
     Database db, String scheme, String host, Integer port, String basePath, URLCreator urlCreator
  ) throws FoundationException {

    if (this.targetHref == null)
      return false;

    String siteprefix = GlobalSettings.getSitePrefix();

    // A lone "#" points the xref at its own source document.
    if ("#".equals(this.targetHref)) {
      this.targetUri = this.sourceURI;
    } else {
      // Any other fragment-only href has no document to resolve against.
      if (this.targetHref.startsWith("#")) {
        throw new FoundationException("relative path '" + this.targetHref + "'");

      // the image path is the URIID instead of a path
      } else if (this.xrefType == XRefType.IMAGE && this.targetHref.startsWith(siteprefix + "/uri/")) {
        // With a site prefix of "/ps", "/ps/uri/42.png" gives "42.png" after skipping the prefix
        // and the five characters of "/uri/", then "42". A dot at index 0 is not stripped, which
        // makes the number parse fail.
        String uriid = this.targetHref.substring(siteprefix.length() + 5);
        if (uriid.indexOf('.') > 0) {
          uriid = uriid.substring(0, uriid.indexOf('.'));
        }
        try {
          this.targetUri = DatabaseQuery.getURIById(db, Long.parseLong(uriid));
        } catch (NumberFormatException ex) {
          throw new FoundationException("image path '" + this.targetHref + "': is not supported");
        } catch (QueryFailedException ex) {
          throw new FoundationException("image path '" + this.targetHref + "': " + ex.getMessage());
        }

        if (this.targetUri == null) {
          throw new FoundationException("image path '" + this.targetHref + "'", null);
        }

        checkForImage("full path '" + this.targetHref + "'");

      } else if (this.xrefType == XRefType.LINK) {
        // An unknown external URL is created through urlCreator when one is supplied. Without one,
        // or when the URL is not external, the lookup fails.
        URL url;
        try {
          url = RuleUtils.urlEncodeNormalize(this.targetHref);
          this.targetUri = URIRule.getURIByURL(db, url);
        } catch (DatabaseException | MalformedURLException e) {
          throw new FoundationException("URL '" + this.targetHref + "': " + e.getMessage());
        }
        // URLCreator.create runs only after the URL has been checked as external, so internal
        // addresses are never created here.
        if (this.targetUri == null) {
          if (urlCreator == null)
            throw new FoundationException("URL '" + this.targetHref + "'");

          if (!URIRule.isExternal(url, db)) {
            throw new FoundationException("URL '" + this.targetHref + "': the target is not an external URL");
          }
          this.targetUri = urlCreator.create(this.targetHref, db, true);
        } else if (!URIs.isExternal(this.targetUri)) {
          // A known URI that is internal cannot be the target of a link.
          this.targetUri = null;
          throw new FoundationException("URL '" + this.targetHref + "': the target is not an external URL");
        }

      } else if (this.targetHref.startsWith("/")) {

        // A path starting with "/" is looked up on the same scheme, host and port as the source.
        try {
          this.targetUri =
              DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, this.targetHref);
        } catch (QueryFailedException ex) {
          throw new FoundationException("full path '" + this.targetHref + "': " + ex.getMessage());
        }

        if (this.targetUri == null) {
          throw new FoundationException("full path '" + this.targetHref + "'", null);
        }

        checkForImage("full path '" + this.targetHref + "'");

      } else if (this.targetHref.startsWith("http://") || this.targetHref.startsWith("https://")) {
        // A full http or https URL on an xref or image is matched against existing URIs only and
        // is never created.
        try {
          URL url = RuleUtils.urlEncodeNormalize(this.targetHref);
          this.targetUri = URIRule.getURIByURL(db, url);
        } catch (DatabaseException | MalformedURLException e) {
          throw new FoundationException("URL '" + this.targetHref + "': " + e.getMessage());
        }
        if (this.targetUri == null) {
          throw new FoundationException("URL '" + this.targetHref + "'");
        }
        checkForImage("URL '" + this.targetHref + "'");

      } else {

        // A relative href is joined to basePath and its "../" segments are collapsed before
        // lookup.
        try {
          this.targetUri =
              DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, computeURIFullPath(basePath, this.targetHref));
        } catch (DatabaseException ex) {
          throw new FoundationException("relative path '" + this.targetHref + "': " + ex.getMessage());
        }
        if (this.targetUri == null) {
          throw new FoundationException("relative path '" + this.targetHref + "'");
        }

        checkForImage("relative path '" + this.targetHref + "'");
      }
    }
    // The same uriid comparison as the docid path: a stored "12" against a found id 12 leaves the
    // flag false.
    this.wasModified = this.targetUriid == null || !this.targetUriid.equals(String.valueOf(this.targetUri.getId()));
    return true;
  }


  /**
   * Returns true, meaning not missing, when there is no target, the fragment is "default", or the
   * target has no default group or fragment list. Otherwise the fragment must match a stored one,
   * ignoring case. A null fragment on a resolved target never matches, so it is reported missing.
   */
  private boolean retrieveTargetFragment(
    Database db
  ){

    if (this.targetUri == null || "default".equals(this.targetFragment))
      return true;

    Group group = URIRule.getDefaultGroupForURI(this.targetUri);
    if (group == null)
      return true;

    List<String> frags = URIRule.loadFragments(this.targetUri, group, true, db);
    if (frags == null)
      return true;

    boolean found = false;

    if (frags != null) {
      for (String frag : frags) {
        // "Intro" matches a stored "intro", and the stored spelling replaces it.
        if (frag.equalsIgnoreCase(this.targetFragment)) {
          // correct any incorrect case
          this.targetFragment = frag;
          found = true;
          break;
        }
      }
    }
    return found;

  }

  /**
   * Applies only to images. A media type of "image/png" passes, while "application/pdf" or no type
   * clears the target and throws.
   */
  private void checkForImage(
    String prefix
  ) throws FoundationException {

    if (this.targetUri == null || this.xrefType != XRefType.IMAGE)
      return;

    if (this.targetUri.getType() == null || !this.targetUri.getType().startsWith("image/")) {
      this.targetUri = null;
      throw new FoundationException(prefix + ": the target is not an image");
    }

  }

  /**
   * Applies only to links: the uriid must point at an external URI, otherwise the target is
   * cleared.
   */
  private void checkForURL(
    String prefix
  ) throws FoundationException {

    if (this.targetUri == null || this.xrefType != XRefType.LINK)
      return;

    if (!URIs.isExternal(this.targetUri)) {
      this.targetUri = null;
      throw new FoundationException(prefix + ": the target is not an external URL");
    }

  }

  public String getWarning() {
    return this.warning;
  }

  public String getSourceFragment(){

    return this.sourceFragment;

  }

  public boolean wasModified(){ return this.wasModified; }

  public void setAdd(boolean add){
    this.isNew = add;
  }

  public boolean getAdd(){
    return this.isNew;
  }

  public void setDel(boolean del){ this.isOld = del; }

  public boolean getDel(){ return this.isOld; }

  public void setXLink(XLink xl){ this.xlink = xl; }

  public void setTargetUri(URI turi){ this.targetUri = turi; }

  public XLink getXLink(){ return this.xlink; }

  public String getType(){ return this.type; }

  public boolean isImage(){ return this.xrefType == XRefType.IMAGE; }

  public boolean isLink(){ return this.xrefType == XRefType.LINK; }

  public boolean isAlternate(){ return "alternate".equals(this.type); }

  public String getReverseType(){return this.reverseType;}

  public @Nullable String getDisplay(){ return this.display; }

  public boolean getReverseLink(){ return this.reverseLink; }

  public String getReverseTitle(){
    return this.reverseTitle;
  }

  public String getLevel(){
    return this.level;
  }

  public @Nullable String getConfig(){ return this.config; }

  public @Nullable String getTargetFragment(){
    return this.targetFragment;
  }

  public @Nullable String getTargetHref(){
    return this.targetHref;
  }

  public @Nullable String getTitle(){ return this.targetTitle; }

  public void setTitle(String title){ this.targetTitle = ("".equals(title)? null : title); }

  /**
   * Null while unresolved or while the fragment is missing, which also makes equals treat such
   * xrefs as having no target.
   */
  public @Nullable Long getUriid(){ return this.targetUri == null || this.targetFragmentMissing ? null : this.targetUri.getId(); }

  public String[] getLabels(){ return this.labels; }

  /**
   * Compares the fields pairwise, where two nulls are equal and one null is unequal. Fragments are
   * trimmed first, and types and reverse types ignore case. The uriid comes from getUriid, so a
   * missing fragment counts as no target.
   */
  public boolean equals(Object x){

    if (!(x instanceof XRef))
      return false;

    XRef xr = (XRef) x;

    if (xr.getTargetFragment() != null && this.targetFragment != null) {
      if (!xr.getTargetFragment().trim().equals(this.targetFragment.trim())) {
        return false;
      }
    } else if(xr.getTargetFragment() != null ||
      this.targetFragment != null){
      return false;
    }

    if (xr.getDisplay() != null && this.display != null) {
      if (!xr.getDisplay().equals(this.display)) {
        return false;
      }
    } else if(xr.getDisplay() != null ||
      this.display != null){
      return false;
    }

    if (xr.getUriid() != null &&
      this.getUriid() != null) {
      if (!xr.getUriid().equals(this.getUriid())) {
        return false;
      }
    } else if(xr.getUriid() != null ||
      this.getUriid() != null){
      return false;
    }

    // Display has already been compared above, so testing this object's display gives the same
    // answer as testing the other one.
    if (!"document".equals(this.display)) {
      if (xr.getTitle() != null &&
        this.targetTitle != null) {
        if (!xr.getTitle().equals(this.targetTitle)) {
          return false;
        }
      } else if (xr.getTitle() != null ||
        this.targetTitle != null) {
        return false;
      }
    }

    // comparing embed with include
    if (xr.getType() != null &&
      this.type != null) {
      // A few different type names still count as equal, and the names must match case exactly:
      // "Include" equals "none" or "embed", but "include" against "none" returns false. "Replace"
      // behaves like "Include", and "Transclude" and "Embed" equal only "none".
      if (!xr.getType().equalsIgnoreCase(this.type)) {
        if (!("Include".equals(this.type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType()))) &&
            !("Include".equals(xr.getType()) && ("embed".equals(this.type) || "none".equals(this.type))) &&
            !("Replace".equals(this.type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType()))) &&
            !("Replace".equals(xr.getType()) && ("embed".equals(this.type) || "none".equals(this.type))) &&
            !(("Transclude".equals(this.type) || "Embed".equals(this.type)) && "none".equals(xr.getType())) &&
            !(("Transclude".equals(xr.getType()) || "Embed".equals(xr.getType())) && "none".equals(this.type))) {
          return false;
        }
      }
    } else if(xr.getType() != null ||
      this.type != null){
      return false;
    }

    // The reverse title and type matter only with a reverse link. The reverseLink values
    // themselves are compared further down.
    if(this.reverseLink){

      if (xr.getReverseTitle() != null &&
          this.reverseTitle != null) {
        if (!xr.getReverseTitle().equals(this.reverseTitle)) {
          return false;
        }
      } else if(xr.getReverseTitle() != null ||
          this.reverseTitle != null){
        return false;
      }

      if (xr.getReverseType() != null &&
        this.reverseType != null) {
        if (!xr.getReverseType().equalsIgnoreCase(this.reverseType)) {
          return false;
        }
      } else if(xr.getReverseType() != null ||
          this.reverseType != null){
        return false;
      }

    }

    // Order matters: labels "a,b" and "b,a" are unequal.
    if (xr.getLabels() != null && this.labels != null) {
      if (!Arrays.equals(xr.getLabels(), this.labels)) {
        return false;
      }
    } else if (xr.getLabels() != null || this.labels != null) {
      return false;
    }

    if (xr.getLevel() != null &&
        this.level != null) {
      if(!this.level.equals(xr.getLevel())){
        return false;
      }
    } else if (xr.getLevel() != null ||
        this.level != null){
      return false;
    }

    if (xr.config != null &&
      this.config != null) {
      if(!xr.config.equals(config)){
        return false;
      }
    } else if(xr.config != null ||
      this.config != null){
      return false;
    }

    if(this.reverseLink != xr.getReverseLink()){
      return false;
    }

    // Only the add flag takes part in equality; the delete flag does not.
    return xr.getAdd() == this.isNew;
  }

  /**
   * Combines only fields that equals compares. Type adds a fixed 3 whenever it is present, so
   * types that equals treats as the same do not give different hashes. The title is skipped for
   * display "document", as equals does.
   */
  public int hashCode(){

    return
      (this.display != null? this.display.hashCode()*11 : 0) +
      (this.targetFragment != null? this.targetFragment.hashCode()*13 : 0) +
      (this.targetTitle != null && !"document".equals(this.display)? this.targetTitle.hashCode()*7 : 0) +
      (this.reverseLink? 5 : 0) +
      (this.reverseType != null? this.reverseType.hashCode()*29 : 0) +
      (this.type != null? 3 : 0) +
      (this.level != null? this.level.hashCode()*17 : 0) +
      (this.reverseTitle != null? this.reverseTitle.hashCode()*23 : 0) +
      (this.config != null? this.config.hashCode()*31 : 0);
  }

  public String toString(){

    return this.xrefType + " xref with " +
      "target_title = " + this.targetTitle + " " +
      "target_uriid = " + this.targetUriid + " " +
      "target_loc_frag = " + this.targetFragment + " " +
      "target_docid = " + this.targetDocid + " " +
      "target_href = " + this.targetHref + " " +
      "target_reverselink = " + this.reverseLink + " " +
      "reverse_title = " + this.reverseTitle + " " +
      "target_display = " + this.display + " " +
      "target_type = " + this.type + " " +
      "level = " + this.level + " " +
      "labels = " + Arrays.toString(this.labels) + " " +
      "labels.length = " + this.labels.length + " " +
      "reverse_target_type = " + this.reverseType + " " +
      "target_add = " + this.isNew + " " +
      "target_del = " + this.isOld ;

  }

  public void reverseXRefToPSML(XMLWriter xml) throws IOException {

    reverseXRefToPSML(xml, true);
  }

  /**
   * Writes the reverse side as seen from the target: the source document's uriid, href, title,
   * labels, docid, media type and style config, then this link's reverse and forward properties.
   * With close false the element is left open for the caller.
   */
  public void reverseXRefToPSML(XMLWriter xml, boolean close) throws IOException {

    if (!this.reverseLink)
      return;

    xml.openElement("reversexref");
    // Nothing about the source is written when the source URI is null, as it can be for an XLink
    // without a source locator.
    if (this.sourceURI != null) {
      xml.attribute("uriid", String.valueOf(this.sourceURI.getId()));
      // External sources get their full URI string and an external marker, while internal ones get
      // only their path. The style config is named urltype or documenttype to match.
      boolean external = URIs.isExternal(this.sourceURI);
      if (external) {
        xml.attribute("external", "true");
        xml.attribute("href", URIs.getURIString(this.sourceURI));
      } else {
        xml.attribute("href", this.sourceURI.getPath());
      }
      xml.attribute("frag", this.sourceFragment);
      // A urititle read from a parsed reversexref takes precedence over the source's current
      // display title.
      String docTitle = this.sourceUriTitle != null ? this.sourceUriTitle : this.sourceURI.getDisplayTitle();
      String docLabels = this.sourceURI.getLabels();
      xml.attribute("urititle", docTitle);
      if (docLabels != null)
        xml.attribute("urilabels", docLabels);

      if (this.sourceURI.getDocID() != null)
      {
        xml.attribute("docid", this.sourceURI.getDocID());
      }
      if (this.sourceURI.getType() != null)
      {
        xml.attribute("mediatype", this.sourceURI.getType());
      }

      String doctype = URIRule.getStyleConfig(this.sourceURI);
      if (!Strings.isEmpty(doctype))
        xml.attribute(external? "urltype" : "documenttype", doctype);
      if (URIRule.isArchived(this.sourceURI)) {
        xml.attribute("archived", "true");
      }
    }
    // A stored XLink's id takes precedence over a parsed id.
    if (this.xlink != null)
      xml.attribute("id", String.valueOf(this.xlink.getId()));
    else if (this.id != null)
      xml.attribute("id", this.id);
    xml.attribute("title", this.reverseTitle);
    if (this.config != null)
      xml.attribute("config", this.config);
    xml.attribute("type", normaliseTypeForPSML(this.reverseType));
    xml.attribute("forwardtype", normaliseTypeForPSML(this.type));
    if (!Strings.isEmpty(this.targetTitle))
      xml.attribute("forwardtitle", this.targetTitle);
    if (this.display != null)
      xml.attribute("forwarddisplay", this.display);
    xml.attribute("forwardfrag", this.targetFragment);
    if (this.level != null)
      xml.attribute("level", this.level);
    if (this.labels != null && this.labels.length > 0)
      xml.attribute("labels", String.join(",", this.labels));
    if (close)
      xml.closeElement();
  }

  /**
   * Normalises a type for writing to PSML.
   *
   * @param type A type name
   *
   * @return the lower-case type if recognised, "none" if empty, otherwise "embed"
   */
  private static String normaliseTypeForPSML(@Nullable String type) {
    if (type == null || type.isEmpty())
      return "none";
    // For example, "IMAGE" becomes "image", while "Include" is not in the list and becomes
    // "embed".
    String newtype = type.toLowerCase();
    if ("none".equals(newtype) || IMAGE.equals(newtype) || LINK.equals(newtype) || "embed".equals(newtype)
        || "transclude".equals(newtype) || "alternate".equals(newtype) || "math".equals(newtype))
      return newtype;
    return "embed";
  }

  /**
   * Writes the generic xref element even for images and links, and not in database format.
   */
  public void xRefToPSML(XMLWriter xml, Database db, boolean close) throws IOException {
    xRefToPSML(xml, db, close, false, true);
  }

  /**
   * Writes the image, link or xref element that matches the type.
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, boolean close, boolean dbformat) throws IOException {
    xRefToPSML(xml, db, close, dbformat, false);
  }

  /**
   * Writes the target's resolved details when targetUri is set, otherwise the raw href or src and
   * docid. dbformat leaves out the id, unresolved, archived, urititle, urilabels, mediatype,
   * documenttype and reversefrag attributes. xrefElement forces the generic xref layout.
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, boolean close, boolean dbformat, boolean xrefElement) throws IOException {

    xml.openElement(xrefElement ? "xref" : this.xrefType.toPSMLElement());

    if (this.xrefType == XRefType.IMAGE && !xrefElement) {
      if (this.targetUri != null) {

        xml.attribute("src", this.targetUri.getPath());
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
        if (this.targetUri.getDocID() != null)
        {
          xml.attribute("docid", this.targetUri.getDocID());
        }
        if (!dbformat && URIRule.isArchived(this.targetUri)) {
          xml.attribute("archived", "true");
        }
      } else {
        if (!dbformat)
          xml.attribute("unresolved", "true");
        if (this.targetHref != null)
          xml.attribute("src", this.targetHref);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
      if (this.labels != null && this.labels.length > 0)
        xml.attribute("labels", String.join(",", this.labels));
      // Each stored entry splits at its first '=', so "alt=a=b" writes alt with the value "a=b".
      for (String att : this.imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
 } else if (this.xrefType == XRefType.LINK && !xrefElement) {
        // A null or "default" fragment adds nothing, while "intro" appends "#intro" to the href.
        String frag = this.targetFragment != null && !"default".equals(this.targetFragment) ? "#" + this.targetFragment : "";
        if (this.targetUri != null) {
          xml.attribute("href", URIs.getURIString(this.targetUri) + frag);
          xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
          if (!dbformat && URIRule.isArchived(this.targetUri)) {
            xml.attribute("archived", "true");
          }
        } else {
          if (!dbformat)
            xml.attribute("unresolved", "true");
          if (this.targetHref != null) {
            xml.attribute("href", this.targetHref + frag);
          } else if (!frag.isEmpty())
            xml.attribute("href", frag);
        }
        if (!frag.isEmpty())
          xml.attribute("frag", this.targetFragment);
        if (this.labels != null && this.labels.length > 0)
          xml.attribute("labels", String.join(",", this.labels));
        for (String att : this.imageOrLinkAttributes) {
          String name = att.substring(0, att.indexOf('='));
          String value = att.substring(1 + att.indexOf('='));
          xml.attribute(name, value);
        }
        // In database format with empty content, the resolved target's title becomes the link
        // text. Otherwise the stored content is written as XML, even when it is null.
        if (Strings.isEmpty(this.content) && dbformat && this.targetUri != null)
          xml.writeText(this.targetUri.getDisplayTitle());
        else
          xml.writeXML(this.content);

    } else {
      // Here "unresolved" means the xref has no id, not that its target is missing.
      if (!dbformat) {
        if (this.xlink != null)
          xml.attribute("id", String.valueOf(this.xlink.getId()));
        else if (this.id != null)
          xml.attribute("id", this.id);
        else
          xml.attribute("unresolved", "true");
      }
      if (this.targetTitle != null)
        xml.attribute("title", this.targetTitle);
      xml.attribute("frag", this.targetFragment);
      if (!dbformat && this.sourceFragment != null) {
        xml.attribute("reversefrag", this.sourceFragment);
      }
      if (this.reverseLink) {
        xml.attribute("reversetitle", this.reverseTitle);
        xml.attribute("reverselink", "true");
        if (this.reverseType != null)
          xml.attribute("reversetype", normaliseTypeForPSML(this.reverseType));
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", this.display);
      if (this.level != null) {
        xml.attribute("level", this.level);
      }
      if (this.config != null) {
        xml.attribute("config", this.config);
      }
      if (this.type != null)
        xml.attribute("type", normaliseTypeForPSML(this.type));
      if (this.labels != null && this.labels.length > 0)
        xml.attribute("labels", String.join(",", this.labels));
      // Stays null while the target is unresolved; the document display modes below are used only
      // when the target URI is set.
      String docTitle = null;
      if (this.targetUri != null)
      {
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));

        if (URIs.isExternal(this.targetUri)) {
          xml.attribute("external", "true");
          xml.attribute("href", URIs.getURIString(this.targetUri));
        } else {
          xml.attribute("href", this.targetUri.getPath());
        }
        if (this.targetUri.getDocID() != null)
        {
          xml.attribute("docid", this.targetUri.getDocID());
        }
        docTitle = this.targetUri.getDisplayTitle();
        String docLabels = this.targetUri.getLabels();
        if(!dbformat){
          xml.attribute("urititle", docTitle);
          if (docLabels != null)
            xml.attribute("urilabels", docLabels);
          String uritype = this.targetUri.getType();
          if(uritype != null && !uritype.isEmpty()) {
            xml.attribute("mediatype", uritype);
          }
          String doctype = URIRule.getStyleConfig(this.targetUri);
          if(doctype != null && !doctype.isEmpty()) {
            xml.attribute("documenttype", doctype);
          }
          if (URIRule.isArchived(this.targetUri)) {
            xml.attribute("archived", "true");
          }
        }
      } else {
        if (this.targetHref != null)
          xml.attribute("href", this.targetHref);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
      // Body text is written only when the element is closed here.
      if (close) {
        // With document title "Guide": "document+manual" with title "Intro" gives "Guide: Intro",
        // "document+fragment" with fragment "intro" gives "Guide: intro", and other document
        // displays give "Guide".
        if (this.display != null && this.display.startsWith("document") && this.targetUri != null) {
          if ("document+manual".equals(this.display) && this.targetTitle != null) {
            xml.writeText(docTitle + ": " + this.targetTitle);
          } else if ("document+fragment".equals(this.display)) {
            xml.writeText(docTitle + ": " + this.targetFragment);
          } else {
            xml.writeText(docTitle);
          }
        } else if ("manual".equals(this.display) && this.targetTitle != null) {
          xml.writeText(this.targetTitle);
        } else if ("template".equals(this.display)) {
          // Keeps the stored content, or "untitled", when the title or target is missing, or when
          // the title matches ContentAdjustor.PREFIX_HEADING_PARENTNUMBER and has none of the four
          // document placeholders. Otherwise the title is filled in by templateTitle.
          if (this.targetTitle == null || this.targetUri == null || (!FRAGMENT_DOCUMENT_FILENAME_DOCID.matcher(this.targetTitle).matches() &&
              ContentAdjustor.PREFIX_HEADING_PARENTNUMBER.matcher(this.targetTitle).matches()))
          	xml.writeXML(this.content == null ? "untitled" : this.content);
          else
            xml.writeText(templateTitle());
        } else if (this.content == null || this.content.isEmpty())
          xml.writeText("untitled");
        else
          xml.writeXML(this.content);
      }
    }
    if (close)
      xml.closeElement();
  }

  /**
   * Needs a non-null title and target. With title "{document} - {fragment}", document "Guide" and
   * fragment "2" it gives "Guide - 2". The {prefix}, {heading} and {parentnumber} placeholders
   * each become "x".
   */
  private String templateTitle() {
    return this.targetTitle.replace("{fragment}", this.targetFragment == null ? "" : this.targetFragment)
                           .replace("{document}", this.targetUri.getDisplayTitle())
                           .replace("{filename}", URIRule.getFilenameAsString(this.targetUri.getDecodedPath()))
                           .replace("{docid}", this.targetUri.getDocID() == null ? "" : this.targetUri.getDocID())
                           .replaceAll("\\{(prefix|heading|parentnumber)}", "x");
  }

  /**
   * Writes only the properties that identify the xref, with no ids, archived, urititle or
   * unresolved markers, so two xrefs can be compared by their output. While unresolved it falls
   * back to the raw uriid, href and docid, and it always closes the element.
   */
  public void xRefToPSMLForComparison(XMLWriter xml) throws IOException {

    xml.openElement(this.xrefType.toPSMLElement());

    if (this.labels != null && this.labels.length > 0)
      xml.attribute("labels", String.join(",", this.labels));

    if (this.xrefType == XRefType.IMAGE) {
      if (this.targetUri != null) {
        xml.attribute("src", this.targetUri.getPath());
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
        if (this.targetUri.getDocID() != null)
        {
          xml.attribute("docid", this.targetUri.getDocID());
        }
      } else {
        if (this.targetHref != null)
          xml.attribute("src", this.targetHref);
        if (this.targetUriid != null)
          xml.attribute("uriid", this.targetUriid);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
      for (String att : this.imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else if (this.xrefType == XRefType.LINK) {
      if (this.targetUri != null) {
        xml.attribute("href", URIs.getURIString(this.targetUri));
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
      } else {
        if (this.targetHref != null)
          xml.attribute("href", this.targetHref);
        if (this.targetUriid != null)
          xml.attribute("uriid", this.targetUriid);
      }
      for (String att : this.imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
      if (Strings.isEmpty(this.content) && this.targetUri != null)
        xml.writeText(this.targetUri.getDisplayTitle());
      else
        xml.writeXML(this.content);
    } else {
      xml.attribute("title", this.targetTitle);
      xml.attribute("frag", this.targetFragment);
      if (this.reverseLink) {
        xml.attribute("reverselink", "true");
        xml.attribute("reversetitle", this.reverseTitle);
        if (this.reverseType != null)
          xml.attribute("reversetype", normaliseTypeForPSML(this.reverseType));
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", this.display);
      if (this.type != null)
        xml.attribute("type", normaliseTypeForPSML(this.type));
      if (this.level != null) {
        xml.attribute("level", this.level);
      }
      if (this.config != null) {
        xml.attribute("config", this.config);
      }
      if (this.targetUri != null) {
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));

        if (URIs.isExternal(this.targetUri)) {
          xml.attribute("href", URIs.getURIString(this.targetUri));
        } else {
          xml.attribute("href", this.targetUri.getPath());
        }
        if (this.targetUri.getDocID() != null)
        {
          xml.attribute("docid", this.targetUri.getDocID());
        }
      } else {
        if (this.targetUriid != null)
          xml.attribute("uriid", this.targetUriid);
        if (this.targetHref != null)
          xml.attribute("href", this.targetHref);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
    }
    // Content is written only for template xrefs whose title matches
    // ContentAdjustor.PREFIX_HEADING_PARENTNUMBER, since that text cannot be rebuilt from the
    // target.
    if (this.xrefType == XRefType.XREF && "template".equals(this.display) && !Strings.isEmpty(this.content) && this.targetTitle != null && ContentAdjustor.PREFIX_HEADING_PARENTNUMBER.matcher(this.targetTitle).matches())
      xml.writeXML(this.content);
    xml.closeElement();
  }

  /**
   * Collapses each "/../" together with the segment before it. For example, "/docs/a" and
   * "../b/c.psml" give "/docs/a/../b/c.psml" and then "/docs/b/c.psml".
   */
  private static String computeURIFullPath(String basePath, String hRef) {
    String fullpath = basePath + "/" + hRef;
    int doubledot = fullpath.indexOf("/../");
    while (doubledot != -1) {
      // find previous slash (if any)
      int previousSlash = fullpath.substring(0, doubledot).lastIndexOf('/');
      // A "/../" at the very start, as in "/../x", has no parent segment and is left unchanged.
      if (previousSlash == -1) {
        // no parent segment left, stop
        break;
      }
      fullpath =
          fullpath.substring(0, previousSlash) + fullpath.substring(doubledot + 3);
      doubledot = fullpath.indexOf("/../");
    }
    return fullpath;
  }

  /**
   * Returns the first level entry in the XLink properties, or null when there are no properties or
   * no entry.
   */
  public static @Nullable String getLevelFromXlink(XLink xl) {
    String level = null;
    if (xl.getProperties() != null) {
      Matcher matcher = LEVEL_MATCHER.matcher(xl.getProperties());
      if (matcher.find()) {
        level = matcher.group(2);
      }
    }
    return level;
  }

  /**
   * Returns the first config entry in the same way; the value must end with a pipe to be found.
   */
  public static @Nullable String getConfigFromXlink(XLink xl) {
    String config = null;
    if (xl.getProperties() != null) {
      Matcher matcher = CONFIG_MATCHER.matcher(xl.getProperties());
      if (matcher.find()) {
        config = matcher.group(2);
      }
    }
    return config;
  }
}
