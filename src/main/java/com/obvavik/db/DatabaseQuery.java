package com.obvavik.db;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The queries of the program, computed from the rows of the store.
 *
 * <p>The XLinks of a document hang from its locators (one per fragment): a thread root is linked with
 * no role, an xref with the role "xref-source…" from its source and "xref-link" to its target. Edits,
 * structures, versions and workflows are told apart by their content role. Lists are in ascending id
 * order unless said otherwise; methods returning one row return <code>null</code> when there is none.
 */
@NonNullByDefault
public final class DatabaseQuery {

  /** Status of an XLink that is no longer current (an archived xref, a replaced URI state). */
  private static final String OLD = "Documentation-Old";

  /** Status of an edit that is only a draft. */
  private static final String DRAFT = "Documentation-Draft";

  /** Content roles of the edits of a fragment. */
  private static final List<String> EDITS = List.of("Documentation", "Documentation-Original",
      "Documentation-Hidden", "Documentation-Deleted");

  private static final Comparator<XLink> BY_ID = Comparator.comparing(XLink::getId, Comparator.nullsLast(Comparator.naturalOrder()));

  private static final Comparator<XLink> BY_DATE = Comparator.comparing(XLink::getDate,
      Comparator.nullsFirst(Comparator.<Date>naturalOrder())).thenComparing(BY_ID);

  private DatabaseQuery() {}

  /**
   * The document of a fragment, such as the source of an xref.
   */
  public static final class URIFragmentPair {

    private final Long uri;

    private URIFragmentPair(Long uri) {
      this.uri = uri;
    }

    /** @return the id of the URI */
    public Long getUri() {
      return this.uri;
    }
  }

  // Groups
  // --------------------------------------------------------------------------------------------

