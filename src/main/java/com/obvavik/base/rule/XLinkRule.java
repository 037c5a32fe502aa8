package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 *
 * Some changes to xlinks need to happen at the same time. These are often grouped
 * in rules for ease of use.
 *
 */
public final class XLinkRule {

  /**
   * Private constructor to prevent instantiation.
   */
  private XLinkRule() {
  }

  /**
   * The default logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkRule.class);


	/**
	 * Archive the XRefs for a particular URI fragment.
	 *
	 * @param uri  The URI.
	 * @param fragment    The target URI fragment.
	 * @param group       The target group.
	 * @throws QueryFailedException   Should a database error occur.
	 */
	public static void archiveReverseXRefsForFragment(Database db, URI uri,
			String fragment, Group group, Date modified) throws QueryFailedException {

		Collection<XLink> xrefs = DatabaseQuery.getReverseXRefsByURIFragmentGroup(db, uri, fragment, group);
		for (XLink xref : xrefs) {

			//Archive the xref
			xref.setStatus("Documentation-Old");
			xref.setStatusChangedDate(modified);

			// Also, if the reversed link was a manual xref, set the source document to modified
			Collection<LocatorForXLink> lfxs = xref.getLocatorsForXLinkCol();

			for (LocatorForXLink lfx : lfxs) {

				if ("xref-source-manual-link".equals(lfx.getRole())) {
					Locator loc = lfx.getLocator();
					if (loc != null) {
						URI u = loc.getURI();
						if (u != null) {
							u.setLastModified(modified);
						}
					}
				}
			}
		}
	}

  /**
   * Appends "archive-" to the xlinks content role field.
   *
   * @param xlink  The xlink.
   * @return Whether anything has been modified in the xlink.
   */
  public static boolean archiveXLink(XLink xlink) {
    boolean archived = false;
    String role = xlink.getContentRole();
    if (role == null) {
      xlink.setContentRole("Archive");
      archived = true;
    } else {
      if (!role.startsWith("archive-") &&
          !"Archive".equals(role) &&
          !"Description".equals(role)) {
        xlink.setContentRole("archive-"+ role);
        archived = true;
      }
    }
    return archived;
  }

  /**
   * This method gets the name of the member associated with this xlink.
   *
   * @param xlink The xlink to get the name of.
   * @return The name of the member associated with this xlink.
   */
  public static String getAuthorName(XLink xlink) {
    return xlink.getMember() != null ? MemberRule.getFullName(xlink.getMember()) : xlink.getAuthorName();
  }

  public static Collection<Group> getGroups(XLink xlink) {
    Collection<Group> groups = new ArrayList<>();
    Iterator<GroupForXLink> i = xlink.getGroupsForXLink();
    while (i.hasNext()) {
      GroupForXLink gfx = i.next();
      groups.add(gfx.getGroup());
    }
    return groups;
  }

  public static @Nullable Group getMainGroup(XLink xlink) {
    return getMainGroup(getGroups(xlink));
  }

  public static String getMainGroupName(XLink xlink) {
    Group main = getMainGroup(xlink);
    if (main == null)
      return "";
    return main.getName();
  }

