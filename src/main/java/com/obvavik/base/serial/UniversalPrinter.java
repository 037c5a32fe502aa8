package com.obvavik.base.serial;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.URISharing;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to write ObvaVik outputs in a format independent way.
 *
 * @see OutputPrinter
 */
public final class UniversalPrinter extends OutputPrinter {

  private static final int MAX_NB_FIELDS = 15;

  /**
   * Where to write log messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UniversalPrinter.class);

  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  private final OutputPrinter out;

  public UniversalPrinter(final OutputPrinter out) {
    this.out = out;
  }

  public static UniversalPrinter newWriter(final OutputType outputType) {
    switch(outputType) {
      case XML  : return new UniversalPrinter(new XMLOutputPrinter());
      case JSON : return new UniversalPrinter(new JSONOutputPrinter());
      default: throw new IllegalArgumentException("Unsupported output type "+outputType);
    }
  }

  public static UniversalPrinter newWriter(final Writer writer, final OutputType outputType) {
    switch(outputType) {
      case XML  : return new UniversalPrinter(new XMLOutputPrinter(writer));
      case JSON : return new UniversalPrinter(new JSONOutputPrinter(writer));
      case CSV  : return new UniversalPrinter(new CSVOutputPrinter(writer));
      default: throw new IllegalArgumentException("Unsupported output type "+outputType);
    }
  }

  public void setCSVOutput(final String object, final List<String> columns) {
    if (this.out instanceof CSVOutputPrinter) {
      ((CSVOutputPrinter)this.out).setColumns(object, columns);
    }
  }

  public void setCSVOutput(final String object, final Map<String, String> columnsToHeaders) {
    if (this.out instanceof CSVOutputPrinter) {
      final CSVOutputPrinter csv = ((CSVOutputPrinter)this.out);
      csv.setColumns(object, columnsToHeaders.keySet());
      csv.setHeaders(columnsToHeaders.values());
    }
  }

  public void setCSVHeaders(final List<String> headers) {
    if (this.out instanceof CSVOutputPrinter) {
      ((CSVOutputPrinter)this.out).setHeaders(headers);
    }
  }

  public void setCSVDateTimeFields(final List<String> fields) {
    if (this.out instanceof CSVOutputPrinter) {
      ((CSVOutputPrinter)this.out).setDateTimeFields(fields);
    }
  }

  // Open and close methods
  // ----------------------------------------------------------------------------------------

  @Override
  public OutputType getType() {
    return this.out.getType();
  }

  @Override
  public void startObject(final String name, final ObjectOption option) {
    this.out.startObject(name, option);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(final String name, final CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(final String name, final boolean value, final FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(final String name, final long value, final FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(final String name, final String value, final FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(final String name, final String[] values, final FieldOption option) {
    this.out.field(name, values, option);
  }

  // Templated method to write another object
  // ----------------------------------------------------------------------------------------------

  public void write(final UniversallyPrintable o) {
    o.print(this);
  }

  @Override
  public void close() {
    this.out.close();
  }

  @Override
  public String toString() {
    return this.out.toString();
  }

  // Printers
  // ----------------------------------------------------------------------------------------------

  /**
   * Writes the XML or JSON element for a client.
   *
   * @param client the client.
   */
  public void writeClient(final Client client) {
    this.out.startObject("client");
    if (client.getId() != null) {
      this.out.field("id", client.getId().longValue());
    }
    this.out.field("identifier", client.getIdentifier());
    this.out.field("requires-consent", client.getRequiresConsent().booleanValue());
    this.out.field("confidential", client.getConfidential().booleanValue());
    this.out.field("name", client.getName());
    this.out.field("grant-type", client.getGrantType().toString());
    if (client.getDateCreated() != null) {
      this.out.field("created", ISO8601.DATETIME.format(client.getDateCreated().getTime()));
    }
    if (client.getDateModified() != null) {
      this.out.field("modified", ISO8601.DATETIME.format(client.getDateModified().getTime()));
    }
    if (client.getDateLastToken() != null) {
      this.out.field("last-token", ISO8601.DATETIME.format(client.getDateLastToken().getTime()));
    }
    if (client.getAppName() != null) {
      this.out.field("app", client.getAppName());
    }
    if (client.getWebhookSecret() != null) {
      this.out.field("webhook-secret", client.getWebhookSecret());
    }
    if (client.getRedirectURI() != null) {
      this.out.field("redirect-uri", client.getRedirectURI());
    }
    if (client.getDescription() != null) {
      this.out.field("description", client.getDescription());
    }
    if (client.getClientURI() != null) {
      this.out.field("client-uri", client.getClientURI());
    }
    if (client.getScope() != null) {
      this.out.field("scope", client.getScope());
    }
    this.out.field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    this.out.field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    if (client.getMember() != null) {
      writeMember(client.getMember());
    }
    this.out.endObject();
  }

  /**
   * Write a discussion comment
   *
   * @param comment the discussion comment.
   */
  public void writeComment(final XLink comment) {
    writeComment(comment, (Database)null, (Locator)null, null, false, true, true, false);
  }

  /**
   * Write a discussion comment
   *
   * @param comment       the discussion comment.
   * @param db            the database to get context locators.
   * @param ignore        the locator to ignore.
   * @param groups        the groups to filter other groups by, if null no groups are output.
   * @param discussionid  whether to output the discussion id.
   * @param content       whether to include the full content of the comment.
   * @param attachments   whether to include attachments.
   * @param emails        whether to include member email addresses.
   */
  public void writeComment(final XLink comment, final Database db, final @Nullable Locator ignore,final Collection<Group> groups, final boolean discussionid, final boolean content, final boolean attachments, final boolean emails) {
    writeComment(comment, db, ignore, groups, discussionid, content, attachments, emails, (String)null);
  }

  /**
   * Write a discussion comment
   *
   * @param comment       the discussion comment.
   * @param db            the database to get context locators.
   * @param ignore        the locator to ignore.
   * @param groups        the groups to filter other groups by, if null no groups are output.
   * @param discussionid  whether to output the discussion id.
   * @param content       whether to include the full content of the comment.
   * @param attachments   whether to include attachments.
   * @param emails        whether to include member email addresses.
   * @param XHTMLContent  XHTML content of this comment.
   */
  public void writeComment(final XLink comment, final Database db, final @Nullable Locator ignore, final Collection<Group> groups, final boolean discussionid, final boolean content, final boolean attachments, final boolean emails, final String XHTMLContent) {
    writeComment(comment, db, ignore, groups, discussionid, content, attachments, emails, XHTMLContent, (UserDetails)null, (String)null);
  }