  /** @return the group with this id */
  public static @Nullable Group getGroupById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, Group.class, Group::getId, id);
  }

  /** @return the group with this name, ignoring case */
  public static @Nullable Group getGroupByName(Database db, @Nullable String name) throws QueryFailedException {
    return first(db, Group.class, g -> name != null && name.equalsIgnoreCase(g.getName()));
  }

  /** @return the link making the sub-group a member group of the main group */
  public static @Nullable GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db, Long mainId, Long subId)
      throws QueryFailedException {
    return first(db, GroupForGroup.class, gfg -> mainId.equals(gfg.getGroup().getId()) && subId.equals(gfg.getMemberGroup().getId()));
  }

  /** @return the links where the group is the member (sub) group, that is, to the groups it is part of */
  public static List<GroupForGroup> getGroupForGroupsBySubGroup(Database db, Long subId) throws QueryFailedException {
    return all(db, GroupForGroup.class, gfg -> subId.equals(gfg.getMemberGroup().getId()));
  }

  /** @return the links between XLinks and the group */
  public static List<GroupForXLink> getGroupForXLinksByGroup(Database db, Group group) throws QueryFailedException {
    return all(db, GroupForXLink.class, gfx -> same(gfx.getGroup(), group));
  }

  /** @return the groups that the URI belongs to through its group URIs */
  public static List<Group> getGroupsByURIIdCol(Database db, @Nullable Long uriId) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    if (uri == null) return new ArrayList<>();
    return distinct(uri.getGroupURIsCol().stream().sorted(Comparator.comparing(GroupURI::getId))
        .flatMap(guri -> guri.getGroupsCol().stream()), Group::getId);
  }

  /** @return how many groups the URI belongs to */
  public static int getNumberGroupsByURIId(Database db, @Nullable Long uriId) throws QueryFailedException {
    return getGroupsByURIIdCol(db, uriId).size();
  }

  /** @return the groups of the current xrefs to the URI and of the comments on it */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriId) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    if (uri == null) return new LinkedHashSet<>();
    Stream<XLink> xrefs = targets(uri).map(LocatorForXLink::getXLink).filter(xl -> current(xl, null, null));
    Stream<XLink> comments = roots(uri).filter(XLinks::isComment);
    return new LinkedHashSet<>(distinct(Stream.concat(xrefs, comments).flatMap(xl -> groups(xl).stream()), Group::getId));
  }

  /** @return the number of projects (flag 'f') that are not archived (flag 'd') */
  public static Long getNumberNonArchivedProjects(Database db) throws QueryFailedException {
    return count(db, Group.class, g -> g.hasFlag('f') && !g.hasFlag('d'));
  }

  /** @return the number of groups that are neither projects nor personal groups ("member-…") */
  public static Long getNumberNonMemberGroups(Database db) throws QueryFailedException {
    return count(db, Group.class, g -> !g.hasFlag('f') && !g.getName().startsWith("member-"));
  }

  /** @return the number of projects that are not archived, for the licence check */
  public static Long getTotalNumberOfNonArchivedProjects(Database db) throws QueryFailedException {
    return getNumberNonArchivedProjects(db);
  }

  /** @return the number of groups that are neither projects nor personal groups, for the licence check */
  public static Long getTotalNumberOfNonMemberGroups(Database db) throws QueryFailedException {
    return getNumberNonMemberGroups(db);
  }

  /** @return the number of members */
  public static Long getTotalNumberOfMembers(Database db) throws QueryFailedException {
    return count(db, Member.class, m -> true);
  }

  // Group URIs and hosts
  // --------------------------------------------------------------------------------------------

  /** @return the group URI with this id */
  public static @Nullable GroupURI getGroupURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, GroupURI.class, GroupURI::getId, id);
  }

  /** @return the group URI with exactly this path pattern (such as "/ps/a/*"), ignoring case */
  public static @Nullable GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host,
      @Nullable Integer port, String path) throws QueryFailedException {
    return first(db, GroupURI.class, gu -> at(gu, scheme, host, port) && path.equalsIgnoreCase(gu.getPath()));
  }

  /** @return the group URIs whose folder is below the path */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host,
      @Nullable Integer port, String path) throws QueryFailedException {
    return all(db, GroupURI.class, gu -> at(gu, scheme, host, port) && below(GroupURIs.truncatePath(gu.getPath()), path, false));
  }

  /** @return the group URIs whose folder is below (descendant) or above (ancestor) the path, or the path itself if asked */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSuperSubpathCol(Database db, String scheme, String host,
      @Nullable Integer port, String path, boolean descendant, boolean includeSelf) throws QueryFailedException {
    return all(db, GroupURI.class, gu -> {
      String folder = GroupURIs.truncatePath(gu.getPath());
      return at(gu, scheme, host, port) && (descendant ? below(folder, path, includeSelf) : below(path, folder, includeSelf));
    });
  }

  /** @return the links between the group URIs of the URI and their groups */
  public static List<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI uri) throws QueryFailedException {
    Collection<GroupURI> guris = uri.getGroupURIsCol();
    return all(db, GroupURIForGroup.class, gufg -> guris.stream().anyMatch(gu -> same(gu, gufg.getGroupURI())));
  }

  /** @return the group URIs of the URI that belong to the group */
  public static List<GroupURI> getGroupURIsByURIGroup(Database db, URI uri, Group group) throws QueryFailedException {
    return uri.getGroupURIsCol().stream().filter(gu -> gu.getGroupsCol().stream().anyMatch(g -> same(g, group)))
        .sorted(Comparator.comparing(GroupURI::getId)).collect(Collectors.toList());
  }

  /** @return the group URI of the group's general discussion folder ("…/com.obvavik.general/{id}") */
  public static @Nullable GroupURI getGeneralDiscussionGroupURI(Database db, Group group) throws QueryFailedException {
    String folder = "/com.obvavik.general/" + group.getId();
    return group.getGroupURIsCol().stream().filter(gu -> GroupURIs.truncatePath(gu.getPath()).endsWith(folder))
        .min(Comparator.comparing(GroupURI::getId)).orElse(null);
  }

  /** @return the host with this id */
  public static @Nullable Host getHostById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, Host.class, Host::getId, id);
  }

  /** @return the host with this name, ignoring case */
  public static @Nullable Host getHostByName(Database db, @Nullable String name) throws QueryFailedException {
    return first(db, Host.class, h -> name != null && name.equalsIgnoreCase(h.getName()));
  }

  /** @return the host alias with this name, ignoring case */
  public static @Nullable HostAlias getHostAliasByName(Database db, @Nullable String name) throws QueryFailedException {
    return first(db, HostAlias.class, a -> name != null && name.equalsIgnoreCase(a.getName()));
  }

  // URIs
  // --------------------------------------------------------------------------------------------

  /** @return the URI with this id */
  public static @Nullable URI getURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, URI.class, URI::getId, id);
  }

  /** @return the URI at this address, the path compared ignoring case (an exact match first) */
  public static @Nullable URI getURIBySchemeHostPortPath(Database db, String scheme, String host,
      @Nullable Integer port, String path) throws QueryFailedException {
    return exactFirst(all(db, URI.class, u -> at(u, scheme, host, port) && path.equalsIgnoreCase(u.getPath())), path);
  }

  /** @return the URI at this address, the path compared ignoring case (an exact match first) */
  public static @Nullable URI getURIBySchemeHostIDPortPath(Database db, String scheme, Long hostId,
      @Nullable Integer port, String path) throws QueryFailedException {
    return exactFirst(all(db, URI.class, u -> at(u, scheme, hostId, port) && path.equalsIgnoreCase(u.getPath())), path);
  }

  /** @return the URI at this address, the path compared with case (for external URLs) */
  public static @Nullable URI getURIBySchemeHostIDPortPathCase(Database db, String scheme, Long hostId,
      @Nullable Integer port, String path) throws QueryFailedException {
    return first(db, URI.class, u -> at(u, scheme, hostId, port) && path.equals(u.getPath()));
  }

  /** @return the URI of this host with this document id, ignoring case */
  public static @Nullable URI getUriByHostDocumentID(Database db, String host, String docid) throws QueryFailedException {
    return first(db, URI.class, u -> docid.equalsIgnoreCase(u.getDocID()) && named(u.getHost(), host));
  }

  /** @return a new list of the URIs at exactly this path, ignoring case */
  public static List<URI> getURIsBySchemeHostPortPathCol(Database db, String scheme, String host,
      @Nullable Integer port, String path) throws QueryFailedException {
    return all(db, URI.class, u -> at(u, scheme, host, port) && path.equalsIgnoreCase(u.getPath()));
  }

  /** @return a new list of the URIs whose path starts with the prefix (such as "/ps/a/"), ignoring case */
  public static List<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host,
      @Nullable Integer port, String prefix) throws QueryFailedException {
    return all(db, URI.class, u -> at(u, scheme, host, port) && u.getPath() != null
        && u.getPath().toLowerCase().startsWith(prefix.toLowerCase()));
  }

  /**
   * @return a new list of the URIs in the directory (all below it if recursive), of this media type
   *         and document type (the part of the behavior after "-") when they are given
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host,
      @Nullable Integer port, String directory, @Nullable String mediaType, @Nullable String documentType,
      boolean recursive) throws QueryFailedException {
    String dir = (directory.endsWith("/") ? directory : directory + "/").toLowerCase();
    return all(db, URI.class, u -> {
      String path = u.getPath() == null ? "" : u.getPath().toLowerCase();
      String[] behavior = u.getBehavior() == null ? new String[0] : u.getBehavior().split("-");
      return at(u, scheme, host, port) && path.startsWith(dir) && path.length() > dir.length()
          && (recursive || path.indexOf('/', dir.length()) == -1)
          && (mediaType == null || mediaType.equals(u.getType()))
          && (documentType == null || (behavior.length > 1 && documentType.equals(behavior[1])));
    });
  }

  /** @return the URIs mapped to the group URI */
  public static List<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    return all(db, URI.class, u -> u.getGroupURIsCol().stream().anyMatch(gu -> same(gu, guri)));
  }

  /** @return the documents holding xrefs to the URI (current ones, or also archived ones if asked), in any group */
  public static List<URI> getURIsByURIXRefsAllGroups(Database db, URI uri, boolean includeOld) throws QueryFailedException {
    return distinct(targets(uri).map(LocatorForXLink::getXLink).filter(xl -> includeOld || !OLD.equals(xl.getStatus()))
        .map(DatabaseQuery::source).filter(Objects::nonNull).map(lfx -> lfx.getLocator().getURI())
        .sorted(Comparator.comparing(URI::getId)), URI::getId);
  }

  // Members
  // --------------------------------------------------------------------------------------------

  /** @return the member with this id */
  public static @Nullable Member getMemberById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, Member.class, Member::getId, id);
  }

  /** @return the member with this username, ignoring case */
  public static @Nullable Member getMemberByUsername(Database db, @Nullable String username) throws QueryFailedException {
    return first(db, Member.class, m -> username != null && username.equalsIgnoreCase(m.getUsername()));
  }

  /** @return the membership of the member in the group, whatever its status */
  public static @Nullable MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long groupId, Long memberId)
      throws QueryFailedException {
    return first(db, MemberForGroup.class, mfg -> groupId.equals(mfg.getGroup().getId()) && memberId.equals(mfg.getMember().getId()));
  }

  /** @return all the memberships of the group, whatever their status */
  public static List<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long groupId) throws QueryFailedException {
    return all(db, MemberForGroup.class, mfg -> groupId.equals(mfg.getGroup().getId()));
  }

  /** @return the memberships of the member in the group, then, if asked, in its member (sub) groups */
  public static List<MemberForGroup> getMemberForGroupsByGroupIdMemberId(Database db, Long groupId, Long memberId,
      boolean includeSubgroups) throws QueryFailedException {
    Set<Long> subs = includeSubgroups ? db.rows(GroupForGroup.class).stream().filter(gfg -> groupId.equals(gfg.getGroup().getId()))
        .map(gfg -> gfg.getMemberGroup().getId()).collect(Collectors.toSet()) : Set.of();
    List<MemberForGroup> mfgs = all(db, MemberForGroup.class, mfg -> memberId.equals(mfg.getMember().getId())
        && (groupId.equals(mfg.getGroup().getId()) || subs.contains(mfg.getGroup().getId())));
    mfgs.sort(Comparator.comparing(mfg -> groupId.equals(mfg.getGroup().getId()) ? 0 : 1));
    return mfgs;
  }

  /** @return the details shared by the member's groups with this owner and details form */
  public static @Nullable MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memberId,
      @Nullable String owner, @Nullable String form) throws QueryFailedException {
    MemberForGroup found = first(db, MemberForGroup.class, mfg -> memberId.equals(mfg.getMember().getId())
        && mfg.getMemberGroupDetails() != null && Objects.equals(owner, mfg.getGroup().getOwner())
        && Objects.equals(form, mfg.getGroup().getDetailsForm()));
    return found == null ? null : found.getMemberGroupDetails();
  }

  /** @return the members of the group whose membership is not disabled */
  public static List<Member> getMembersByGroupId(Database db, Long groupId) throws QueryFailedException {
    return members(db, groupId, mfg -> true);
  }

  /** @return the members of the group whose membership is not disabled and has this notification */
  public static List<Member> getMembersByGroupIdNotification(Database db, Long groupId, String notification)
      throws QueryFailedException {
    return members(db, groupId, mfg -> notification.equals(mfg.getNotification()));
  }

  /** @return the members of the group whose membership is not disabled and whose role approves */
  public static List<Member> getMembersByGroupIdApprover(Database db, Long groupId) throws QueryFailedException {
    return members(db, groupId, mfg -> {
      Role role = Role.forFlagsEditorModerator(mfg.getEditorFlags(), Boolean.TRUE.equals(mfg.getEditor()), mfg.getModerator() != null);
      return role == Role.APPROVER || role == Role.MODERATOR_AND_APPROVER;
    });
  }

  /** @return the first moderator's membership in the group that is not disabled */
  public static @Nullable MemberForGroup getModeratorByGroupId(Database db, Long groupId) throws QueryFailedException {
    return getModeratorByGroupId(db, groupId, false);
  }

  /** @return the first moderator's membership in the group, a disabled one only if asked */
  public static @Nullable MemberForGroup getModeratorByGroupId(Database db, Long groupId, boolean includeDisabled)
      throws QueryFailedException {
    return first(db, MemberForGroup.class, mfg -> groupId.equals(mfg.getGroup().getId()) && mfg.getModerator() != null
        && (includeDisabled || enabled(mfg)));
  }

  // XLinks
  // --------------------------------------------------------------------------------------------

  /** @return the XLink with this id */
  public static @Nullable XLink getXLinkById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, XLink.class, XLink::getId, id);
  }

  /** @return the replies to the XLink with one of these content roles and, if given, this status */
  public static List<XLink> getRepliesByContentRole(Database db, XLink xlink, String[] roles, @Nullable String status)
      throws QueryFailedException {
    List<String> r = Arrays.asList(roles);
    return replies(xlink, xl -> r.contains(xl.getContentRole()) && (status == null || status.equals(xl.getStatus())));
  }

  /**
   * @return the replies to the XLink in the group (any if <code>null</code>) with one of these content roles,
   *         created after <code>after</code> and up to <code>before</code> and with the status, when given
   */
  public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xlink, @Nullable Long groupId,
      String[] roles, @Nullable Date after, @Nullable Date before, @Nullable String status) throws QueryFailedException {
    return getRepliesByGroupContentRoleDates(db, xlink, groupId, roles, after, before, status, false);
  }

  /** @return as the method above, leaving out the replies that are no longer current if asked */
  public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xlink, @Nullable Long groupId,
      String[] roles, @Nullable Date after, @Nullable Date before, @Nullable String status, boolean excludeOld)
      throws QueryFailedException {
    List<XLink> found = getRepliesByContentRole(db, xlink, roles, status);
    found.removeIf(xl -> (groupId != null && groups(xl).stream().noneMatch(g -> groupId.equals(g.getId())))
        || (after != null && (xl.getDate() == null || !xl.getDate().after(after))) || !createdBy(xl, before)
        || (excludeOld && OLD.equals(xl.getStatus())));
    return found;
  }

  /** @return the replies to the XLink, the archived ones only if asked, only the accepted ones if asked */
  public static List<XLink> getRepliesByArchivedAcceptedAllGroups(Database db, XLink xlink, boolean includeArchived,
      boolean acceptedOnly) throws QueryFailedException {
    return replies(xlink, xl -> (includeArchived || !XLinks.isArchived(xl)) && (!acceptedOnly || Boolean.TRUE.equals(xl.getAccepted())));
  }

  /** @return the last XLink of the thread (the root or a reply of the same content role) with an id below the given one */
  public static @Nullable XLink getXLinkByLastReplyBefore(Database db, XLink root, @Nullable Long before)
      throws QueryFailedException {
    List<XLink> thread = replies(root, xl -> Objects.equals(xl.getContentRole(), root.getContentRole()));
    thread.add(0, root);
    thread.removeIf(xl -> before != null && xl.getId() >= before);
    return thread.stream().max(BY_ID).orElse(null);
  }

  /** @return the history XLinks of the URI ("uri-properties": its root and replies), the creation first if ascending */
  public static List<XLink> getXLinksByURIModification(Database db, Long uriId, boolean ascending) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    XLink root = uri == null ? null : uri.getXLink();
    if (root == null) return new ArrayList<>();
    List<XLink> history = replies(root, xl -> "uri-properties".equals(xl.getContentRole()));
    history.add(0, root);
    history.sort(ascending ? BY_ID : BY_ID.reversed());
    return history;
  }

  /** @return the XLinks to which the XLink with this id is attached (such as the versions of a publication) */
  public static List<XLink> getXLinksByAttachedTo(Database db, Long xlinkId) throws QueryFailedException {
    return distinct(getXLinksForAttachedByAttachedTo(db, xlinkId).stream().map(XLinkForAttachedXLink::getXLink).sorted(BY_ID), XLink::getId);
  }

  /** @return the attachment links to the XLink with this id */
  public static List<XLinkForAttachedXLink> getXLinksForAttachedByAttachedTo(Database db, Long xlinkId) throws QueryFailedException {
    return all(db, XLinkForAttachedXLink.class, x -> x.getAttachedXLink() != null && xlinkId.equals(x.getAttachedXLink().getId()));
  }

  // Versions and workflows
  // --------------------------------------------------------------------------------------------

  /** @return a page (1 for the first) of the root versions and releases of the URI, one more if asked; all if pagesize is negative */
  public static List<XLink> getXLinksByURIRootReleaseAllGroups(Database db, URI uri, int page, int pagesize,
      boolean oneExtra) throws QueryFailedException {
    List<XLink> releases = roots(uri).filter(XLinks::isVersion).collect(Collectors.toList());
    if (pagesize < 0) return releases;
    int from = Math.min(releases.size(), Math.max(0, page - 1) * pagesize);
    return new ArrayList<>(releases.subList(from, Math.min(releases.size(), from + pagesize + (oneExtra ? 1 : 0))));
  }

  /** @return the versions of the URI (roots and replies) not archived and not made before the date */
  public static List<XLink> getReleaseXLinksByDateAllGroups(Database db, URI uri, Date date) throws QueryFailedException {
    return distinct(roots(uri).filter(XLinks::isVersion)
        .flatMap(root -> Stream.concat(Stream.of(root), replies(root, XLinks::isVersion).stream()))
        .filter(xl -> !XLinks.isArchived(xl) && xl.getDate() != null && !xl.getDate().before(date)).sorted(BY_ID), XLink::getId);
  }

  /** @return the root workflows of the URI, oldest first */
  public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, URI uri) throws QueryFailedException {
    return roots(uri).filter(XLinks::isWorkflow).collect(Collectors.toList());
  }

  // Fragments: structure, edits and notes
  // --------------------------------------------------------------------------------------------

  /** @return the current structure XLink of the URI in the group (any if <code>null</code>) as at the date (now if <code>null</code>) */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, @Nullable Group group, @Nullable Date before)
      throws QueryFailedException {
    return getXLinkURIStructure(db, uri, group, before, false);
  }

  /** @return as the method above, also counting the structures with status "Documentation-New" if asked */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, @Nullable Group group, @Nullable Date before,
      boolean includeNew) throws QueryFailedException {
    return roots(uri).filter(xl -> "Documentation-Structure".equals(xl.getContentRole()) && inGroup(xl, group)
        && createdBy(xl, before) && (includeNew || !"Documentation-New".equals(xl.getStatus()))).max(BY_DATE).orElse(null);
  }

  /** @return the structure as at the version with this id when it is positive, else as at the date */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, @Nullable Group group, @Nullable Date before,
      long versionId, boolean includeNew) throws QueryFailedException {
    XLink version = versionId > 0 ? getXLinkById(db, versionId) : null;
    return getXLinkURIStructure(db, uri, group, version != null ? version.getDate() : before, includeNew);
  }

  /**
   * @return the last edit of the fragment in the group: originals and hidden (deleted) fragments if asked, drafts of
   *         the member or any draft if asked, made by the creation date and still current after the status date
   */
  public static @Nullable XLink getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db,
      URI uri, Group group, String fragment, boolean includeOriginal, boolean includeAnyDraft, boolean includeHidden,
      @Nullable Long draftMemberId, @Nullable Date createdBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {
    return edits(uri, group, fragment).filter(xl -> (includeOriginal || !"Documentation-Original".equals(xl.getContentRole()))
        && (includeHidden || !"Documentation-Hidden".equals(xl.getContentRole()))
        && (!DRAFT.equals(xl.getStatus()) || includeAnyDraft
            || (draftMemberId != null && xl.getMember() != null && draftMemberId.equals(xl.getMember().getId())))
        && current(xl, createdBefore, statusChangedAfter)).max(BY_DATE).orElse(null);
  }

  /** @return the ids of the edits (drafts included) of the fragment in the group */
  public static List<Long> getXLinkIDsByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment)
      throws QueryFailedException {
    return edits(uri, group, fragment).map(XLink::getId).collect(Collectors.toList());
  }

  /** @return the ids of the edits in the named group for each fragment, made by the date and with an id above the given one */
  public static Map<String, List<Long>> getEditIDsFragmentsByURIGroup(Database db, URI uri, String groupName,
      @Nullable Date createdBefore, long afterId) throws QueryFailedException {
    Map<String, List<Long>> ids = new HashMap<>();
    for (LocatorForXLink lfx : owners(uri).sorted(Comparator.comparing(LocatorForXLink::getXLink, BY_ID)).collect(Collectors.toList())) {
      XLink xl = lfx.getXLink();
      if (EDITS.contains(xl.getContentRole()) && xl.getId() > afterId && createdBy(xl, createdBefore)
          && groups(xl).stream().anyMatch(g -> groupName.equals(g.getName()))) {
        ids.computeIfAbsent(lfx.getLocator().getFragment(), f -> new ArrayList<>()).add(xl.getId());
      }
    }
    return ids;
  }

  /** @return the notes ("Documentation-Note" replies to edits) in the group for each fragment, made after start and up to end */
  public static Map<String, List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(Database db, URI uri, @Nullable Long groupId,
      @Nullable Date start, @Nullable Date end) throws QueryFailedException {
    Map<String, List<XLink>> notes = new HashMap<>();
    for (LocatorForXLink lfx : owners(uri).filter(lfx -> EDITS.contains(lfx.getXLink().getContentRole())).collect(Collectors.toList())) {
      List<XLink> found = getRepliesByGroupContentRoleDates(db, lfx.getXLink(), groupId, new String[] {"Documentation-Note"}, start, end, null);
      if (!found.isEmpty()) notes.computeIfAbsent(lfx.getLocator().getFragment(), f -> new ArrayList<>()).addAll(found);
    }
    notes.values().forEach(list -> list.sort(BY_ID));
    return notes;
  }

  // XRefs
  // --------------------------------------------------------------------------------------------

  /** @return the current xrefs in the group to this fragment of the URI */
  public static List<XLink> getReverseXRefsByURIFragmentGroup(Database db, URI uri, String fragment, Group group)
      throws QueryFailedException {
    return distinct(targets(uri).filter(lfx -> fragment.equalsIgnoreCase(lfx.getLocator().getFragment()))
        .map(LocatorForXLink::getXLink).filter(xl -> inGroup(xl, group) && current(xl, null, null)).sorted(BY_ID), XLink::getId);
  }

  /**
   * @return a page (1 for the first) of the reverse links (xrefs to the URI shown in it) in the group, made by the
   *         creation date and still current after the status date, by target fragment; the page is flagged as
   *         reaching the limit when it is full, its last xref being left out
   */
  public static ReverseXRefs getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(Database db, URI uri,
      Group group, @Nullable Date createdBefore, @Nullable Date statusChangedAfter, int page, int pageSize)
      throws QueryFailedException {
    List<LocatorForXLink> found = targets(uri).filter(lfx -> {
      XLink xl = lfx.getXLink();
      LocatorForXLink src = source(xl);
      return src != null && src.getRole().endsWith("-link") && inGroup(xl, group) && current(xl, createdBefore, statusChangedAfter);
    }).sorted(Comparator.comparing(LocatorForXLink::getXLink, BY_ID)).collect(Collectors.toList());
    int from = Math.min(found.size(), Math.max(0, page - 1) * pageSize);
    List<LocatorForXLink> shown = found.subList(from, Math.min(found.size(), from + pageSize));
    boolean limitReached = pageSize > 0 && shown.size() == pageSize;
    Map<String, List<Long>> ids = new LinkedHashMap<>();
    for (LocatorForXLink lfx : limitReached ? shown.subList(0, pageSize - 1) : shown) {
      ids.computeIfAbsent(lfx.getLocator().getFragment(), f -> new ArrayList<>()).add(lfx.getXLink().getId());
    }
    return new ReverseXRefs(ids, limitReached);
  }

  /** @return the ids of the xrefs from each fragment of the URI in the group, made by the creation date and still current after the status date */
  public static Map<String, Collection<Long>> getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(Database db,
      URI uri, Group group, @Nullable Date createdBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {
    Map<String, Collection<Long>> ids = new HashMap<>();
    lfxs(uri).filter(lfx -> isSource(lfx.getRole()) && inGroup(lfx.getXLink(), group) && current(lfx.getXLink(), createdBefore, statusChangedAfter))
        .sorted(Comparator.comparing(LocatorForXLink::getXLink, BY_ID))
        .forEach(lfx -> ids.computeIfAbsent(lfx.getLocator().getFragment(), f -> new ArrayList<>()).add(lfx.getXLink().getId()));
    return ids;
  }

  /** @return the sources of the xrefs of these types (the source link label) to the fragment, current ones or also archived ones if asked */
  public static List<URIFragmentPair> getXLinksByReverseXRefsURITypeAllGroups(Database db, long uriId, String fragment,
      boolean includeOld, List<String> types) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    if (uri == null) return new ArrayList<>();
    return targets(uri).filter(lfx -> fragment.equalsIgnoreCase(lfx.getLocator().getFragment())
        && (includeOld || !OLD.equals(lfx.getXLink().getStatus()))).map(lfx -> source(lfx.getXLink()))
        .filter(src -> src != null && types.contains(src.getLabel()))
        .map(src -> new URIFragmentPair(src.getLocator().getURI().getId())).collect(Collectors.toList());
  }

  /** @return the number of current xrefs to the URI that belong to the group or to the public group */
  public static long getNumberXRefsByURIGroup(Database db, Long uriId, @Nullable Group group, @Nullable Group publicGroup)
      throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    if (uri == null) return 0;
    return distinct(targets(uri).map(LocatorForXLink::getXLink).filter(xl -> current(xl, null, null)
        && ((group != null && inGroup(xl, group)) || (publicGroup != null && inGroup(xl, publicGroup)))), XLink::getId).size();
  }

  // Publications
  // --------------------------------------------------------------------------------------------

  /** @return the current publication with this id whose root document is on the host */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String id, Host host) throws QueryFailedException {
    return publications(db, false, (xl, root) -> id.equals(xl.getContentTitle()) && same(root.getHost(), host)).stream().findFirst().orElse(null);
  }

  /** @return the publication rooted at the URI, an archived one only if asked */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri, boolean includeArchived) throws QueryFailedException {
    return publications(db, includeArchived, (xl, root) -> same(root, uri)).stream().findFirst().orElse(null);
  }

  /** @return the publication, archived or not, rooted at the URI with this id */
  public static @Nullable Publication getPublicationByRootURIID(Database db, Long uriId) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    return uri == null ? null : getPublicationByRootURI(db, uri, true);
  }

  /** @return a new list of the current publications whose table of contents includes the URI */
  public static List<Publication> getPublicationsByURI(Database db, Long uriId) throws QueryFailedException {
    return publicationsOnURI(db, uriId, xl -> true);
  }

  /** @return a new list of the current publications including the URI, other than the one rooted at it */
  public static List<Publication> getPublicationsByURIEmbeded(Database db, Long uriId) throws QueryFailedException {
    List<Publication> found = getPublicationsByURI(db, uriId);
    found.removeIf(pub -> uriId.equals(pub.getRootURIId()));
    return found;
  }

  /** @return a new list of the current publications including the URI and belonging to one of the named groups */
  public static List<Publication> getPublicationsByURIGroups(Database db, Long uriId, Collection<String> groupNames)
      throws QueryFailedException {
    return publicationsOnURI(db, uriId, xl -> groups(xl).stream().anyMatch(g -> groupNames.contains(g.getName())));
  }

  /** @return the locators listing the publication XLink among their publications */
  public static List<Locator> getLocatorsForPublication(Database db, XLink publication) throws QueryFailedException {
    return all(db, Locator.class, loc -> loc.getPublications().contains(publication));
  }

  /** @return the locators of the URI listing the publication XLink among their publications */
  public static List<Locator> getLocatorsForPublicationByURI(Database db, Long uriId, XLink publication) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    if (uri == null) return new ArrayList<>();
    return uri.getLocatorsCol().stream().filter(loc -> loc.getPublications().contains(publication))
        .sorted(Comparator.comparing(Locator::getId)).collect(Collectors.toList());
  }

  /** @return the locator with this id */
  public static @Nullable Locator getLocatorById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, Locator.class, Locator::getId, id);
  }

  // Helpers
  // --------------------------------------------------------------------------------------------

  private static <T> List<T> all(Database db, Class<T> type, Predicate<? super T> filter) {
    return db.rows(type).stream().filter(filter).collect(Collectors.toList());
  }

  private static <T> @Nullable T first(Database db, Class<T> type, Predicate<? super T> filter) {
    return db.rows(type).stream().filter(filter).findFirst().orElse(null);
  }

  private static <T> @Nullable T byId(Database db, Class<T> type, Function<T, Long> id, @Nullable Long value) {
    return value == null ? null : first(db, type, row -> value.equals(id.apply(row)));
  }

  private static <T> Long count(Database db, Class<T> type, Predicate<? super T> filter) {
    return db.rows(type).stream().filter(filter).count();
  }

  private static <T> List<T> distinct(Stream<T> rows, Function<T, Long> id) {
    Set<Long> seen = new HashSet<>();
    return rows.filter(row -> seen.add(id.apply(row))).collect(Collectors.toList());
  }

  private static boolean same(@Nullable Object a, @Nullable Object b) {
    if (a == b) return true;
    if (a instanceof Group && b instanceof Group) return Objects.equals(((Group) a).getId(), ((Group) b).getId());
    if (a instanceof GroupURI && b instanceof GroupURI) return Objects.equals(((GroupURI) a).getId(), ((GroupURI) b).getId());
    if (a instanceof Host && b instanceof Host) return Objects.equals(((Host) a).getId(), ((Host) b).getId());
    if (a instanceof URI && b instanceof URI) return Objects.equals(((URI) a).getId(), ((URI) b).getId());
    return false;
  }

  private static boolean at(GroupURI gu, String scheme, String host, @Nullable Integer port) {
    return scheme.equalsIgnoreCase(gu.getScheme()) && named(gu.getHost(), host) && Objects.equals(port, gu.getPort());
  }

  private static boolean at(URI u, String scheme, String host, @Nullable Integer port) {
    return scheme.equalsIgnoreCase(u.getScheme()) && named(u.getHost(), host) && Objects.equals(port, u.getPort());
  }

  private static boolean at(URI u, String scheme, Long hostId, @Nullable Integer port) {
    return scheme.equalsIgnoreCase(u.getScheme()) && u.getHost() != null && hostId.equals(u.getHost().getId())
        && Objects.equals(port, u.getPort());
  }

  private static boolean named(@Nullable Host host, String name) {
    return host != null && name.equalsIgnoreCase(host.getName());
  }

  /** Whether the folder path is below the other path (or the same path if asked), ignoring case. */
  private static boolean below(String path, String other, boolean orSame) {
    String p = path.toLowerCase();
    String o = other.toLowerCase();
    String prefix = o.endsWith("/") ? o : o + "/";
    return (orSame && p.equals(o)) || (p.startsWith(prefix) && p.length() > prefix.length());
  }

  private static @Nullable URI exactFirst(List<URI> uris, String path) {
    return uris.stream().filter(u -> path.equals(u.getPath())).findFirst().orElse(uris.isEmpty() ? null : uris.get(0));
  }

  private static boolean enabled(MemberForGroup mfg) {
    return mfg.getEditorFlags() == null || mfg.getEditorFlags().indexOf('d') == -1;
  }

  private static List<Member> members(Database db, Long groupId, Predicate<MemberForGroup> filter) {
    return distinct(all(db, MemberForGroup.class, mfg -> groupId.equals(mfg.getGroup().getId()) && enabled(mfg) && filter.test(mfg))
        .stream().map(MemberForGroup::getMember), Member::getId);
  }

  private static List<Group> groups(XLink xl) {
    return xl.getGroupsForXLinkCol().stream().map(GroupForXLink::getGroup).filter(Objects::nonNull).collect(Collectors.toList());
  }

  private static boolean inGroup(XLink xl, @Nullable Group group) {
    return group == null || groups(xl).stream().anyMatch(g -> same(g, group));
  }

  private static boolean createdBy(XLink xl, @Nullable Date date) {
    return date == null || xl.getDate() == null || !xl.getDate().after(date);
  }

  /** Whether the XLink was made by the creation date and, if old, only became old after the status date. */
  private static boolean current(XLink xl, @Nullable Date createdBefore, @Nullable Date statusChangedAfter) {
    return createdBy(xl, createdBefore) && (!OLD.equals(xl.getStatus()) || (statusChangedAfter != null
        && xl.getStatusChangedDate() != null && xl.getStatusChangedDate().after(statusChangedAfter)));
  }

  /** The replies to the XLink other than itself that pass the filter, in a new list in id order. */
  private static List<XLink> replies(XLink xlink, Predicate<XLink> filter) {
    return xlink.getRepliesCol().stream().filter(xl -> xl != xlink && filter.test(xl)).sorted(BY_ID).collect(Collectors.toList());
  }

  /** The links from the locators of the URI that have an XLink. */
  private static Stream<LocatorForXLink> lfxs(URI uri) {
    return uri.getLocatorsCol().stream().flatMap(loc -> {
      List<LocatorForXLink> links = new ArrayList<>();
      for (Iterator<LocatorForXLink> i = loc.getXLinksForLocator(); i.hasNext();) links.add(i.next());
      return links.stream();
    }).filter(lfx -> lfx.getXLink() != null);
  }

  /** The links with no role: from the locators of the URI to the thread roots attached to them. */
  private static Stream<LocatorForXLink> owners(URI uri) {
    return lfxs(uri).filter(lfx -> lfx.getRole() == null);
  }

  /** The thread roots attached to the URI, in id order. */
  private static Stream<XLink> roots(URI uri) {
    return distinct(owners(uri).map(LocatorForXLink::getXLink).sorted(BY_ID), XLink::getId).stream();
  }

  /** The edits (drafts included) of the fragment in the group, in id order. */
  private static Stream<XLink> edits(URI uri, Group group, String fragment) {
    return distinct(owners(uri).filter(lfx -> fragment.equals(lfx.getLocator().getFragment())).map(LocatorForXLink::getXLink)
        .filter(xl -> EDITS.contains(xl.getContentRole()) && inGroup(xl, group)).sorted(BY_ID), XLink::getId).stream();
  }

  private static boolean isSource(@Nullable String role) {
    return role != null && role.startsWith("xref-source");
  }

  /** The links from the locators of the URI that are the targets of xrefs. */
  private static Stream<LocatorForXLink> targets(URI uri) {
    return lfxs(uri).filter(lfx -> lfx.getRole() != null && lfx.getRole().startsWith("xref-") && !isSource(lfx.getRole()));
  }

  /** The source link of an xref. */
  private static @Nullable LocatorForXLink source(XLink xref) {
    return xref.getLocatorsForXLinkCol().stream().filter(lfx -> isSource(lfx.getRole()) && lfx.getLocator() != null).findFirst().orElse(null);
  }

  /** The current publications listed by the locators of the URI whose XLink passes the filter. */
  private static List<Publication> publicationsOnURI(Database db, Long uriId, Predicate<XLink> filter) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    if (uri == null) return new ArrayList<>();
    List<XLink> listed = uri.getLocatorsCol().stream().flatMap(loc -> loc.getPublications().stream()).collect(Collectors.toList());
    return publications(db, false, (xl, root) -> listed.contains(xl) && filter.test(xl));
  }

  /** The publications from the XLinks "publication" (or archived ones too) that are replies to a URI's history root. */
  private static List<Publication> publications(Database db, boolean includeArchived,
      BiPredicate<XLink, URI> filter) {
    List<Publication> found = new ArrayList<>();
    for (XLink xl : all(db, XLink.class, xl -> "publication".equals(xl.getContentRole())
        || (includeArchived && "archive-publication".equals(xl.getContentRole())))) {
      XLink root = XLinks.getThreadRoot(xl);
      URI uri = root == xl ? null : first(db, URI.class, u -> u.getXLink() == root);
      List<Group> groups = groups(xl);
      if (uri == null || groups.isEmpty() || !filter.test(xl, uri)) continue;
      Group main = groups.stream().filter(g -> !"admin".equals(g.getName()) && !"public".equals(g.getName())).findFirst().orElse(groups.get(0));
      found.add(new Publication(xl, uri, main));
    }
    return found;
  }

}