  public static @Nullable Group getMainGroup(Collection<Group> groups) {
    Objects.requireNonNull(groups, "No groups specified");
    for (Group group: groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName()))
        return group;
    }
    return null;
  }

  public static void addXLink(Database db, XLink xl, URI uri, String locFrag, @Nullable Long replyToId) throws DatabaseException {
    if (replyToId != null) {
      // Add the xlink as a reply to the root of the thread
      XLink replyTo = DatabaseQuery.getXLinkById(db, replyToId);
      XLink threadRoot = XLinks.getThreadRoot(replyTo);
      threadRoot.addReplies(xl);
    } else {
       // No parent, so must be a new comment or task
       // So add the new XLink to the requested locator
      LocatorRule.addXLinkToLocator(db, xl, uri, locFrag);
    }
  }


  public static boolean addGroups(Database db, XLink xlink, String @Nullable [] groups) throws DatabaseException {
    boolean isPublic = false;
    boolean adminAdded = false;

    if (groups != null) {
      for (String name : groups) {
        Group group = DatabaseQuery.getGroupByName(db, name);
        if (group != null) {
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          gfx = gfx.insert(db);
          if (GroupRule.isAdminGroup(name)) adminAdded = true;
          if (group.hasFlag('p')) isPublic = true;
        }
      }
    }

    // Add admin group if no admin group yet
    if (!adminAdded) {
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(admin);
      xlink.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);
    }

    // True if any of the given groups is flagged public
    return isPublic;
  }

  public static boolean addGroups(Database db, XLink xlink, @Nullable Collection<Group> groups) throws DatabaseException {
    boolean isPublic = false;
    boolean adminAdded = false;

    Collection<Group> cur_groups = getGroups(xlink);
    if (groups != null) {
      for (Group group : groups) {
        if (!cur_groups.contains(group)) {
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          gfx = gfx.insert(db);
          if (GroupRule.isAdminGroup(group.getName())) adminAdded = true;
        }
        if (group.hasFlag('p')) isPublic = true;
      }
    }

    // Add admin group if no admin group yet
    if (!adminAdded) {
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      if (!cur_groups.contains(admin)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(admin);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }
    }

    // True if any of the given groups is flagged public
    return isPublic;
  }

  /**
   * Modifies the Group Membership of linked objects by group,URI,predicate
   *
   * @param db The Database to get the Xlinks from
   * @param uri The target URI
   * @param sourceGroup The source group to be modified Xlinks membership
   * @param groups The groups to change access to
   * @param predicate The predicate. Can be null
   * @return The ids of the modified xlinks
   * @throws DatabaseException if the database was unable to modify the locator at this time.
   */
  public static List<Long> modifyGroupsByURI(Database db, URI uri, Group sourceGroup, String[] groups, Object predicate) throws DatabaseException {
    Collection<Group> addGroups = new ArrayList<>();
    for (String value : groups) {
      if (value == null || value.isEmpty()) continue;
      Group group = null;
      if (value.matches("^\\d.*?$")) {
        try {
          group = DatabaseQuery.getGroupById(db, Long.parseLong(value));
        } catch (NumberFormatException ex) {
          group = null;
        }
      }
      if (group == null) group = DatabaseQuery.getGroupByName(db, value);
      if (group != null) addGroups.add(group);
    }
    return modifyGroupsByURI(db, uri, sourceGroup, addGroups, predicate);
  }

  /**
   * Modifies the Group Membership of linked objects by group,URI,predicate
   *
   * @param db The Database to get the Xlinks from
   * @param uri The target URI
   * @param sourceGroup The source group to be modified Xlinks membership
   * @param addGrpc The groups to change access to
   * @param lfxPredicate The locatorforxlink predicate. Can be null
   * @return The ids of the modified xlinks
   * @throws DatabaseException if the database was unable to modify the locator at this time.
   */
  public static List<Long> modifyGroupsByURI(Database db, URI uri, @Nullable Group sourceGroup, Collection<Group> addGrpc, @Nullable Object lfxPredicate) throws DatabaseException {
    List<Long> xlinkIds = new ArrayList<>();
    if (addGrpc.isEmpty()) return xlinkIds;

    // Add Admin to add group memberships
    Group group = DatabaseQuery.getGroupByName(db, "admin");
    assert(group != null);
    addGrpc.add(group);

    // Get all locators
    Iterator<Locator> loci = uri.getLocators();
    while (loci.hasNext()) {
      Locator loc = loci.next();
      // Get all xlinks for each locator

      Iterator<LocatorForXLink> lfxi = lfxPredicate == null ? loc.getXLinksForLocator() : loc.getXLinksForLocator(lfxPredicate);
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();

        XLink xl = lfx.getXLink();
        Collection<Group> cur_grpc = getGroups(xl);
		    // Add to XLink if group match or null
        if (sourceGroup == null || cur_grpc.contains(sourceGroup)) {
          modifyGroups(db, xl, addGrpc);
          xlinkIds.add(xl.getId());
        }

        // Need to add Xlink replies
        Iterator<XLink> replies = xl.getReplies();
        while (replies.hasNext()) {
          XLink reply = replies.next();
          cur_grpc = getGroups(reply);
          if (sourceGroup != null && !cur_grpc.contains(sourceGroup)) {
            continue;
          }
          // Add to XLink
          modifyGroups(db, reply, addGrpc);
          xlinkIds.add(reply.getId());
        }
      }
	  }
    return xlinkIds;
  }

  /**
   * Copies an xlink, the id of the new xlink is blanked.
   *
   * @param db   The database,
   * @param xlink The xlink to copy.
   * @return The new xlink.
   * @throws DatabaseException if a database error occurs.
   */
  public static XLink copyXLink(Database db, XLink xlink) throws DatabaseException {
    return copyXLinkWithGroups(db, xlink, getGroups(xlink));
  }


  public static XLink copyXLinkWithGroups(Database db, XLink xlink, Collection<Group> groups) throws DatabaseException {
    Objects.requireNonNull(xlink, "Cannot copy null xlink");
    XLink copy = XLink.create(db);
    copy.setAccepted(xlink.getAccepted());
    copy.setAssignedDate(xlink.getAssignedDate());
    copy.setAssignedTo(xlink.getAssignedTo());
    copy.setAuthorEmail(xlink.getAuthorEmail());
    copy.setAuthorName(xlink.getAuthorName());
    copy.setAuthorOnly(xlink.getAuthorOnly());
    copy.setContentRole(xlink.getContentRole());
    copy.setContentTitle(xlink.getContentTitle());
    copy.setDate(xlink.getDate());
    copy.setDueDate(xlink.getDueDate());
    copy.setExternalUserId(xlink.getExternalUserId());
    copy.setMember(xlink.getMember());
    copy.setModeratorOnly(xlink.getModeratorOnly());
    copy.setModifiedBy(xlink.getModifiedBy());
    copy.setModifiedDate(xlink.getModifiedDate());
    copy.setPriority(xlink.getPriority());
    copy.setProperties(xlink.getProperties());
    copy.setStatus(xlink.getStatus());
    copy.setStatusChangedBy(xlink.getStatusChangedBy());
    copy.setStatusChangedDate(xlink.getStatusChangedDate());
    copy.setType(xlink.getType());
    XLinkRule.addGroups(db, copy, groups);
    // Also copy all the XLinkContents
    Iterator<Content> conti = xlink.getContents();
    while (conti.hasNext()) {
      Content cont = conti.next();
      Content copy_cont = Content.create(db);
      copy_cont.setBinaryData(cont.getBinaryData());
      copy_cont.setData(cont.getData());
      copy_cont.setType(cont.getType());
      copy.addContents(copy_cont);
    }
    return copy;
  }

  /**
   * Deletes an XLink from the database, making sure all relationship are well managed
   *
   * @param db           The database.
   * @param xlink        The xlink to delete.
   */
  public static void deleteXLink(Database db, XLink xlink) throws DatabaseException {
    deleteXLink(db, xlink, false);
  }

  /**
   * Deletes an XLink from the database, making sure all relationship are well managed
   *
   * @param db           The database.
   * @param xlink        The xlink to delete.
   * @param uriXlink     If this XLink is attached to a URI
   */

  public static void deleteXLink(Database db, XLink xlink, boolean uriXlink) throws DatabaseException {
    xlink.setThreadEnd(null);

    Iterator<XLink> replies = xlink.getReplies();
    while (replies.hasNext()) {
      XLink reply = replies.next();
      xlink.removeReplies(reply);
      reply.delete(db);
      reply = null;
    }

    // If it is related to an URI, then we don't do anything; otherwise, delete the LocatorForXLink relationship
    if (!uriXlink)
      XLinkRule.removeXLink(db, xlink, true);

    xlink.delete(db);
  }


  public static void deleteXLink(Database db, Transaction tr, XLink xlink, @Nullable Locator locator) throws DatabaseException {

    XLink threadRoot = XLinks.getThreadRoot(xlink);

    // Move locator to first reply (if there is one)
    if (locator != null) {
      moveReplies(db, xlink, locator);
    }

    // Finally, delete xlink
    XLinkRule.removeXLink(db, xlink, true);

    for (Content c : xlink.getContentsCol()) {
      c.delete(db);
    }


    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      gfx.delete(db);
    }

    // Check the thread end
    if (!xlink.equals(threadRoot) && xlink.equals(threadRoot.getThreadEnd())) {
      updateThreadEnd(threadRoot);
    }
    // Db consistency!
    xlink.setThreadEnd(null);

    // Commit pending changes before deleting the xlink itself
    tr.commitAndStart();

    xlink.delete(db);
  }


  public static @Nullable XLink moveReplies(Database db, XLink xlink, Locator locator) throws DatabaseException {

    Collection<XLink> replies = xlink.getRepliesCol();
    replies.remove(xlink);
    XLink firstReply = replies != null && !replies.isEmpty() ? replies.iterator().next() : null ;
    if (firstReply != null) {
      LocatorRule.addXLinkToLocator(db, firstReply, locator);
      if (replies != null) {
        for (XLink reply : replies) {
          if (!reply.getId().equals(firstReply.getId())) {
            firstReply.addReplies(reply);
            xlink.removeReplies(reply);
          }
        }
      }
      xlink.removeReplies(firstReply);
      updateThreadEnd(firstReply);
    }

    return firstReply;
  }

  /**
   * Updates the thread end (latest reply)
   */
  public static void updateThreadEnd(XLink root) {

    XLink end = root;
    Collection<XLink> replies = root.getRepliesCol();

    for (XLink reply : replies) {

      if (!XLinks.isArchived(reply) &&
          reply.getAccepted() &&
          reply.getId().compareTo(end.getId()) > 0) {

        end = reply;
      }
    }

    root.setThreadEnd(end);
  }


  /**
   * Check if this xlink is a task.
   *
   * A task is an XLink that:
   * a) is accepted
   * b) is not archived
   * c) has a status
   *
   * @param xl A xlink to check.
   *
   * @return <code>true</code> if it is a task.
   */
  public static boolean isTask(@Nullable XLink xl) {
    if (xl == null) return false;
    XLink root = XLinks.getThreadRoot(xl);
    XLink end = root.getThreadEnd();
    if (end != null) {
      return hasStatusAcceptedAndNotArchived(end);
    } else {
      return hasStatusAcceptedAndNotArchived(root);
    }
  }

  private static boolean hasStatusAcceptedAndNotArchived(XLink xl) {
    return xl.getStatus() != null &&
            xl.getAccepted() &&
            !XLinks.isArchived(xl);
  }

  /**
   * Check if this xlink should be indexed.
   *
   * @param xlink  The xlink to check.
   * @return If it is one that should be indexed.
   */
  public static boolean isIndexable(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    return "Comment".equals(role) ||
           "File Attachment".equals(role) ||
           "archive-Comment".equals(role) ||
           "archive-File Attachment".equals(role) ||
           "Workflow".equals(role);
  }

  /**
   * Check if this xlink is public i.e. belongs to the public group.
   *
   * @param xlink A xlink to check if public.
   *
   * @return <code>true</code> if it is public.
   */
  public static boolean isPublic(XLink xlink) {
    Iterator<GroupForXLink> grpi = xlink.getGroupsForXLink();
    while (grpi.hasNext()) {
      GroupForXLink gfxl = grpi.next();
      Group group = gfxl.getGroup();
      if (group.hasFlag('p')) return true;
    }
    return false;
  }


  /**
   * Parses a due date received from the client
   *
   * @param dueDate The due date as a string.
   *
   * @return A date.
   * @throws ParseException Should we be unable to parse the due date.
   */
  public static Date parseDueDate(String dueDate) throws ParseException {
    if (dueDate.length() == 10) {
      // The client actually sends a date without time
      // which we just assume to be due at the end of the day
      final int eighteen_hours = 18 * 60 * 60 * 1000;
      Date date = ISO8601.CALENDAR_DATE.parse(dueDate);
      date.setTime(date.getTime()+eighteen_hours);
      return date;
    } else
      return ISO8601.DATETIME.parse(dueDate);
  }


	/**
	 * Does xlink belong to a group?
	 *
	 * @param xl      The xlink.
	 * @param group   The group.
	 *
	 * @return True if 1 or more groups of xlink belong to group.
	 */
	public static boolean belongsToGroup(@Nullable XLink xl, @Nullable Group group) {
		if (xl == null || group == null) return false;
		for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) {
			if (gfx.getGroup().getId().longValue() == group.getId().longValue())
				return true;
		}
		return false;
	}

  public static boolean modifyGroups(Database db, XLink xlink, Collection<Group> groups) throws DatabaseException {
    boolean isPublic = false;
    Collection<Group> cur_grps = getGroups(xlink);

    Collection<Group> modifiableGroups = new ArrayList<>(groups);
    // Need to make sure we have Admin
    if (!GroupRule.containsAdminGroup(modifiableGroups)) {
      modifiableGroups.add(DatabaseQuery.getGroupByName(db, "admin"));
    }

    // Now add all groups
    for (Group group : modifiableGroups) {
      if (GroupRule.isPublicGroup(group.getName())) {
        continue; // Exclude the public group
      } else if (!cur_grps.contains(group)) {
        // Only add groups the xlink does not have yet
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(group);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
        cur_grps.add(group);
      }
      if (group.hasFlag('p')) isPublic = true;
    }

    // Finally remove any group not present in the given groups.
    Iterator<GroupForXLink> curi = xlink.getGroupsForXLink();
    while (curi.hasNext()) {
      GroupForXLink gfx = curi.next();
      Group group = gfx.getGroup();
      if (!modifiableGroups.contains(group)) {
        xlink.removeGroupsForXLink(gfx);
        gfx.delete(db);
        gfx = null;
      }
    }
    return isPublic;
  }

  /**
   * Remove a xlink from the database.
   *
   * @param db         The database.
   * @param xlink       The xlink to remove.
   * @param allLocators Do we also delete all locators attached to the xlink.
   * @throws DatabaseException   Should a database error occur.
   */
  public static void removeXLink(Database db, XLink xlink, boolean allLocators) throws DatabaseException {
    // get thread root
    XLink threadRoot = XLinks.getThreadRoot(xlink);

    /* If it is the thread root, then delete the locator */
    if (xlink != threadRoot) {
      threadRoot.removeReplies(xlink);
    } else if (allLocators) {
      LocatorRule.removeAllXLinkLocators(db, xlink);
    } else {
      LocatorForXLink locfxl = LocatorRule.getLocatorForXLinkByXLink(xlink);
      Locator loc = locfxl.getLocator();
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      xlink.removeReplies(xlink);
      locfxl.delete(db);
      locfxl = null;
    }
  }

  /**
   * Remove all attached files from the xlink.
   *
   * @param db   The database.
   * @param xlink    The xlink whose attachments are to be removed.
   * @throws DatabaseException   Should a database error occur.
   */
  public static void removeAttachments(Database db, XLink xlink) throws DatabaseException {
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();
      if (locfxl.getRole() != null) {
        xlink.removeLocatorsForXLink(locfxl);
        loc.removeXLinksForLocator(locfxl);
        locfxl.delete(db);
        locfxl = null;
      }
    }
  }
    
	/**
	 * Move all the attached files from one XLink to another.
	 *
	 * @param from  The xlink whose attachments are to be moved
	 * @param to    The xlink to move attachments to
	 */
	public static void moveAttachments(XLink from, XLink to) {
		Iterator<LocatorForXLink> loci = from.getLocatorsForXLink();
		while (loci.hasNext()) {
			LocatorForXLink locfxl = loci.next();
			if (locfxl.getRole() != null) {
				to.addLocatorsForXLink(locfxl);
				from.removeLocatorsForXLink(locfxl);
			}
		}
	}

  
  /**
   * Get the edit groups of the source and target of an XRef.
   *
   * @param xref    The XRef xlink.
   * @param group   The group.
   * @param db      The database.
   *
   * @return The edit groups of the source, plus those of the target for a
   *         reverse link to an internal target.
   * @throws DatabaseException  Should a database error occur.
   */
  public static Collection<Group> getXRefGroups(XLink xref, Group group,
                                Database db) throws DatabaseException {
    URI source = null;
    URI target = null;
    boolean reverselink = true;
    for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) {
      URI uri = lfx.getLocator().getURI();
      if (lfx.getRole() != null && lfx.getRole().contains("xref-source")) {
        if (lfx.getRole().equals("xref-source")) {
          reverselink = false;
        }
        source = uri;
      } else {
        target = uri;
      }
    }
    if (source == null || target == null) {
      LOGGER.error("Found invalid XRef XLink (id {}) with no source or target",
                    xref.getId());
    }
    Collection<Group> groups = new ArrayList<>(
            GroupRule.getEditGroups(db, group, source));

    if (target != null && reverselink && !target.getExternal()) {
      Collection<Group> targetGroups = GroupRule.getEditGroups(db,
                                                          group, target);
      for (Group gp : targetGroups) {
        if (!groups.contains(gp)) {
          groups.add(gp);
        }
      }
    }

    return groups;
  }

  /**
   * Walks through the list of releases/versions and returns the name (title) of the one that
   * matches the supplied id.
   *
   * @param versionid The version (xlink) id to get the name of.
   * @param db        The database.
   * @param uri       The uri.
   * @param pub       The publication type if any
   * @return          The name (title) of the version (release).
   *
   * @throws QueryFailedException   Should a database error occur.
   */
  public static String getVersionName(Database db, URI uri, @Nullable Long versionid, @Nullable Publication pub) throws QueryFailedException {
    if (versionid == null || versionid < 0) {
      return "current";
    } else if (versionid == 0) {
      return "original";
    } else {
      Collection<XLink> versions = URIRule.getReleasesForURI(db, uri, pub, 1, -1, null);
      for (XLink xl : versions) {
        if (xl.getId() >= versionid) {
          return xl.getContentTitle();
        }
      }
      return "current"; // Indicate no valid version by getVersionName
    }
  }

  public static @Nullable Long getValidRelease(Database db, URI uri, @Nullable Long releaseID, @Nullable String releaseVersion, @Nullable Publication pub) throws QueryFailedException {
    if ("".equals(releaseVersion) || "current".equals(releaseVersion)) {
      releaseVersion = null;
    }

    if ((releaseID == null || releaseID == -1L) && releaseVersion == null) {
      return null;
    } else if (releaseID != null && releaseID == 0L) {
      return 0L;
    } else if ("original".equals(releaseVersion)) {
      return 0L;
    }

    NumericalVersion release_num = null;
    try {
      if (releaseVersion != null) {
        release_num = new NumericalVersion(releaseVersion);
      }
    } catch (NumberFormatException ex) {
      // fall through
    }

    Date release_date = null;
    try {
      if (releaseVersion != null) {
      release_date =
              ISO8601.CALENDAR_DATE.isParsable(releaseVersion) ? ISO8601.CALENDAR_DATE.parse(releaseVersion) : null;
      }
    } catch (ParseException ex) {
      LOGGER.warn("Invalid version date: {}: {}", releaseVersion, ex.getMessage());
    }

    Collection<XLink> releases = URIRule.getReleasesForURI(db, uri, pub == null ? Publications.blank(uri, null) : pub,
        1, -1, null);
    XLink tempVersion       = null;
    NumericalVersion temp_version_num    = new NumericalVersion("0");
    Date temp_version_date     = null;

    for (XLink xl : releases) {
      String version = xl.getContentTitle();
      if (releaseID != null) {
        if (releaseID.equals(xl.getId()))
          return releaseID;
      } else if (release_num != null) {
        try {
          NumericalVersion versionNumber = new NumericalVersion(version);
          if (versionNumber.compareTo(release_num) <= 0 &&
              (versionNumber.compareTo(temp_version_num) >= 0 &&
              (versionNumber.compareTo(temp_version_num) > 0 ||
              (tempVersion != null && xl.getId() > tempVersion.getId())))) {
            tempVersion = xl;
            temp_version_num = versionNumber;
          }
        } catch (NumberFormatException ex) {
          // fall through
        }
      } else if (release_date != null) {
        try {
          // Now try release_date
          Date version_date = null;
          try {
            version_date = ISO8601.CALENDAR_DATE.isParsable(version) ? ISO8601.CALENDAR_DATE.parse(version) : null;
          } catch (ParseException ex) {
            LOGGER.warn("Invalid version date {} for {}: {}", releaseVersion, xl.getId(), ex.getMessage());
          }
          if (version_date != null &&
                  (version_date.before(release_date) || sameDate(release_date, version_date)) &&
                  (temp_version_date == null || (version_date.after(temp_version_date) ||
                  (sameDate(temp_version_date, version_date) && xl.getId() > tempVersion.getId())))) {
            tempVersion = xl;
            temp_version_date = version_date;
          }
        } catch (NumberFormatException ex) {
          // fall through
        }
      } else if (releaseVersion != null && releaseVersion.equals(version)) {
        if (tempVersion == null || xl.getId() > tempVersion.getId())
          tempVersion = xl;
      }
    }

    if (tempVersion != null)
      return tempVersion.getId();
    if (releaseID != null)
      return -1L;
    return 0L;
  }

  private static boolean sameDate(@Nullable Date first, @Nullable Date second) {
    if (first == null || second == null) return false;
    Calendar f = Calendar.getInstance();
    f.setTime(first);
    Calendar s = Calendar.getInstance();
    s.setTime(second);
    return f.get(Calendar.DAY_OF_MONTH) == s.get(Calendar.DAY_OF_MONTH) &&
           f.get(Calendar.MONTH) == s.get(Calendar.MONTH) &&
           f.get(Calendar.YEAR) == s.get(Calendar.YEAR);
  }

  /**
   * Simple class to compare and hold a major and minor version (major.minor)
   */
  public static class NumericalVersion implements Comparable {
    private final int major, minor;
    public NumericalVersion(String version) throws NumberFormatException {
      Objects.requireNonNull(version, "Version can't be null");
      int i = version.indexOf('.');
      if (i == -1) {
        major = Integer.parseInt(version);
        minor = 0;
      } else {
        major = Integer.parseInt(version.substring(0, i));
        minor = Integer.parseInt(version.substring(i + 1));
      }
      if (major < 0 || minor < 0) {
        throw new NumberFormatException();
      }
    }

    @Override
    public int compareTo(Object o) {
      if (o == null) throw new NullPointerException();
      final NumericalVersion other = (NumericalVersion) o;
      if (this.major < other.major) return -1;
      if (this.major > other.major) return 1;
      if (this.minor < other.minor) return -1;
      if (this.minor > other.minor) return 1;
      return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (o == this) return true;
      if (!(o instanceof NumericalVersion)) return false;
      NumericalVersion other = (NumericalVersion) o;
      return other.major == this.major && other.minor == this.minor;
    }

    @Override
    public int hashCode() {
      return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
      return this.major+"."+this.minor;
    }


  }



  /**
   * Unarchives this xlink.
   *
   * @param xl  The xlink to unarchive.
   * @return True if the xlink has been modified.
   */
  public static boolean unarchiveXLink(XLink xl) {
    boolean res = false;
    String role = xl.getContentRole();
    if ("Archive".equals(role)) {
      xl.setContentRole("Comment");
      res = true;
    } else if (role != null && role.startsWith("archive-")) {
      xl.setContentRole(role.substring(8));
      res = true;
    }
    return res;
  }


  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status,
                                      boolean editBehavior, Group group, @Nullable String properties, String @Nullable [] labels,
                                      String content, String contentType, Date creationDate, Member mem, Database db) throws DatabaseException {
    Objects.requireNonNull(mem, "Cannot create an edit with a null member, use other method.");
    return createEditXLink(uri, fragment, title, role, status, editBehavior, group, properties,
      labels, content, contentType, mem, null, null, null, creationDate, db);
  }

  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status,
                                      boolean editBehavior, Group group, @Nullable String properties,
                                      String @Nullable [] labels, String content, String contentType, @Nullable Member mem,
                                      @Nullable String externalUserID, @Nullable String externalFName, @Nullable String externalEmail,
                                      @Nullable Date creationDate, Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(title);
    if (mem != null) {
      xl.setMember(mem);
    } else {
      if (externalUserID != null) {
        xl.setExternalUserId(externalUserID);
      }
      if (externalFName != null) {
        xl.setAuthorName(externalFName);
      } else {
        xl.setAuthorName("Anonymous");
      }
      if (externalEmail != null) {
        xl.setAuthorEmail(externalEmail);
      } else {
        xl.setAuthorEmail("No Email");
      }
    }
    xl.setDate(creationDate == null ? new Date() : creationDate);
    xl.setProperties(properties);
    if (labels != null && labels.length > 0) {
      Labels.setLabels(xl, labels);
    }
    xl.setStatus(status);

    // set our group memberships from the edit groups of the URI.
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));

    Content cont = Content.create(db);
    cont.setType(!editBehavior && "Documentation-Hidden".equals(role) ? "text/plain" : contentType);
    cont.setData(content);
    xl.addContents(cont);
    // insert the comment (linking content)
    xl = xl.insert(db);
    // add LFX
    addXLink(db, xl, uri, fragment, null);
    return xl;
  }

  public static XLink createXRefXLink(Group group, String contentrole, String title, Member author, String[] labels,
                                      String type, boolean reverseLink, String reverseTitle, String reverseType, URI sourceUri, String sourceFragment,
                                      URI targetUri, String targetFragment, Date creationDate, Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(contentrole);
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(title == null ? "No Title" : title);
    xl.setMember(author);
    xl.setDate(creationDate == null ? new Date() : creationDate);

    if (labels != null && labels.length > 0) {
      Labels.setLabels(xl, labels);
    }

    // Set groups
    Collection<Group> xgrpc = GroupRule.getEditGroups(db, group, sourceUri);
    if (reverseLink && !targetUri.getExternal()) {
      Collection<Group> xgrpc2 = GroupRule.getEditGroups(db,
                                                          group, targetUri);
      for (Group grp : xgrpc2) {
        if (!xgrpc.contains(grp)) {
          xgrpc.add(grp);
        }
      }
    }
    addGroups(db, xl, xgrpc);
    // insert the xref (linking content)
    xl = xl.insert(db);
    try {
      // Create XRef on database
      Locator sloc = LocatorRule.getLocatorByURIFragment(db, sourceUri, sourceFragment, "page-link");
      Locator tloc = LocatorRule.getLocatorByURIFragment(db, targetUri, targetFragment, "page-link");
      LocatorRule.addXLinkToLocator(db, xl, sloc, reverseLink ? "xref-source-manual-link" : "xref-source", reverseLink ? reverseTitle : null, type);
      LocatorRule.addXLinkToLocator(db, xl, tloc, "xref-link", title, reverseLink ? reverseType : null);
    } catch (DatabaseException ex) {
      // Try to roll back
      xl.delete(db);
      // Propagate this up
      throw ex;
    }
    return xl;
  }

  public static XLink createStructureXLink(URI uri, Group group, Database db, String content, Member author, @Nullable Date created, String contentTitle) throws DatabaseException {
    return createStructureXLink(uri, group, db, content, author, created, contentTitle, false);
  }

  // XLink to store structure xml
  // Defaults status as null unless statusNew is true, then Status is set to new...
  public static XLink createStructureXLink(URI uri, Group group, Database db, String content, Member author, @Nullable Date created, String contentTitle, boolean statusNew) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Structure");
    xl.setContentTitle(contentTitle);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setMember(author);
    xl.setDate(created == null ? new Date() : created);
    if (statusNew)
      xl.setStatus("Documentation-New");

    // Set group of this document
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));

    // Add locator to the uri
    LocatorRule.addXLinkToLocator(db, xl, uri, "default");

    // Add structure xml content
    Content structureContent = Content.create(db);
    structureContent.setType("text/xml");
    structureContent.setData(content);
    xl.addContents(structureContent);
    structureContent.insert(db);

    return xl.insert(db);
  }

  public static XLink createWorkflowXLink(Database db, URI uri, Member author, Date created,
                  @Nullable String status, @Nullable String priority, @Nullable Long assigntoId, @Nullable Member assignto,
                  @Nullable Date duedate, String[] labels, String content, String contentType,  boolean draft, Group group,
                  boolean updateCache) throws FoundationException, DatabaseException, URIException {

    XLink xl = XLink.create(db);
    xl.setContentRole("Workflow");
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(uri.getDisplayTitle());
    xl.setMember(author);
    xl.setDate(created);
    if (draft) {
      xl.setAccepted(false);
      xl.setAuthorOnly(true);
    }

    XLink root = URIRule.getRootWorkflowForURI(db, uri);
    XLink last = null;
    if (status == null || priority == null || duedate == null || assigntoId == null) {
      last = URIRule.getLatestWorkflowForURI(db, root);
    }

    if (status != null || last != null) {

      status = status == null && last != null ? last.getStatus() : status;
      xl.setStatus(status);

      // Priority, Duedate, AssignedTo always from last if null
      xl.setPriority(priority == null && last != null ? last.getPriority() : priority);
      xl.setDueDate(duedate == null && last != null ? last.getDueDate() : (new Date(0L).equals(duedate) ? null : duedate));
      xl.setAssignedTo(assigntoId == null && last != null ? last.getAssignedTo() : (Long.valueOf(0L).equals(assigntoId) ? null : assignto));

      Date last_assigned_date = last != null ? last.getAssignedDate() : null;
      if (xl.getAssignedTo() != null) {
        if (last == null || last.getAssignedTo() == null || !last.getAssignedTo().getId().equals(xl.getAssignedTo().getId())) {
          xl.setAssignedDate(created);
        } else if (last_assigned_date != null) {
          // Keep the date of the previous assignment, as a copy
          xl.setAssignedDate(new Date(last_assigned_date.getTime()));
        }
      }

    } else {
      throw new URIException("Status is required for first workflow");
    }

    Labels.addLabels(xl, labels);

    Collection<Group> grps;
    if (uri.getExternal()) {
      grps = Collections.singleton(group);
    } else {
      grps = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      grps = GroupRule.removePublicGroup(grps);
      // Set all the the group memberships of the workflow same as the latest/root one.
      // Set group memberships
      if (root != null && !draft) {
        XLinkRule.modifyGroups(db, root, grps);
      }
    }

    XLinkRule.addGroups(db, xl, grps);

    Content cont = Content.create(db);
    cont.setType(contentType);
    cont.setData(content);
    xl.addContents(cont);

    if (!draft) {
      if (root != null) {
        root.setThreadEnd(xl);
      } else {
        xl.setThreadEnd(xl);
      }
    }

    xl = xl.insert(db);
    addXLink(db, xl, uri, "default", (root == null ? null : root.getId()));

    if (!draft) {

      if (updateCache) {
        // Update Document Cache...
        DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName(), group.getId());
        resolver.modifyStatusInCache(status, uri.getLastModified(), created);
      }

      // Update URI last modified
      uri.setLastModified(created);
    }

    return xl;
  }


  public static void sendWorkflowNotification(Database db, Transaction tr,
      URI uri, XLink xl, Notify notify, Boolean async) throws DatabaseException, EmailException, FoundationException {
      XLinkChanges xlinkChange = new XLinkChanges(uri, async);
      xlinkChange.addXLinkChange(xl, "status-added", notify);
      if (notify != Notify.SILENT)
        tr.commitAndStart();
      xlinkChange.process(db);
      if (xlinkChange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.error("XLinkChanges Status: {} Message: {}", xlinkChange.getStatus(), xlinkChange.getStatusMessage());
        xlinkChange.rollback(db);
        throw new FoundationException("Workflow could not be submitted: " + RuleUtils.defaultValue(xlinkChange.getStatusMessage(),"An error occured"));
      }
  }

  public static XLink createVersionXLink(Database db, URI uri, String version, @Nullable XLink publication, Member author, Date created,
                                         String[] labels, String content, Group group, Notify notify, Boolean async) throws FoundationException, DatabaseException {

    // Create the new XLink
    XLink xl = new XLink();
    xl.setContentRole("Documentation-Version");
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(version);
    xl.setMember(author);
    xl.setDate(created);
    Labels.addLabels(xl, labels);

    // Add groups
    XLinkRule.addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));

    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(content);
    xl.addContents(cont);
    xl = xl.insert(db);

    // Attach the publication xlink
    if (publication != null) {
      XLinkForAttachedXLink att = new XLinkForAttachedXLink();
      att.setXLink(xl);
      att.setAttachedXLink(publication);
      att.insert(db);
      xl.addAttached(att);
    }

    // Add version to URI
    addXLink(db, xl, uri, "default", null);

    uri.setLastModified(created);

    // Email notification unless silent
    if (notify != Notify.SILENT) {
      Emails.sendNewVersion(db, xl, uri, notify, async);
    }

    return xl;
  }

  /**
   * Validates and cleans the provided edit or comment when necessary
   * @param contenttype The content type
   * @param content The content
   * @return The partly cleaned and checked content.
   * @throws FoundationException if validation fails
   */
  public static @Nullable String validateContent(String contenttype, @Nullable String content) throws FoundationException {
    if (content == null) return null;
    if (contenttype.endsWith("/xml") || contenttype.endsWith("+xml")) {
      try {
        String validate = content;
        if (contenttype.equals("application/xhtml+xml")) {
          content = HTMLSanitizer.sanitizeForComments(content);
          if (content.isEmpty() && !Strings.isEmpty(validate)) {
            throw new FoundationException("The XHTML content elements are not supported.");
          }
          validate = "<content>"+content+"</content>";
        }
        List<String> errors = XMLHelpers.validateWellFormednessReturnErrors(validate);
        if (!errors.isEmpty()) {
          throw new FoundationException("The content was invalid: " + String.join(", ", errors));
        }
      } catch (IOException | SAXException ex) {
        throw new FoundationException("The content was invalid: " + ex.getMessage());
      }
    }
    return content;
  }



}