  /**
   * Write a discussion comment
   *
   * @param comment       the discussion comment.
   * @param db            the database to get context locators.
   * @param ignore        the locator to ignore.
   * @param groups        the groups to filter other groups by, if null no groups are output.
   * @param discussionid  whether to output the discussion id.
   * @param content       whether to include the full content of the comment.
   * @param attachments   whether to include attachments.
   * @param emails        whether to include member email addresses.
   * @param XHTMLContent  The XHTML content of this comment.
   * @param userdetails   the details of the user viewing outputting the comment.
   * @param textContent   the Text Content of this comment.
   */
  public void writeComment(final XLink comment, final Database db, final @Nullable Locator ignore, final Collection<Group> groups, final boolean discussionid, final boolean content, final boolean attachments, final boolean emails, final String XHTMLContent, final UserDetails userdetails, final String textContent) {
    out.startObject("comment");
    out.field("id", comment.getId().longValue());

    final boolean workflow = XLinks.isWorkflow(comment);
    XLink replyto = null;
    URI contextUri = null;
    Locator contextLoc = null;
    if (discussionid || db != null || workflow) {
      final Iterator<XLink> replytos = comment.getReplyTos();
      if (replytos.hasNext()) {
        replyto = replytos.next();
      }
    }
    if (discussionid) {
      if (replyto != null) {
          out.field("discussionid", replyto.getId().longValue());
      } else {
        out.field("discussionid", comment.getId().longValue());
      }
    }
    if (workflow) {
      if (replyto != null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      } else {
        contextLoc = LocatorRule.getLocatorByXLink(comment);
      }
      if (contextLoc != null) {
        contextUri = contextLoc.getURI();
      }
    }
    if (comment.getContentRole() != null) {
      out.field("contentrole", comment.getContentRole().endsWith("Documentation-Release") && comment.getStatus() != null ? (XLinks.isArchived(comment) ? "archive-" : "") + "Workflow" : comment.getContentRole());
    }
    if (comment.getType() != null) {
      out.field("type", comment.getType());
    }
    if (comment.getDate() != null) {
      out.field("created", ISO8601.format(comment.getDate().getTime(), ISO8601.DATETIME));
    }
    if (comment.getStatus() != null) {
      out.field("status", comment.getStatus());
    }
    if (comment.getPriority() != null) {
      out.field("priority", comment.getPriority());
    }
    if (comment.getDueDate() != null) {
      out.field("due", ISO8601.format(comment.getDueDate().getTime(), ISO8601.DATETIME));
    }
    final Map<String, List<String>> props = ObjectProperties.toMap(comment.getProperties());
    Map<String, List<String>> noLabels = null;
    if (!props.isEmpty()) {
      noLabels = new HashMap<>(props);
      noLabels.remove("label");
      final String properties = ObjectProperties.toString(noLabels);
      if (properties != null && !properties.isEmpty()) {
        this.out.field("properties", properties);
      }
    }
    if (!comment.getAccepted()) {
      this.out.field("moderated", true);
    }
    if (comment.getAuthorOnly()) {
      this.out.field("draft", true);
    }
    if (comment.getContentTitle() != null) {
      this.out.field("title", contextUri != null ? contextUri.getDisplayTitle() : comment.getContentTitle(), FieldOption.XML_ELEMENT);
    } else {
      this.out.field("title", "", FieldOption.XML_ELEMENT);
    }

    final String[] labels = cleanLabels(props.get("label"));
    if (labels.length > 0) {
      this.out.field("labels", labels, FieldOption.XML_ELEMENT);
    }

    if (comment.getMember() != null) {
      writeMember(comment.getMember(), emails, "author", null);
    } else if (comment.getAuthorName() != null || comment.getAuthorEmail() != null) {
      this.out.startObject("author");
      if (emails && comment.getAuthorEmail() != null && !"No Email".equals(comment.getAuthorEmail())) {
        this.out.field("email", comment.getAuthorEmail());
      }
      if (comment.getAuthorName() != null) {
        this.out.field("fullname", comment.getAuthorName(), FieldOption.XML_ELEMENT);
      }
      this.out.endObject();
    }
    final Date modDate = comment.getModifiedDate();
    if (comment.getModifiedBy() != null) {
      writeMember(comment.getModifiedBy(), emails, "modifiedby", modDate);
    } else {
      if (modDate != null) {
        this.out.startObject("modifiedby");
        this.out.field("date", ISO8601.DATETIME.format(modDate.getTime()));
        this.out.field("fullname", "Deleted member", FieldOption.XML_ELEMENT);
        this.out.endObject();
      }
    }
    if (comment.getAssignedTo() != null) {
      writeMember(comment.getAssignedTo(), emails, "assignedto", comment.getAssignedDate());
    }
    if (noLabels != null && !noLabels.isEmpty()) {
      this.out.startCollection("properties");
      final Iterator<Map.Entry<String, List<String>>> propsi = noLabels.entrySet().iterator();
      while (propsi.hasNext()) {
        final Map.Entry<String, List<String>> p = propsi.next();
        final List<String> values = p.getValue();
        if (values != null && !values.isEmpty()) {
          for (final String value : values) {
            this.out.startObject("property");
            this.out.field("name", p.getKey());
            this.out.field("value", value);
            this.out.endObject();
          }
        }
      }
      this.out.endCollection();
    }
    if (content) {
      this.out.startCollection("content", CollectionOption.JSON_ONLY);
      final Iterator<Content> conti = comment.getContents();
      String contenttype = null;
      if (conti.hasNext()) {
        final Content cont = conti.next();
        contenttype = cont.getType();
        this.out.startObject("content");
        this.out.field("type", contenttype);
        if (cont.getData() != null) {
          if (cont.getType() != null && (cont.getType().endsWith("/xml") || cont.getType().endsWith("+xml"))) {
            this.out.field("value", cont.getData(), FieldOption.XML_COPY);
          } else {
            this.out.field("value", cont.getData(), FieldOption.XML_TEXT);
          }
        }
        this.out.endObject();
      }
      if (textContent != null && !"text/plain".equals(contenttype)) {
        this.out.startObject("content");
        this.out.field("type", "text/plain");
        this.out.field("value", textContent, FieldOption.XML_TEXT);
        this.out.endObject();
      }
      if (XHTMLContent != null && !"application/xhtml+xml".equals(contenttype)) {
        this.out.startObject("content");
        this.out.field("type", "application/xhtml+xml");
        this.out.field("value", XHTMLContent, FieldOption.XML_COPY);
        this.out.endObject();
      }
      this.out.endCollection();
    }
    if (replyto != null && db != null) {
      this.out.startObject("context");
      if (contextLoc == null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      }
      if (contextLoc != null) {
        final String frag = contextLoc.getFragment();
        if (frag != null && !"default".equals(frag)) {
          this.out.field("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        }
        contextUri = contextLoc.getURI();
      }
      if (contextUri != null) {
        outputURI(contextUri, userdetails, db);
      }
      this.out.endObject();
    }
    final Collection<LocatorForXLink> lfxs = comment.getLocatorsForXLinkCol();
    if (db != null) {
      final List<Locator> locators = lfxs.stream().filter(it -> it.getRole() == null).map(LocatorForXLink::getLocator).filter(it -> ignore == null || !ignore.getId().equals(it.getId())).collect(Collectors.toList());
      for (final Locator locator : locators) {
        final String frag = locator.getFragment();
        final URI u = locator.getURI();
        this.out.startObject("context");
        if (frag != null && !"default".equals(frag)) {
          this.out.field("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        }
        outputURI(u, userdetails, db);
        this.out.endObject();
      }
    }
    if (attachments) {
      final List<Locator> locators = lfxs.stream().filter(it -> it.getRole() != null).map(LocatorForXLink::getLocator).filter(it -> ignore == null || !ignore.getId().equals(it.getId())).collect(Collectors.toList());
      if (!locators.isEmpty()) {
        this.out.startCollection("attachments", CollectionOption.JSON_ONLY);
        for (final Locator locator : locators) {
          final String frag = locator.getFragment();
          final URI u = locator.getURI();
          this.out.startObject("attachment");
          if (frag != null && !"default".equals(frag)) {
            this.out.field("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
          }
          outputURI(u, (UserDetails)null, db);
          this.out.endObject();
        }
        this.out.endCollection();
      }
    }
    if (groups != null) {
      this.out.startCollection("groups", CollectionOption.JSON_ONLY);
      Collection<Group> grpc = XLinkRule.getGroups(comment);
      if (!GroupRule.containsAdminGroup(groups)) {
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);
      }
      final Iterator<Group> grpci = grpc.iterator();
      while (grpci.hasNext()) {
        final Group group = grpci.next();
        if (!"admin".equals(group.getName())) {
          this.out.startObject("group");
          this.out.field("id", group.getId().longValue());
          this.out.field("name", group.getName());
          this.out.endObject();
        }
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  private void outputURI(final URI uri, final UserDetails userdetails, final Database db) {
    final int i = uri.getPath().indexOf(GENERAL_URI_PATH);
    if (i != -1 && db != null) {
      final String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
      try {
        final Long grpid = Long.parseLong(groupid);
        final Group group = DatabaseQuery.getGroupById(db, grpid);
        if (group != null) {
          writeGroup(group);
        } else {
          LOGGER.error("Failed to load group for group id: {}", grpid);
        }
      } catch (final NumberFormatException ex) {
        LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load group for group id: {}", groupid);
      }
    } else {
      writeURI(uri, false);
      if (userdetails != null) {
        writeURISharingDetails(uri.getId(), userdetails, db);
      }
      this.out.endObject();
    }
  }

  /**
   * Writes a discussion element, including comments.
   *
   * @param disc    the discussion
   * @param db      the database or null if group should not be output based on path.
   * @param groups  the groups to filter other groups by, if null no groups are output.
   */
  public void writeDiscussion(final Discussion disc, final Database db, final Collection<Group> groups) {
    writeDiscussion(disc, "discussion", db, groups, true, true, false, (UserDetails)null);
  }

  /**
   * Writes a discussion element, including comments.
   *
   * @param disc         the discussion
   * @param element      the element to represent the discussion, eg discussion or task.
   * @param db           the database or null if group should not be output based on path.
   * @param groups       the groups to filter other groups by, if null no groups are output.
   * @param content      whether to output the comment content.
   * @param attachments  whether to output the comment attachments.
   * @param emails       whether to output emails for comment members.
   * @param userdetails  user details to work out if uri sharing details should be included.
   */
  public void writeDiscussion(final Discussion disc, final String element, final Database db, final Collection<Group> groups, final boolean content, final boolean attachments, final boolean emails, final UserDetails userdetails) {
    this.out.startObject(element);
    this.out.field("id", disc.getThreadID().longValue());
    if (disc.getTitle() != null) {
      this.out.field("title", disc.getTitle());
    }
    if (disc.getReplyCount() != null && disc.getReplyCount().intValue() != -1) {
      this.out.field("replycount", disc.getReplyCount().intValue());
    }
    if (disc.getLastCommentID() != null) {
      this.out.field("lastcommentid", disc.getLastCommentID().longValue());
    }
    if (disc.getLastCommentDate() != null) {
      this.out.field("lastcommentdate", ISO8601.DATETIME.format(disc.getLastCommentDate().getTime()));
    }

    final XLink last = disc.getLastReply() != null ? disc.getLastReply() : disc.getThreadID().equals(disc.getLastCommentID()) ? disc.getRootComment() : null;
    if ("task".equals(element) && last != null) {
      if (last.getStatus() != null) {
        this.out.field("status", last.getStatus());
      }
      if (last.getPriority() != null) {
        this.out.field("priority", last.getPriority());
      }
      if (last.getDueDate() != null) {
        this.out.field("due", ISO8601.format(last.getDueDate().getTime(), ISO8601.DATETIME));
      }
    }
    final URI uri = disc.getUri();
    if (uri != null) {
      final int i = uri.getPath().indexOf(GENERAL_URI_PATH);
      if (i != -1) {
        if (db != null) {
          final String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
          try {
            final Long grpid = Long.parseLong(groupid);
            final Group group = DatabaseQuery.getGroupById(db, grpid);
            if (group != null) {
              writeGroup(group);
            } else {
              LOGGER.error("Failed to load group for group id: {}", grpid);
            }
          } catch (final NumberFormatException ex) {
            LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
          } catch (final QueryFailedException ex) {
            LOGGER.error("Failed to load group for group id: {}", groupid);
          }
        }
      } else {
        writeExternalURI(uri, false, (Database)null);
        if (userdetails != null) {
          writeURISharingDetails(uri.getId(), userdetails, db);
        }
        this.out.endObject();
      }
    }
    if (disc.getLocator() != null && !"default".equals(disc.getLocator().getFragment())) {
      final String frag = disc.getLocator().getFragment();
      if (frag != null) {
        this.out.startObject("locator");
        this.out.field("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        this.out.endObject();
      } else {
        final Long uriid =  (uri != null ? uri.getId() : null);
        LOGGER.error("Fragment is null for locatorid: {} in uriid: {}", disc.getLocator().getId(), uriid);
      }
    }
    if ("task".equals(element) && last != null && last.getAssignedTo() != null) {
        writeMember(last.getAssignedTo(), emails, "assignedto", last.getAssignedDate());
    }
    this.out.startCollection("comments", CollectionOption.JSON_ONLY);
    if (disc.getRootComment() != null) {
      writeComment(disc.getRootComment(), (Database)null, (Locator)null, groups, false, content, attachments, emails);
    }
    final List<XLink> replies = disc.getReplies();
    if (replies != null) {
      for (final XLink xl : replies) {
        writeComment(xl, (Database)null, (Locator)null, groups, false, content, attachments, emails);
      }
    } else if (disc.getLastReply() != null) {
      writeComment(disc.getLastReply(), (Database)null, (Locator)null, groups, false, content, attachments, emails);
    }
    if (disc.getDraftReply() != null) {
      writeComment(disc.getDraftReply(), (Database)null, (Locator)null, groups, false, content, attachments, emails);
    }
    this.out.endCollection();
    this.out.endObject();
  }

  /**
   * Output a draft edit
   *
   * @param draft     the draft
   * @param locator   the locator
   * @param groups    the groups to filter other groups by, if null no groups are output.
   * @param close     if the object should be closed.
   */
  public void writeDraftEdit(final XLink draft, final Locator locator, final Collection<Group> groups, final boolean close) {
    this.out.startObject("draft");
    this.out.field("id", draft.getId().longValue());
    if (draft.getDate() != null) {
      this.out.field("created", ISO8601.format(draft.getDate().getTime(), ISO8601.DATETIME));
    }
    final Member member = draft.getMember();
    if (member != null) {
      writeMember(member, false, "author", null);
    } else if (draft.getAuthorName() != null) {
      this.out.startObject("author");
      this.out.field("fullname", draft.getAuthorName(), FieldOption.XML_ELEMENT);
      this.out.endObject();
    }
    final Member accepted = draft.getStatusChangedBy();
    if (accepted != null) {
      writeMember(accepted, false, "acceptedby", draft.getStatusChangedDate());
    }
    final URI u = locator.getURI();
    this.out.startObject("context");
    this.out.field("fragment", locator.getFragment());
    writeURI(u);
    this.out.endObject();
    if (groups != null) {
      this.out.startCollection("groups", CollectionOption.JSON_ONLY);
      Collection<Group> grpc = XLinkRule.getGroups(draft);
      if (!GroupRule.containsAdminGroup(groups)) {
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);
      }
      final Iterator<Group> grpci = grpc.iterator();
      while (grpci.hasNext()) {
        final Group group = grpci.next();
        if (!"admin".equals(group.getName())) {
          this.out.startObject("group");
          this.out.field("id", group.getId().longValue());
          this.out.field("name", group.getName());
          this.out.endObject();
        }
      }
      this.out.endCollection();
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Output the members for an edit.
   *
   * @param edit the edit
   */
  public void writeEditMembers(final XLink edit) {
    if (edit.getMember() != null) {
      writeMember(edit.getMember(), false, "author", null);
    } else if (edit.getAuthorName() != null) {
      this.out.startObject("author");
      this.out.field("fullname", edit.getAuthorName(), FieldOption.XML_ELEMENT);
      this.out.endObject();
    }

    if (edit.getModifiedBy() != null) {
      writeMember(edit.getModifiedBy(), false, "draftauthor", edit.getModifiedDate());
    }
    if (edit.getStatusChangedBy() != null) {
      writeMember(edit.getStatusChangedBy(), false, "acceptedby", edit.getStatusChangedDate());
    }
  }

  /**
   * Output a node for an external URI
   *
   * @param uri the URI object
   */
  public void writeExternalURI(final URI uri) {
    writeExternalURI(uri, true, (Database)null);
  }

  /**
   * Output a node for an external URI
   *
   * @param uri    the URI
   * @param close  whether to close the object.
   * @param db     the database connection for loading sharing details, only needs if output sharing
   */
  public void writeExternalURI(final URI uri, final boolean close, final Database db) {
    this.out.startObject("uri");
    this.out.field("id", uri.getId().longValue());
    this.out.field("scheme", uri.getScheme());
    this.out.field("host", uri.getHost().getName());
    this.out.field("port", uri.getPort().intValue());
    this.out.field("path", URIRule.getURIPathForOutput(uri));
    this.out.field("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
    final boolean external = URIs.isExternal(uri);
    this.out.field("external", external);
    if (external) {
      if (uri.isArchived()) {
        this.out.field("archived", true);
      }
      if (uri.isFolder()) {
        this.out.field("folder", true);
      }
    } else if (URIRule.isInternalArchived(uri)) {
        this.out.field("archived", true);
    }
    if (!external && "folder".equals(uri.getType()) && db != null) {
      try {
        final int num_groups = DatabaseQuery.getNumberGroupsByURIId(db, uri.getId());
        this.out.field("sharing", num_groups > 1 ? "shared" : "private", close ? FieldOption.DEFAULT : FieldOption.NOT_JSON);
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for folder {}", uri.getId(), ex);
      }
    }
    if (uri.getDocID() != null) {
      this.out.field("docid", uri.getDocID());
    }
    if (uri.getType() != null) {
      this.out.field("mediatype", uri.getType());
    }
    if (uri.getBehavior() != null) {
      final String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        this.out.field(external ? "urltype" : "documenttype", beh[1]);
      }
    }
    if (uri.getSize() != null && uri.getSize() > 0) {
      this.out.field("size", uri.getSize().longValue());
    }
    if (uri.getDateCreated() != null) {
      this.out.field("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    if (uri.getLastModified() != null) {
      this.out.field("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    if (external) {
      if (URIs.isURLPSSource(uri)) {
        this.out.field("source", "obvavik");
      } else if (uri.getHost().isVirtual()) {
        this.out.field("source", "virtual");
      }
    }
    if (uri.getUserTitle() != null) {
      this.out.field("title", uri.getUserTitle());
    }
    this.out.field("displaytitle", uri.getDisplayTitle(), FieldOption.XML_ELEMENT);
    if (uri.getDescription() != null) {
      this.out.field("description", uri.getDescription(), FieldOption.XML_ELEMENT);
    }

    final String[] cleaned = cleanLabels(uri.getLabels());
    if (cleaned.length > 0) {
      this.out.field("labels", cleaned, FieldOption.XML_ELEMENT);
    }

    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Output the URL usage.
   *
   * @param uri       the URI
   * @param memberid  member id
   * @param allgroups has all group permission
   * @param db        the database connection
   *
   * @throws QueryFailedException if loading the user details or the groups fails
   */
  public void writeURLUsage(final URI uri, final Long memberid, final boolean allgroups, final Database db) throws QueryFailedException {
    final UserDetails userdetails = new UserDetailsManager().get(db, memberid, false);
    final String admin_enable = GlobalSettings.getString("adminEnable", "");
    final boolean allowPersonalGroups = admin_enable.contains("access-personal");
    final String myPersonalGroupName = "member-"+memberid+"-home";
    final Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId());
    final List<Group> accessGroups = new ArrayList<>();
    for (final Group group : groups) {
      final boolean groupAccessCheck = allgroups || userdetails.flags().containsKey(group.getName());
      final boolean groupPersonalCheck = !GroupRule.isPersonalGroup(group.getName()) || allowPersonalGroups || myPersonalGroupName.equals(group.getName());
      if (groupAccessCheck && groupPersonalCheck) {
        accessGroups.add(group);
      }
    }
    this.out.startObject("usage");

    if (accessGroups.size() != groups.size()) {
      this.out.field("hidden", groups.size() - accessGroups.size());
    }
    this.out.startCollection("groups", CollectionOption.JSON_ONLY);
    for (final Group group : accessGroups) {
      writeGroup(group);
    }
    this.out.endCollection();

    this.out.endObject();
  }

  public void writeFile(final File f, final int recurse, final boolean content) {
    writeFile(f, recurse, content, (FileFields)null);
  }

  public void writeFile(final File f, final int recurse, final boolean content, final FileFields fields) {
    final File webapp = new File(Settings.getContextPath());
    writeFile(f, webapp, recurse, content, fields);
  }

  public void writeFile(final File f, final File from, final int recurse, final boolean content, final FileFields fields) {
    final String location;
    try {
      location = "/" + Files.path(from, f);
    } catch (final IOException ex) {
      throw new IllegalArgumentException(ex);
    }
    this.out.startObject("file");
    this.out.field("name", f.getName());
    this.out.field("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        this.out.field("type", "folder");
        if (fields != null) {
          fields.print(this.out, f, location);
        }
        if (recurse > 0) {
          final File[] files = f.listFiles(file -> file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0);
          if (files == null)
            throw new IllegalStateException("Unable to list file in directory");
          if (files.length > 0) {
            this.out.startCollection("files", CollectionOption.JSON_ONLY);
            for (final File x : files) {
              writeFile(x, from, recurse - 1, content, fields);
            }
            this.out.endCollection();
          }
        }
      } else {
        final String type = Medias.getMediaType(f);
        final boolean isText = Medias.isText(type);
        this.out.field("type", "file");
        if (type != null) {
          this.out.field("mediatype", type);
        }
        this.out.field("length", f.length());
        this.out.field("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        this.out.field("text", isText);
        if (fields != null) {
          fields.print(this.out, f, location);
        }
        if (content && isText && f.canRead()) {
          CharBuffer cs = null;
          try {
            cs = CharsetDetector.decode(f);
          } catch (final IOException ex) {
            LOGGER.warn("Unable to detect encoding for file");
          }
          if (cs != null) {
            this.out.field("content", cs.toString(), FieldOption.XML_TEXT);
          }
        }
      }

    } else {
      this.out.field("status", "not-found");
      final String type = Medias.getMediaType(f);
      if (type != null) {
        final boolean isText = Medias.isText(type);
        this.out.field("mediatype", type);
        this.out.field("text", isText);
      }
      if (fields != null) {
        fields.print(this.out, f, location);
      }
    }
    this.out.endObject();
  }

  public interface FileFields {
    void print(OutputPrinter out, File file, String location);
  }

  /**
   * Writes the XML or JSON element for a group.
   * Same as calling writeGroup(group, true, false, true), ie close with minimal properties.
   *
   * @param group  the group object
   */
  public void writeGroup(final Group group) {
    writeGroup(group, true, false, true, true);
  }

  /**
   * Writes the XML or JSON element for a group.
   *
   * @param group        the group object
   * @param close        whether to close the object.
   * @param allsettings  whether to output all the group settings.
   * @param asgroup      whether the element should always be group, if false projects use the project element.
   */
  public void writeGroup(final Group group, final boolean close, final boolean allsettings, final boolean asgroup) {
    writeGroup(group, close, allsettings, asgroup, (Database)null);
  }

  /**
   * Writes the XML or JSON element for a group.
   *
   * @param group        the group object
   * @param close        whether to close the object.
   * @param allsettings  whether to output all the group settings.
   * @param asgroup      whether the element should always be group, if false projects use the project element.
   * @param db           the database for extra group details if all settings.
   */
  public void writeGroup(final Group group, final boolean close, final boolean allsettings, final boolean asgroup, final Database db) {
    writeGroup(group, close, allsettings, asgroup, !allsettings || db == null || GroupRule.hasModerator(group, db));
  }

  /**
   * Writes the XML or JSON element for a group.
   *
   * @param group         the group object
   * @param close         whether to close the object.
   * @param allsettings   whether to output all the group settings.
   * @param asgroup       whether the element should always be group, if false projects use the project element.
   * @param hasModerator  whether the group has a moderator.
   */
  public void writeGroup(final Group group, final boolean close, final boolean allsettings, final boolean asgroup, final boolean hasModerator) {
    final String type = !asgroup && GroupRule.isProject(group) ? "project" : "group";
    this.out.startObject(type);
    fields(group, allsettings, hasModerator);
    if (allsettings && group.getMessage() != null) {
      this.out.field("message", group.getMessage(), FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject();
    }
  }

  public void fields(final Group group, final boolean allsettings, final boolean hasModerator) {
    this.out.field("id", group.getId().longValue());
    this.out.field("name", group.getName());
    this.out.field("type", GroupRule.isProject(group) ? "project": "group", FieldOption.JSON_ONLY);
    if (group.getTitle() != null) {
      this.out.field("title", group.getTitle());
    }
    this.out.field("description", group.getDescription());
    this.out.field("owner", group.getOwner());
    final String flags = group.getFlags() != null ? group.getFlags() : "";
    String access = "member";
    if (flags.indexOf('p') != -1) {
      access = "public";
    }
    final boolean common = flags.indexOf('m') != -1;
    this.out.field("access", access);
    this.out.field("common", common);
    if (group.getHomeURL() != null) {
      this.out.field("relatedurl", group.getHomeURL());
    }
    if (allsettings) {

      if (group.getControlGroupName() != null) {
        this.out.field("visibility", group.getControlGroupName());
      }

      if (group.getOwnerDirectory() != null) {
        this.out.field("template", group.getOwnerDirectory());
      }

      if (group.getDetailsForm()  != null) {
        this.out.field("detailstype", group.getDetailsForm());
      }

      final boolean editurls = flags.indexOf('u') != -1;
      String registration = "normal";
      if (flags.indexOf('r') != -1) {
        registration = "moderated";
      } else if (flags.indexOf('c') != -1) {
        registration = "confirmed";
      }
      String defaultrole = "reviewer";
      if (flags.indexOf('t') != -1) {
        defaultrole = "contributor";
      }
      final Notification defaultnotify = Notification.forFlags(flags);
      String commenting = "reviewer";
      if (flags.indexOf('a') != -1) {
        commenting = "public";
      } else if (flags.indexOf('o') != -1) {
        commenting = "contributor";
      }
      // check group options
      String moderation = "reviewer";
      if (flags.indexOf('g') != -1) {
        moderation = "all";
      } else if (flags.indexOf('e') == -1) {
        moderation = "email";
      }
      // no moderation without a moderator
      if (!hasModerator) {
        moderation = "none";
      }
      this.out.field("editurls", editurls);
      this.out.field("commenting", commenting);
      this.out.field("moderation", moderation);
      this.out.field("registration", registration);
      this.out.field("defaultrole", defaultrole);
      this.out.field("defaultnotify", defaultnotify.toString());
      if (group.getIndexVersion() != null) {
        this.out.field("indexversion", group.getIndexVersion().intValue());
      }
    }
  }

  /**
   * Write a group folder.
   *
   * @param groupuri  the group URI
   * @param close     close the group folder
   * @param db        the database connection for loading sharing details.
   */
  public void writeGroupFolder(final GroupURI groupuri, final boolean close, final Database db) {
    Boolean shared = null;
    if (!groupuri.isExternal() && db != null) {
      try {
        shared = GroupURIRule.isShared(db, groupuri);
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for GroupURI {}", groupuri.getId(), ex);
      }
    }
    writeGroupFolder(groupuri, close, shared);
  }

  public void writeGroupFolder(final GroupURI guri, final boolean close, final Boolean shared) {
    this.out.startObject("groupfolder");
    this.out.field("id", guri.getId().longValue());
    this.out.field("scheme", guri.getScheme());
    this.out.field("host", guri.getHost().getName());
    this.out.field("port", guri.getPort().intValue());
    this.out.field("path", guri.getPath());
    this.out.field("external", guri.isExternal());
    try {
      this.out.field("public", GroupURIRule.belongsToGroup(guri, "public"));
    } catch (final DatabaseException ex) {
      LOGGER.error("Failed to load public flag for GroupURI {}: {}", guri.getId(), ex.getMessage());
    }
    if (shared != null) {
      this.out.field("sharing", shared.booleanValue() ? "shared" : "private", close ? FieldOption.DEFAULT : FieldOption.NOT_JSON);
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Output the sharing details for a group folder.
   *
   * @param guriid     the group uri id.
   * @param userdetails the user details for who is doing the output.
   * @param db          the database connection
   */
  public void writeGroupFolderSharingDetails(final Long guriid, final UserDetails userdetails, final Database db) {
    final GroupURI guri;
    try {
      guri = DatabaseQuery.getGroupURIById(db, guriid);
    } catch (final QueryFailedException ex) {
      LOGGER.error("Failed to load GroupURI with ID {}", guriid, ex);
      return;
    }
    if (guri == null) {
      LOGGER.error("GroupURI not found with ID {}", guriid);
      return;
    }
    writeGroupFolderSharingDetails(guri, userdetails, db);
  }

  /**
   * Output the sharing details for a group folder.
   *
   * @param guri       the group uri.
   * @param userdetails the user details for who is doing the output.
   * @param db          the database connection
   */
  public void writeGroupFolderSharingDetails(final GroupURI guri, final UserDetails userdetails, final Database db) {
    final URI uri;
    try {
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
    } catch (final QueryFailedException ex) {
      LOGGER.error("Failed to load corresponding URI for GroupURI with ID {}", guri.getId(), ex);
      return;
    }
    if (uri == null) {
      LOGGER.error("Corresponding URI not found for GroupURI with ID {}", guri.getId());
      return;
    }
    writeURISharingDetails(uri.getId(), userdetails, db);
  }

  /**
   * Write a host object.
   *
   * @param host  the host object.
   */
  public void writeHost(final Host host) {
    this.out.startObject("host");
    this.out.field("id", host.getId().longValue());
    this.out.field("name", host.getName());
    this.out.field("external", host.isExternal());
    this.out.field("virtual", host.isVirtual());
    final Iterator<HostAlias> has = host.getHostAliases();
    if (has.hasNext()) {
      this.out.startCollection("aliases");
      while (has.hasNext()) {
        final HostAlias ha = has.next();
        this.out.startObject("alias");
        this.out.field("id", ha.getId().longValue());
        this.out.field("name", ha.getName());
        this.out.endObject();
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  /**
   * Writes the XML or JSON element for a member.
   *
   * @param member  the member
   **/
  public void writeMember(final Member member) {
    writeMember(member, false);
  }

  /**
   * Writes the XML or JSON element for a member.
   *
   * @param member  the member
   * @param includeEmail  whether to include email
   **/
  public void writeMember(final Member member, final boolean includeEmail) {
    writeMember(member, includeEmail, "member", (Date)null);
  }

  /**
   * Writes the XML or JSON element for a member.
   *
   * @param member        the member
   * @param includeEmail  whether to include email
   * @param name          the element to represent the member.
   * @param date          the date to output, may be null
   */
  public void writeMember(final Member member, final boolean includeEmail, final String name, final Date date) {
    writeMember(member, includeEmail, false, name, date, false);
  }

  /**
   * Writes the XML or JSON element for a member.
   *
   * @param member       the member
   * @param includeEmail whether to include email
   * @param includeExtended  whether to include extended information
   * @param name         the element to represent the member.
   * @param date         the date to output, may be null
   * @param admin        whether the member is an admin
   */
   public void writeMember(final Member member, final boolean includeEmail, boolean includeExtended, final String name, final Date date, boolean admin) {
      this.out.startObject(name);
      this.out.field("id", member.getId().longValue());

      if (member.getFirstName() != null) {
        this.out.field("firstname", member.getFirstName());
      }

      if (member.getSurname() != null) {
        this.out.field("surname", member.getSurname());
      }

      if (member.getUsername() != null) {
        this.out.field("username", member.getUsername());
      }

      if (member.getExternalUserId() != null) {
        this.out.field("externalid", member.getExternalUserId());
      }

      final String flags = member.getSubmitPref() == null ? "" : member.getSubmitPref();
      if (flags.indexOf('v') != -1) {
        this.out.field("onvacation", true);
      }
      if (flags.indexOf('t') != -1) {
        this.out.field("attachments", true);
      }
      if (includeEmail && member.getEmail() != null && MemberRule.hasEmail(member)) {
        this.out.field("email", member.getEmail());
      }
      if (includeExtended) {
        if (member.getCreated() != null) {
          this.out.field("created", ISO8601.DATETIME.format(member.getCreated().getTime()));
        }
        if (member.getActivated() != null) {
          this.out.field("activated", ISO8601.DATETIME.format(member.getActivated().getTime()));
        }
        if (member.getLastPasswordChange() != null) {
          this.out.field("lastpasswordchange", ISO8601.DATETIME.format(member.getLastPasswordChange().getTime()));
        }
        if (member.getLastLogin() != null) {
          this.out.field("lastlogin", ISO8601.DATETIME.format(member.getLastLogin().getTime()));
        }
      }
      String status = "activated";
      if (MemberRule.isMemberDisabled(member)) {
        status = "disabled";
      } else if (flags.indexOf('p') != -1) {
        status = "set-password";
      } else if (!MemberRule.isMemberActivated(member)) {
        status = "unactivated";
      }
      this.out.field("status", status);
      if (AccountLockout.isLoginLocked(member.getUsername()) || AccountLockout.isLoginLocked(member.getEmail())) {
        this.out.field("locked", true);
      }
      if (admin) {
        this.out.field("admin", true);
      }
      if (date != null) {
        this.out.field("date", ISO8601.DATETIME.format(date.getTime()));
      }
      this.out.field("fullname", MemberRule.getFullName(member), FieldOption.XML_ELEMENT);
      this.out.endObject();
    }

  /**
   * How to output a membership
   */
  public enum MembershipFormatOption {
    GROUP_AND_MEMBER(true, true),
    MEMBER_ONLY(true, false),
    GROUP_ONLY(false, true),
    ;

    final boolean includeMembers;
    final boolean includegroups;

    MembershipFormatOption(final boolean includeMembers, final boolean includegroups) {
      this.includeMembers = includeMembers;
      this.includegroups = includegroups;
    }
  }

  /**
   * Writes the XML or JSON element for a member membership.
   *
   * @param membership          the membership
   * @param config              the member config, if null then no member detials will be written.
   * @param visibility          the viewing visibility.
   * @param db                  the database used if need to work out additional details.
   */
  public void writeMembership(final Membership membership, final MemberDetailsConfig config, final MemberDetailsConfig.Visibility visibility, final Database db) {
    writeMembership(membership, MembershipFormatOption.GROUP_AND_MEMBER, config, visibility, db);
  }

  /**
   * Writes the XML or JSON element for a member membership.
   *
   * @param membership          the membership
   * @param formatOption        the format option
   * @param config              the member config, if null then no member detials will be written.
   * @param visibility          the viewing visibility.
   * @param db                  the database used if need to work out additional details.
   */
  public void writeMembership(final Membership membership, final MembershipFormatOption formatOption, final @Nullable MemberDetailsConfig config, final MemberDetailsConfig.Visibility visibility, final Database db) {
    writeMembership(membership, formatOption.includeMembers, formatOption.includegroups, false, config, visibility, db);
  }

  /**
   * Writes the XML or JSON element for a member membership.
   *
   * @param membership          the membership
   * @param includeMember       whether to include members
   * @param includeGroup        whether to include groups
   * @param groupAllSettings    whether the settings should be all or limited
   * @param config              the member config, if null then no member detials will be written.
   * @param visibility          the viewing visibility.
   * @param db                  the database used if need to work out additional details.
   */
  public void writeMembership(final Membership membership, final boolean includeMember, final boolean includeGroup, final boolean groupAllSettings, final @Nullable MemberDetailsConfig config, final MemberDetailsConfig.Visibility visibility, final Database db) {
    this.out.startObject("membership");
    final Long id = membership.getMemberForGroupID();
    if (id != null) {
      this.out.field("id", id.longValue());
    }
    this.out.field("email-listed", membership.getListed());
    this.out.field("notification", membership.getNotification().toString());
    this.out.field("status", membership.getStatus().toString());
    final Role r = membership.getRole();
    if (r != null) {
      this.out.field("role", r.attribute());
    }
    if (membership.isDeleted()) {
      this.out.field("deleted", true);
    }
    final String subgroups = membership.getSubgroupsAsString();
    if (subgroups != null) {
      this.out.field("subgroups", subgroups);
      String override = "";
      if (!membership.isInheritListed()) {
        override += "listed,";
      }
      if (!membership.isInheritNotification()) {
        override += "notification,";
      }
      if (!membership.isInheritRole()) {
        override += "role,";
      }
      if (!override.isEmpty()) {
        this.out.field("override", override.substring(0, override.length() - 1));
      }
    }
    if (membership.getCreated() != null) {
      this.out.field("created", ISO8601.format(membership.getCreated().getTime(), ISO8601.DATETIME));
    }
    if (includeMember) {
      writeMember(membership.getMember(), membership.getListed() || visibility != MemberDetailsConfig.Visibility.GROUP);
    }
    if (includeGroup) {
      final Group group = membership.getGroup();
      writeGroup(group, true, groupAllSettings, false, db);
    }
    if (config != null && db != null) {
      MemberGroupDetails details = null;
      if (config.isShared()) {
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db, membership.getMember().getId(), membership.getGroup().getOwner(), membership.getGroup().getDetailsForm());
        } catch (final QueryFailedException ex) {
          LOGGER.error("Failed to load shared details for membership: {}", membership.getMemberForGroupID());
        }
      } else {
        details = membership.getMemberGroupDetails();
      }
      writeMembershipDetails(config, details, visibility);
    }
    this.out.endObject();
  }

  /**
   * Writes the membership details.
   *
   * @param config      the config for the details.
   * @param details     the specific details.
   * @param visibility  the user visibility.
   */
  public void writeMembershipDetails(final MemberDetailsConfig config, final MemberGroupDetails details, final MemberDetailsConfig.Visibility visibility) {
    this.out.startCollection("details");
    if (config != null) {
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          final MemberDetailsConfig.FieldConfig field = config.getFieldConfig(i);
          if (field != null) {
            String value = null;
            this.out.startObject("field");
            this.out.field("position", field.position());
            this.out.field("name", field.name());
            this.out.field("editable", field.isEditable());
            if (field.getTitle() != null) {
              this.out.field("title", field.getTitle());
            }
            if (field.getType() != null) {
              this.out.field("type", field.getType());
            }
            if (details != null) {
              value = details.getField(i);
              if (value != null) {
                this.out.field("value", value, FieldOption.XML_TEXT);
              }
            }
            this.out.endObject();
            if (value != null) {
              this.out.field(field.name(), value, FieldOption.CSV_ONLY);
            }
          }
        }
      }
    }
    this.out.endCollection();
  }

  public void writePersistenToken(final PersistentToken token) {
    writePersistenToken(token, true);
  }

  /**
   * Write the details of a persistent token.
   *
   * @param token         the token.
   * @param includeToken  whether to include the token value
   */
  public void writePersistenToken(final PersistentToken token, final boolean includeToken) {
    this.out.startObject("persistent-token");
    if (token.getId() != null) {
      this.out.field("id", token.getId().longValue());
    }
    this.out.field("scope", token.getScope());
    this.out.field("lifetime", token.maxAge(TimeUnit.SECONDS));
    this.out.field("issued", ISO8601.format(token.getIssuedAt().getTime(), ISO8601.DATETIME));
    this.out.field("expires", ISO8601.format(token.getExpires().getTime(), ISO8601.DATETIME));
    this.out.field("expired", token.hasExpired());
    if (token.getActualToken() != null && includeToken) {
      this.out.field("token", token.getActualToken());
    }
    if (token.getData() != null) {
      this.out.field("data", token.getData());
    }
    if (token.getClient() != null) {
      writeClient(token.getClient());
    }
    if (token.getMember() != null) {
      writeMember(token.getMember());
    }
    this.out.endObject();
  }

  /**
   * Output a subgroup.
   *
   * @param group  the subgroup membership.
   */
  public void writeSubgroup(final GroupForGroup group) {
    this.out.startObject("subgroup");
    this.out.field("id", group.getId().longValue());
    if (group.getListed() != null) {
      this.out.field("listed", group.getListed().booleanValue());
    } else {
      this.out.field("listed", "inherit");
    }
    if (group.getRoleFlags() != null) {
      final SubGroupRole role = SubGroupRole.forGroupForGroupFlags(group.getRoleFlags());
      if (role != null) {
        this.out.field("role", role.attribute());
      }
    } else {
      this.out.field("role", "inherit");
    }
    if (group.getNotification() != null) {
      this.out.field("notification", group.getNotification().toLowerCase());
    } else {
      this.out.field("notification", "inherit");
    }
    writeGroup(group.getMemberGroup());
    this.out.endObject();
  }

  /**
   * Output a supergroup.
   *
   * @param group  the supergroup membership.
   */
  public void writeSupergroup(final GroupForGroup group) {
    this.out.startObject("supergroup");
    this.out.field("id", group.getId().longValue());
    if (group.getListed() != null) {
      this.out.field("listed", group.getListed().booleanValue());
    } else {
      this.out.field("listed", "inherit");
    }
    if (group.getRoleFlags() != null) {
      final SubGroupRole role = SubGroupRole.forGroupForGroupFlags(group.getRoleFlags());
      if (role != null) {
        this.out.field("role", role.attribute());
      }
    } else {
      this.out.field("role", "inherit");
    }
    if (group.getNotification() != null) {
      this.out.field("notification", group.getNotification().toLowerCase());
    } else {
      this.out.field("notification", "inherit");
    }
    writeGroup(group.getGroup());
    this.out.endObject();
  }

  /**
   * Write the XML or JSON markup for a uri.
   *
   * @param uri The object.
   */
  public void writeURI(final URI uri) {
    writeURI(uri, true, (Database)null);
  }

  /**
   * Write the XML or JSON markup for a uri.
   *
   * @param uri The object.
   * @param close  whether to close the object.
   */
  public void writeURI(final URI uri, final boolean close) {
    writeURI(uri, close, (Database)null);
  }

  /**
   * Write the XML or JSON markup for a uri.
   *
   * @param uri The object.
   * @param close  whether to close the object.
   * @param db the database object. This is only used to include sharing details if needed.
   */
  public void writeURI(final URI uri, final boolean close, final @Nullable Database db) {
    this.out.startObject("uri");
    this.out.field("id", uri.getId().longValue());
    this.out.field("scheme", uri.getScheme());
    this.out.field("host", uri.getHost().getName());
    this.out.field("port", uri.getPort().intValue());
    this.out.field("path", URIRule.getURIPathForOutput(uri));
    this.out.field("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
    final boolean external = URIs.isExternal(uri);
    this.out.field("external", external);
    if (!external && "folder".equals(uri.getType()) && db != null) {
      try {
        final int num_groups = DatabaseQuery.getNumberGroupsByURIId(db, uri.getId());
        this.out.field("sharing", num_groups > 1 ? "shared" : "private");
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for folder {}", uri.getId(), ex);
      }
    }
    if (uri.getDocID() != null) {
      this.out.field("docid", uri.getDocID());
    }
    this.out.field("mediatype", uri.getType());
    if (uri.getBehavior() != null) {
      final String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        this.out.field(external ? "urltype" : "documenttype", beh[1]);
      }
    }
    if (uri.getDateCreated() != null) {
      this.out.field("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    if (uri.getLastModified() != null) {
      this.out.field("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    if (uri.getUserTitle() != null) {
      this.out.field("title", uri.getUserTitle());
    }
    if (uri.getSize() != null && uri.getSize() > 0) {
      this.out.field("size", uri.getSize().longValue());
    }
    this.out.field("displaytitle", uri.getDisplayTitle(), FieldOption.XML_ELEMENT);
    if (uri.getDescription() != null) {
      this.out.field("description", uri.getDescription(), FieldOption.XML_ELEMENT);
    }

    final String[] labels = cleanLabels(uri.getLabels());
    if (labels.length > 0) {
      this.out.field("labels", labels, FieldOption.XML_ELEMENT);
    }

    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Output the sharing details for a uri.
   *
   * @param uriid  the URI id
   * @param userdetails  the details of the user who is doing the output.
   * @param db     the database connection
   */
  public void writeURISharingDetails(final Long uriid, final UserDetails userdetails, final Database db) {
    final URISharing details = URIRule.getSharingDetails(uriid, userdetails, db);
    if (details != null) {
      details.print(this.out);
    }
  }

  /**
   * Output a webhook object.
   *
   * @param webhook  the webhook object.
   */
  public void writeWebhook(final Webhook webhook) {
    this.out.startObject("webhook");
    if (webhook.getId() != null) {
      this.out.field("id", webhook.getId().longValue());
    }
    this.out.field("created", ISO8601.DATETIME.format(webhook.getDateCreated().getTime()));
    this.out.field("modified", ISO8601.DATETIME.format(webhook.getDateModified().getTime()));
    this.out.field("url", webhook.getURL());
    this.out.field("server", webhook.getServer().booleanValue());
    this.out.field("object", webhook.getObject().toString());
    this.out.field("format", webhook.getFormat().toString());
    this.out.field("insecuressl", webhook.getInsecureSSL().booleanValue());
    this.out.field("status", webhook.getStatus().toString());
    if (webhook.getName() != null) {
      this.out.field("name", webhook.getName());
    }
    if (webhook.getProjects() != null) {
      this.out.field("projects", webhook.getProjects());
    }
    if (webhook.getGroups() != null) {
      this.out.field("groups", webhook.getGroups());
    }
    if (webhook.getEvents() != null) {
      this.out.field("events", webhook.getEvents());
    }
    if (webhook.getClient() != null) {
      writeClient(webhook.getClient());
    }
    this.out.endObject();
  }

  /**
   * Write a version element.
   *
   * @param version  the version object.
   */
  public void writeVersion(final XLink version) {
    this.out.startObject("version");
    this.out.field("id", version.getId().longValue());
    this.out.field("name", version.getContentTitle());
    this.out.field("created", ISO8601.format(version.getDate().getTime(), ISO8601.DATETIME));
    final Collection<XLinkForAttachedXLink> att = version.getAttached();
    if (!att.isEmpty()) {
      this.out.field("publicationid", att.iterator().next().getAttachedXLink().getContentTitle());
    }
    if (version.getMember() != null) {
      final Member author = version.getMember();
      this.out.startObject("author");
      this.out.field("id", author.getId().longValue());
      this.out.field("firstname", author.getFirstName());
      this.out.field("surname", author.getSurname());
      this.out.field("fullname", MemberRule.getFullName(author), FieldOption.XML_ELEMENT);
      this.out.endObject();
    } else if (version.getAuthorName() != null) {
      this.out.startObject("author");
      this.out.field("fullname", version.getAuthorName(), FieldOption.XML_ELEMENT);
      this.out.endObject();
    }
    for (final Content content : version.getContentsCol()) {
      final String data = content.getData();
      if (data != null && !data.isEmpty()) {
        this.out.field("description", content.getData(), FieldOption.XML_ELEMENT);
      }
    }

    this.out.field("labels", cleanLabels(Labels.getLabels(version)), FieldOption.XML_ELEMENT);

    this.out.endObject();
  }

  /**
   * Output a workflow comment
   *
   * @param xlinks         the comments of the workflow.
   * @param comments       whether to include the comment details.
   * @param statusChanged  whether to include the status change date.
   * @param uri            the context URI of the status update.
   * @param releaseid      the id of the release comment.
   */
  public void writeWorkflow(final List<XLink> xlinks, final boolean comments, final boolean statusChanged, final @Nullable URI uri, final @Nullable Long releaseid) {
    Date statusChangedDate = null;
    XLink latest = null;
    boolean found = false;
    for (int i = xlinks.size() - 1; i >= 0; i--) {
      final XLink wf = xlinks.get(i);
      if (!found && (releaseid == null || wf.getId() <= releaseid)) {
        latest = wf;
        found = true;
      }
      if (found) {
        if (latest.getStatus() != null && !latest.getStatus().equals(wf.getStatus())) {
          break;
        }
        statusChangedDate = wf.getDate();
      }
    }
    this.out.startObject("workflow");
    if (latest != null) {
      this.out.field("id", XLinks.getThreadRoot(latest).getId().longValue());
      this.out.field("status", latest.getStatus());
      if (latest.getPriority() != null) {
        this.out.field("priority", latest.getPriority());
      }
      if (latest.getDueDate() != null) {
        this.out.field("due", ISO8601.DATETIME.format(latest.getDueDate().getTime()));
      }
      if (statusChanged && statusChangedDate != null) {
        this.out.field("statuschanged", ISO8601.DATETIME.format(statusChangedDate.getTime()));
      }
      final Member assigned = latest.getAssignedTo();
      if (assigned != null) {
        writeMember(assigned, false, "assignedto", latest.getAssignedDate());
      }
    }
    if (uri != null) {
      writeURI(uri);
    }
    if (comments) {
      this.out.startCollection("comments", CollectionOption.JSON_ONLY);
      for (final XLink xlink : xlinks) {
        writeComment(xlink);
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  /**
   * Output the details for a member data file.
   *
   * @param xl  the XLink
   */
  public void writeMemberData(final XLink xl) {
    this.out.startObject("memberdata");
    this.out.field("id", xl.getId().longValue());
    this.out.field("name", xl.getType());
    if (xl.getContentTitle() != null) {
      this.out.field("title", xl.getContentTitle());
    }
    final Date created = xl.getDate();
    final Date modified = xl.getModifiedDate() != null ? xl.getModifiedDate() : xl.getDate();
    if (created != null) {
      this.out.field("created", ISO8601.format(created.getTime(), ISO8601.DATETIME));
    }
    if (modified != null) {
      this.out.field("modified", ISO8601.format(modified.getTime(), ISO8601.DATETIME));
    }
    final Iterator<Content> contents = xl.getContents();
    if (contents.hasNext()) {
      final Content content = contents.next();
      final String mediatype = content.getType();
      final byte bytes[] = content.getData() != null ? content.getData().getBytes(StandardCharsets.UTF_8) : content.getBinaryData();
      final int length = bytes != null ? bytes.length : -1;
      this.out.field("mediatype", mediatype);
      this.out.field("length", length);
    }
    this.out.field("public", xl.getType().startsWith("public-"));
    if (xl.getMember() != null) {
      this.out.field("memberid", xl.getMember().getId().longValue());
    }
    this.out.endObject();
  }

  /**
   * Output authenticator
   *
   * @param authenticator  the authenticator.
   */
  public void writeAuthenticator(final Authenticator authenticator) {
    this.out.startObject("authenticator");
    this.out.field("id", authenticator.getId().longValue());
    this.out.field("member", authenticator.getMemberId().longValue());
    this.out.field("public-id", authenticator.getPublicId());
    if (!authenticator.isVerified()) {
      final String data = ConfidentialData.getData(authenticator);
      this.out.field("data", data != null ? data : "");
    }
    this.out.field("name", authenticator.getName());
    this.out.field("type", authenticator.getType());
    this.out.field("created", ISO8601.format(authenticator.getCreated().getTime(), ISO8601.DATETIME));
    if (authenticator.getLastUsed() != null) {
      this.out.field("last-used", ISO8601.format(authenticator.getLastUsed().getTime(), ISO8601.DATETIME));
    }
    this.out.field("verified", authenticator.isVerified());
    final Map<String,String> parameters = authenticator.getParametersAsMap();
    if (!parameters.isEmpty()) {
      this.out.startObject("parameters");
      for (final Map.Entry<String, String> entry : parameters.entrySet()) {
        if (entry.getKey().matches("^[a-zA-Z0-9_-]+$")) {
          this.out.field(entry.getKey(), entry.getValue());
        }
      }
      this.out.endObject();
    }
    this.out.endObject();
  }

  /**
   * Flush the contents of this object.
   */
  @Override
  public void flush() {
    this.out.flush();
  }

  private static String[] cleanLabels(final @Nullable String labels) {
    return labels != null && !labels.isEmpty() ? cleanLabels(labels.split(",")) : new String[0];
  }

  private static String[] cleanLabels(final String @Nullable [] labels) {
    return labels != null && labels.length != 0 ? cleanLabels(Arrays.asList(labels)) : new String[0];
  }

  private static String[] cleanLabels(final @Nullable List<String> labels) {
    return labels == null ? new String[0] : labels.stream().filter(l -> !l.isEmpty()).collect(Collectors.toList()).toArray(new String[0]);
  }

}
