/*
 * Loads the edit history of one fragment of a URI within a group and turns it into Edit objects
 * that can be diffed and printed. loadEdits gets the XLink ids in ascending order. filterRange
 * trims them to the requested id range and sets firstEdit as the baseline state before that range.
 * The remaining ids are then walked from newest to oldest, folding drafts and runs by the same
 * author into one Edit. When there is no history and no start id, the fragment's current content
 * becomes a single edit. The original author is looked up once and cached, and static converters
 * adapt an Edit to the diff token types.
 */
package com.obvavik.base.document;

import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.AttributeToken;
import org.obvavik.diffx.token.impl.XMLAttribute;
import org.obvavik.xmlwriter.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class that loads a tracked fragment.
 */
public class FragmentTracker {

  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentTracker.class);

  private final Database db;

  private final String fragment;

  private final URI uri;

  private final Group group;

  /**
   * Cached result of getOriginalAuthor; originalAuthorLoaded tells "not yet loaded" apart from
   * "loaded and null".
   */
  private @Nullable Member originalAuthor = null;

  private boolean originalAuthorLoaded = false;

  /**
   * Baseline before the returned range, set only inside filterRange, so it stays null until
   * loadEdits has run with a non-empty id list.
   */
  private @Nullable Edit firstEdit = null;

  public FragmentTracker(URI u, String frag, Group g, Database db) {
    this.uri = u;
    this.group = g;
    this.fragment = frag;
    this.db = db;
  }

  /**
   * Fetches this fragment's XLink ids for the URI and group, then applies the range and author
   * grouping of the overload below.
   */
  public List<Edit> loadEdits(long startEditId, long endEditId) throws QueryFailedException {
    List<Long> xlinkids = DatabaseQuery.getXLinkIDsByURIGroupEditsFragment(this.db, this.uri, this.group, this.fragment);
    return loadEdits(xlinkids, startEditId, endEditId);
  }

  /**
   * Get the list of all the edits for this file on the specified branch/group in ascending order
   *
   * @param xlinkids  List of edits id, in ascending order
   *
   * @return the edits list
   * @throws QueryFailedException when the query fails
   */
  public List<Edit> loadEdits(List<Long> xlinkids, long startEditId, long endEditId) throws QueryFailedException {
    // With no history and no lower bound, the current fragment content stands in as the only edit;
    // with a start id and no history, filterRange returns an empty list instead.
    if (xlinkids.isEmpty() && startEditId <= 0) {
      return getOriginalEdit();
    }
    List<Long> alleditids = filterRange(xlinkids, startEditId, endEditId);
    if (alleditids.isEmpty()) {
      return Collections.emptyList();
    }
    // Filled with addFirst while the loop runs backwards, so the result ends up in ascending id
    // order again.
    LinkedList<Edit> byAuthor = new LinkedList<>();
    XLink next = null;
    // Trace for ids 10 and 20 by X and 30 by Y: 30 is added, 20 has a different author and is
    // added, 10 matches 20 and raises its skipped to 1, giving [20 with skipped 1, 30].
    for (int i = alleditids.size() - 1; i >= 0; i--) {
      Long xlinkid = alleditids.get(i);
      XLink xlink = DatabaseQuery.getXLinkById(this.db, xlinkid);
      if (xlink == null) {
        LOGGER.error("Failed to load edit XLink with ID {}", xlinkid);
      } else {
        // Drafts are folded into the newer edit's skipped count, but drafts that come before any
        // kept edit in this walk are dropped without being counted.
        boolean skipit = "Documentation-Draft".equals(xlink.getStatus());
        if (next == null) {
          if (!skipit) {
            byAuthor.addFirst(new Edit(xlink, this.fragment, xlinkAuthor(xlink), this.db));
            next = xlink;
          }
        } else if (skipit || isSameAuthor(xlink, next)) {
          byAuthor.getFirst().skipped++;
        } else {
          byAuthor.addFirst(new Edit(xlink, this.fragment, xlinkAuthor(xlink), this.db));
          next = xlink;
        }
      }
    }
    return byAuthor;
  }

  public @Nullable Edit getFirstEdit() {
    return this.firstEdit;
  }

  /**
   * startIndex is the first id above startEditId and endIndex is the last id at or below
   * endEditId, or the last index when there is no end. For ids 10, 20, 30, 40 with start 15 and
   * end 30, the result is 20 and 30, with 10 as firstEdit.
   */
  private List<Long> filterRange(List<Long> xlinkids, long startEditId, long endEditId) {

      if (xlinkids.isEmpty()) {
        return xlinkids;
      }

      // Assume no start/end in the right place
      int startIndex = -1;
      int endIndex = endEditId > 0 ? -1 : xlinkids.size() -1;

      // Identify 1st and last filtered location
      for (int i = 0; i < xlinkids.size(); i++) {
        long xlinkid = xlinkids.get(i);
        if (startEditId > 0 && xlinkid > startEditId && startIndex == -1) {
          // First location where changes are
          startIndex = i;
        }
        if (endEditId > 0 && xlinkid <= endEditId) {
          // Last location where changes are
          endIndex = i;
        } else if (endEditId > 0) {
          // Past the end of the range, do not go any further
          break;
        }
      }

      // Held outside the try so the failing id can be logged.
      Long xlid = null;
      try {
        // get first edit
        if (startIndex == 0 || startEditId <= 0) {
          xlid = xlinkids.get(0);
          XLink xl = DatabaseQuery.getXLinkById(this.db, xlid);
          if ("Documentation-Original".equals(xl.getContentRole())) {
            this.firstEdit = new Edit(xl, this.fragment, xl.getMember(), null);
            startIndex++;
          } else {
            this.firstEdit = new Edit("<fragment/>", this.fragment, getOriginalAuthor(), this.uri.getDateCreated());
          }
        }

        // An empty range, such as an end id before the first selectable edit, yields no edits.
        if (startIndex > endIndex) {
          return Collections.emptyList();
        }

        // The edit just before the range becomes the baseline and replaces anything set above.
        if (startIndex > 0) {
          xlid = xlinkids.get(startIndex - 1);
          XLink xl = DatabaseQuery.getXLinkById(this.db, xlid);
          this.firstEdit = new Edit(xl, this.fragment, xl.getMember(), null);
        } else if (startIndex == -1 && startEditId > 0) {
          xlid = xlinkids.get(Math.max(endIndex, 0));
          XLink xl = DatabaseQuery.getXLinkById(this.db, xlid);
          this.firstEdit = new Edit(xl, this.fragment, xl.getMember(), null);
          return Collections.emptyList();
        } else if (startIndex == -1) {
          startIndex = 0;
        }

      } catch (QueryFailedException ex) {
        // The failure is only logged and the sublist is still built from the indices computed so
        // far.
        LOGGER.error("Failed to load first edit with ID {}", xlid, ex);
      }

    return xlinkids.subList(startIndex, endIndex + 1);
  }

  /**
   * A null author never matches, so each edit without an author stays separate.
   */
  private boolean isSameAuthor(XLink a, XLink b) throws QueryFailedException {
    Member authorA = xlinkAuthor(a);
    Member authorB = xlinkAuthor(b);
    return authorA != null && authorB != null && authorA.getId().equals(authorB.getId());
  }

  /**
   * An original-role XLink with no member is attributed to the URI's original author.
   */
  private @Nullable Member xlinkAuthor(@Nullable XLink xlink) throws QueryFailedException {
    return xlink == null ? null :
      "Documentation-Original".equals(xlink.getContentRole()) && xlink.getMember() == null ?
        getOriginalAuthor() :
        xlink.getMember();
  }

  private @Nullable Member getOriginalAuthor() throws QueryFailedException {
    if (!this.originalAuthorLoaded) {
      this.originalAuthor = URIRule.getOriginalAuthor(this.uri, this.db);
      this.originalAuthorLoaded = true;
    }
    return this.originalAuthor;
  }

  /**
   * Reads the fragment at release 0 through the content resolver; if reading fails, content stays
   * empty, which getContent later turns into "<fragment/>".
   */
  private List<Edit> getOriginalEdit() throws QueryFailedException {
    String content = "";
    PSMLContentResolver resolver = new PSMLContentResolver(this.db, this.uri, this.group.getName());
    resolver.setFragment(this.fragment, null, false, false);
    resolver.setReleaseId(0L);
    try (InputStream in = resolver.getContent()) {
      content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (URIException | IOException ex) {
      LOGGER.error("Failed to read fragment content from  PSML content resolver", ex);
    }
    return Collections.singletonList(new Edit(content, this.fragment, getOriginalAuthor(), this.uri.getDateCreated()));
  }

  /* Converters */

  public static TrackedContent<Edit> toTrackedContent(Edit edit) {
    return new TrackedContent<>(edit.getContent(), edit);
  }

  public static List<AttributeToken> toOriginAttributes(Edit edit) {
    // Content-only edits have no XLink, so their editid is 0.
    return Collections.singletonList(new XMLAttribute("editid", edit.getEditID().toString()));
  }

  public static String toOriginReference(Edit edit) {
    return edit.getEditID().toString();
  }

  /**
   * Either backed by an XLink, with its content and date taken from it, or by literal content and
   * a creation date. The skipped field counts the older edits and drafts folded into this one by
   * loadEdits.
   */
  public static class Edit implements UniversallyPrintable {
    private final @Nullable XLink xlink;
    private final @Nullable String content;
    private final @Nullable Date createdDate;
    private final @Nullable Member author;
    private final List<XLink> notes;
    private final String fragment;
    private int skipped = 0;

    /* package-local */
    Edit(XLink xl, String fragment, @Nullable Member author, @Nullable Database db) throws QueryFailedException {
      this.xlink = xl;
      this.fragment = fragment;
      if (db != null) {
        this.notes = DatabaseQuery.getRepliesByContentRole(db, xl, new String[] {"Documentation-Note"}, null);
      } else {
        this.notes = Collections.emptyList();
      }
      this.author = author;

      this.content = null;
      this.createdDate = null;
    }

    /* package-local */
    Edit(String content, String fragment, @Nullable Member author, Date created) {
      this.xlink = null;
      this.fragment = fragment;
      this.notes = Collections.emptyList();
      this.author = author;

      this.content = content;
      this.createdDate = created;
    }

    String getContent() {
      // Hidden XLinks and content-only edits yield no XLink content; the content field, null for
      // XLink edits, then falls back to "<fragment/>".
      Content xlContent = this.xlink != null && !"Documentation-Hidden".equals(this.xlink.getContentRole()) ?
              this.xlink.getContentsCol().stream().findFirst().orElse(null) : null;

      if (xlContent != null) {
        // Anything that is not PSML is wrapped in a media-fragment element, so the diff always
        // sees markup.
        if (!"application/vnd.obvavik.psml+xml".equals(xlContent.getType())) {
          return wrapWithMediaFragment(xlContent.getData(), this.fragment, xlContent.getType());
        } else {
          return xlContent.getData();
        }
      } else {
        return Strings.isEmpty(this.content) ? "<fragment/>" : this.content;
      }
    }

    Long getEditID() {
      return this.xlink != null ? this.xlink.getId() : 0L;
    }

    XLink getEdit() {
      return this.xlink;
    }

    private String wrapWithMediaFragment(String data, String fragment, @Nullable String mediatype) {
      if (mediatype == null) {
        return data;
      } else {
        // Types ending in "xml" are inserted as they are, while others, for example "text/plain",
        // are escaped as text.
        return "<media-fragment id='" + XML.escapeAttr(fragment) + "' mediatype='" + XML.escapeAttr(mediatype) + "'>"
          + (mediatype.endsWith("xml") ? data : XML.escape(data))
            + "</media-fragment>";
      }
    }

    @Override
    public void print(OutputPrinter out) {
      boolean isDraft = this.xlink != null && "Documentation-Draft".equals(this.xlink.getStatus());
      boolean isOriginal = this.xlink != null && "Documentation-Original".equals(this.xlink.getContentRole());
      boolean isDeleted = this.xlink != null && "Documentation-Hidden".equals(this.xlink.getContentRole());

      // The object name marks drafts, so readers can tell them apart from ordinary edits.
      out.startObject(isDraft ? "draft" : "edit");
      out.field("id", getEditID().toString());
      // An XLink's own date takes precedence over the stored creation date.
      Date created = this.xlink != null ? this.xlink.getDate() : this.createdDate;
      if (created != null) {
        out.field("created", ISO8601.format(created.getTime(), ISO8601.DATETIME));
      }

      if (isDeleted) {
        out.field("deleted", true);
      }

      if (isOriginal) {
        out.field("original", true);
      }

      if (this.skipped > 0) {
        out.field("skipped", this.skipped);
      }

      // A resolved member is printed in full; otherwise only the XLink's author name is printed,
      // as a fullname element.
      if (this.author != null) {
        printAuthor(this.author, "author", out);
      } else if (this.xlink != null && this.xlink.getAuthorName() != null) {
        out.startObject("author");
        out.field("fullname", this.xlink.getAuthorName(), OutputPrinter.FieldOption.XML_ELEMENT);
        out.endObject();
      }

      // The XLink's modifying member is printed separately as draftauthor.
      if (this.xlink != null && this.xlink.getModifiedBy() != null) {
        printAuthor(this.xlink.getModifiedBy(), "draftauthor", out);
      }

      if (!this.notes.isEmpty()) {
        out.startCollection("notes");
        for (XLink note : this.notes) {
          PSMLContentBuilder.note(note, out);
        }
        out.endCollection();
      }

      out.endObject();
    }

    private void printAuthor(Member member, String name, OutputPrinter out) {
      out.startObject(name);
      out.field("id", member.getId());
      if (member.getFirstName() != null) {
        out.field("firstname", member.getFirstName());
      }
      if (member.getSurname() != null) {
        out.field("surname", member.getSurname());
      }
      if (member.getUsername() != null) {
        out.field("username", member.getUsername());
      }
      if (member.getExternalUserId() != null) {
        out.field("externalid", member.getExternalUserId());
      }
      out.field("fullname", MemberRule.getFullName(member), OutputPrinter.FieldOption.XML_ELEMENT);
      out.endObject();
    }
  }

}
