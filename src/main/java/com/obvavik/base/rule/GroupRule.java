package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GroupRule {

  /** For loggers */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupRule.class);

  public static final String ADMIN_GROUP     = "admin";
  public static final String PUBLIC_GROUP    = "public";
  public static final String MEMBER_PROJECT  = "member";
  public static final String ARCHIVE_PROJECT = "archive";

  private static final String REGEX_GROUP_NAME = "^[a-z][a-z0-9_~\\-]+$";

  public static final Collection<String> RESERVED_PROJECT_NAMES =
      Arrays.asList("public", "admin", "member", "archive", "default");

  private GroupRule() {

  }

  public static boolean isAdminGroup(String name) {
    return ADMIN_GROUP.equals(name);
  }

  public static boolean isPublicGroup(String name) {
    return PUBLIC_GROUP.equals(name);
  }

  public static boolean isPersonalGroup(@Nullable String name) {
    return name != null && name.startsWith("member-");
  }

  /**
   * Checks if the user with the specified permissions has access to the group specified.
   *
   * <p>Note: this is used when the permissions have already been computed and stored, so it
   * represents the cached permissions, or the old series of permissions. You should
   * consider using {@link #userHasAccess(Group, UserDetails)}.
   *
   * @param group The group to check
   * @param perm    The permissions to check
   *
   * @return <code>true</code> if the user has permissions to access the group;
   *         <code>false</code> if the display groups do not include the group or if the
   *         group is not public.
   */
  public static boolean userHasAccess(Group group, Permissions perm) {
    Collection<String> groups = perm.getDisplayGroups();
    return groups.contains(group.getName()) || group.hasFlag('p') || perm.getAdminSystem();
  }
  
  /**
   * Checks if the user with the specified user details has access to the group specified.
   *
   * <p>Note: this is used when the user has to be authenticated with its new details.
   *
   * @param group The group to check
   * @param userDetails The user details.
   *
   * @return <code>true</code> if the user has permissions to access the group;
   *         <code>false</code> if the display groups do not include the group or if the
   *         group is not public.
   */
  public static boolean userHasAccess(Group group, UserDetails userDetails) {
    return userDetails.flags().containsKey(group.getName()) || group.hasFlag('p') || userDetails.flags().containsKey("admin");
  }

  public static boolean hasModerator(Group grp, Database db) {
    try {
      return DatabaseQuery.getModeratorByGroupId(db, grp.getId(), false) != null;
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group moderator", ex);
      return false;
    }
  }

  public static Group getMemberProject(Database db) throws DatabaseException {
    Group project = DatabaseQuery.getGroupByName(db, MEMBER_PROJECT);
    if (project == null) {
      project = Group.create(db);
      project.setName(MEMBER_PROJECT);
      project.setDescription("Personal member groups");
      project.setControlGroupName(MEMBER_PROJECT);
      project.setOwnerDirectory(MEMBER_PROJECT);
      project.setOwner("PS");
      project.setFlags("fn");
      project = project.insert(db);

      File groupDirectory = new File(Settings.getDocumentPath(), MEMBER_PROJECT);
      if (!groupDirectory.exists() && !groupDirectory.mkdirs())
        throw new DatabaseException(
            "Directory " + groupDirectory.getAbsolutePath() + " could not be created.");

      GroupURI guri = GroupURI.create(db);
      guri.setScheme(Settings.getDocumentScheme());
      Host host = DatabaseQuery.getHostByName(db, GlobalSettings.get("webSiteAddress"));
      guri.setHost(host);
      guri.setPath(GlobalSettings.getSitePrefix() + "/member/%");
      guri.setPort(Settings.getDocumentPort() == -1 ? Rules.getDefaultPort(guri.getScheme()) : Settings.getDocumentPort());
      GroupURIRule.addGroupURIToGroup(project, guri, false, db);
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }
    return project;
  }

  public static @Nullable Group getMemberPersonalProject(Database db, Member member)
      throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, "member-" + member.getId());
  }

  public static String getTemplate(Group group) {
    return isProject(group) ? group.getName() : group.getOwnerDirectory();
  }

  public static @Nullable Group getTemplateProject(Database db, Group group)
      throws DatabaseException {
    if (group.getOwnerDirectory() == null)
      return null;
    return DatabaseQuery.getGroupByName(db, group.getOwnerDirectory());
  }

  /**
   * Returns the group.
   *
   * @param member the member for group
   *
   * @return the user's personal group.
   *
   * @throws DatabaseException If thrown while accessing the database
   */
  public static @Nullable Group getMemberPersonalGroup(Database db, Member member)
      throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, getMemberPersonalGroupName(member.getId()));
  }

  public static String getMemberPersonalGroupName(Long memberId) {
    return "member-" + memberId + "-home";
  }

  public static @Nullable Group createMemberPersonalGroup(Database db, Member member,
      Group parentProject, @Nullable String commenting) throws DatabaseException {
    Group group = GroupRule.getMemberPersonalGroup(db, member);
    if (group != null)
      return null;

    // Create file group home group
    group = Group.create(db);
    String groupName = getMemberPersonalGroupName(member.getId());
    group.setName(groupName);
    group.setDescription("Home group for member " + member.getId());
    group.setControlGroupName(groupName);
    group.setOwner("PS");
    group.setOwnerDirectory("member-" + member.getId());
    if ("public".equals(commenting))
      group.setFlags("nea");
    else if ("contributor".equals(commenting))
      group.setFlags("neo");
    else
      group.setFlags("ne");
    group = group.insert(db);

    GroupURI parentGuri = GroupURIRule.getDefaultGroupURI(parentProject);
    Collection<GroupURI> empty = Collections.emptyList();

    GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, empty, group, empty,
        parentGuri.getScheme(), parentGuri.getHost().getName(), parentGuri.getPort(),
        GlobalSettings.get("servletPrefix") + "/com.obvavik.general/" + group.getId() + "/*",
        false, false);

    GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, empty, group, empty,
        parentGuri.getScheme(), parentGuri.getHost().getName(), parentGuri.getPort(),
        GlobalSettings.getSitePrefix() + "/member/" + member.getId() + "/home/*", false, true);

    if (guri != null) {
      String path = GroupURIs.truncatePath(guri.getPath());
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null,
          guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, null,
          "folder", true);
      if (uri == null) {
        LOGGER.error("Failed to create folder URI {}", path);
      } else {
        URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
      }
    }
    // Add the member as editor of the home group
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setNotification(Notification.IMMEDIATE.type());
    mfg.setEditorFlags("e");
    mfg.setMember(member);
    mfg.setEditor(true);
    mfg.setListed(true);
    group.addMembersForGroup(mfg);
    mfg.insert(db);

    // force reset of user details
    new UserDetailsManager().remove(member.getId());

    ChangesManager.getInstance().createGroup(db, group);

    return group;
  }

  public static Group createMemberPersonalProject(Database db, Member member, Group parentProject)
      throws DatabaseException {
    Group project = getMemberPersonalProject(db, member);
    if (project == null) {
      project = Group.create(db);
      String projectName = "member-" + member.getId();
      project.setName(projectName);
      project.setDescription("Personal project for member " + member.getId());
      project.setControlGroupName(projectName);
      project.setOwner("PS");
      project.setOwnerDirectory(projectName);
      project.setFlags("fne");
      project = project.insert(db);

      GroupURI parentGuri = GroupURIRule.getDefaultGroupURI(parentProject);
      GroupURI guri = GroupURI.create(db);
      guri.setScheme(parentGuri.getScheme());
      guri.setHost(parentGuri.getHost());
      guri.setPath(GlobalSettings.getSitePrefix() + "/member/" + member.getId() + "/%");
      guri.setPort(parentGuri.getPort());
      GroupURIRule.addGroupURIToGroup(project, guri, false, db);
      GroupURIRule.updateURIs(db, guri);
      guri.insert(db);

      // Add the member as editor of the personal project
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setNotification(Notification.IMMEDIATE.type());
      mfg.setEditorFlags("e");
      mfg.setMember(member);
      mfg.setEditor(true);
      mfg.setListed(true);
      project.addMembersForGroup(mfg);
      mfg.insert(db);

      // force reset of user details
      new UserDetailsManager().remove(member.getId());

    }
    return project;
  }

  /**
   * Create documents in the newly created group, if any is defined.
   *
   * @param grp
   * @param author
   * @param db
   * @return the new uris, or an empty collection if there are no default documents defined.
   * @throws FoundationException
   */
  public static Collection<URI> createDefaultDocuments(Group grp, Member author, Database db)
      throws FoundationException {
    File documentsDirectory = TemplateFiles.find(new Template(grp.getOwnerDirectory()),
        TemplateFiles.Zone.TEMPLATE, new File(Settings.getContextPath()), "newgroup/psml");
    Map<File, Map<String, String>> copied = new HashMap<>();
    File destination = new File(URIRule.getRealPath(Settings.getContextPath(),
        GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', File.separatorChar)));
    try {
      if ((documentsDirectory != null) && documentsDirectory.exists()
          && documentsDirectory.isDirectory()) {
        if (destination.exists() || destination.mkdirs()) {
          File[] files = documentsDirectory.listFiles();
          if (files != null) {
            for (File oldOne : files) {
              File newOne = new File(destination, oldOne.getName());
              if (oldOne.isDirectory()) {
                copied.putAll(GroupRule.copyDirectory(oldOne, newOne));
              } else if (oldOne.isFile()) {
                copied.put(newOne, GroupRule.copyFile(oldOne, newOne));
              }
            }
          }
        }

      }
    } catch (IOException ex) {
      LOGGER.warn("Failed to copy new group documents for group {}", grp.getName(), ex);
      throw new FoundationException("Failed to copy new documents", ex);
    }

    // create URIs & DescMeta
    Collection<URI> uris = new ArrayList<>();
    try {
      GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
      if (guri == null)
        return uris;
      String guripath = GroupURIs.truncatePath(guri.getPath());

      for (File file : copied.keySet()) {
        Map<String, String> attributes = copied.get(file);
        String relativePath = Files.path(destination, file);
        String[] filename = URIRule.getFilename(relativePath);
        String fullpath = guripath + "/" + RuleUtils.urlEncodeFilepath(relativePath);
        String ext = Strings.isEmpty(filename[1]) ? null : filename[1].substring(1);

        // uri
        String title = attributes.get("title");
        String type = attributes.get("type");
        String behavior = attributes.get("behavior");

        URI uri =
            DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(),
                guri.getPort(), fullpath);

        if (uri != null)
          throw new FoundationException("URI " + fullpath + " already exists");

        String labels = attributes.get("labels");
        if ((type == null) && file.isDirectory())
          type = "folder";
        else if ((type == null) && (ext != null))
          type = Medias.getMediaType(ext);

        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null,
            guri.getScheme(), guri.getHost().getName(), guri.getPort(), fullpath, behavior, null,
            title, type, (labels == null) ? null : Strings.split(labels, ','), false);
        String docid = attributes.get("docid");
        if ((docid != null) && (uri.getDocID() == null)) {
          URI otherURI = DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
          if (otherURI == null) {
            if (!URIRule.isValidDocumentID(docid))
              throw new FoundationException("Invalid Document ID " + docid);
            else
              uri.setDocID(docid);
          } // end - docid not already used
        } // end - docid found

        byte[] content = null;
        if (URIRule.isPSML(uri)) {
          content = java.nio.file.Files.readAllBytes(file.toPath());
          if (!file.delete()) {
            LOGGER.warn("Failed to delete old file: " + file.getAbsolutePath());
            file.deleteOnExit();
          }
        }
        URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, "creation", null, null,
            null, content, db);
        uris.add(uri);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to create new group documents URI for group {}", grp.getName(), ex);
      throw new FoundationException("Failed to create URI ", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to compute File path: {}", ex);
      throw new FoundationException("Failed to compute file path", ex);
    }
    return uris;
  }

  /**
   * Returns <code>true</code> if the collection contains the 'admin' group.
   *
   * @param groups The collection of groups for which to search the 'admin' group.
   *
   * @return <code>true</code> if the collection contains the 'admin' group
   *         <code>false</code> otherwise.
   */
  public static boolean containsAdminGroup(Collection<Group> groups) {
    for (Group group : groups) {
      if (ADMIN_GROUP.equals(group.getName()))
        return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if the collection contains the 'public' group.
   *
   * @param groups The collection of groups for which to search the 'public' group.
   *
   * @return <code>true</code> if the collection contains the 'public' group
   *         <code>false</code> otherwise.
   */
  public static boolean containsPublicGroup(Collection<Group> groups) {
    for (Group group : groups) {
      if (PUBLIC_GROUP.equals(group.getName()))
        return true;
    }
    return false;
  }

  public static boolean isSubGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      Collection<GroupForGroup> subgroups = g.getMemberGroups();
      for (GroupForGroup subgroup : subgroups) {
        if (subgroup.getMemberGroup().equals(group)) {
          return true;
        }
      }
    }
    return false;
  }

  private static Map<File, Map<String, String>> copyDirectory(File in, File out) throws IOException {
    Map<File, Map<String, String>> copied = new HashMap<>();
    if (out.mkdir() || (out.exists() && out.isDirectory())) {
      copied.put(out, Collections.singletonMap("type", "folder"));
      File[] toCopy = in.listFiles();
      if (toCopy == null)
        throw new IllegalArgumentException("Unable to list files of directory to copy");
      for (File oldOne : toCopy) {
        File newOne = new File(out, oldOne.getName());
        if (oldOne.isDirectory()) {
          copied.putAll(copyDirectory(oldOne, newOne));
        } else if (oldOne.isFile()) {
          copied.put(newOne, GroupRule.copyFile(oldOne, newOne));
        }
      }
    }
    return copied;
  }

  private static Map<String, String> copyFile(@Nullable File in, @Nullable File out) throws IOException {
    if ((in != null) && in.exists() && (out != null)) {
      if (out.exists() || out.createNewFile()) {
        FileUtils.copyFile(in, out);
        return FileInspection.inspect(in);
      } else {
        throw new IOException("Could not create new file " + out.getAbsolutePath());
      }
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * @param g group
   * @return <code>true</code> if the group is archived, <code>false</code>
   *         otherwise.
   */
  public static boolean isArchived(Group g) {
    return g.hasFlag('d');
  }

  public static boolean isProject(Group g) {
    return g.hasFlag('f');
  }

  /**
   *
   * @param group The group.
   *
   * @return the name of the top level project for this group.
   */
  public static String getTopProjectName(Group group) {
    return getTopProjectName(group.getName());
  }

  /**
   *
   * @param group The group name.
   *
   * @return The name of the top level project for this group.
   */
  public static String getTopProjectName(String group) {
    int dash = group.indexOf('-');
    return dash != -1 ? group.substring(0, dash) : group;
  }

  /**
   * Returns the name of the parent project for the specified group.
   *
   * @param group The group name.
   *
   * @return the name of the parent project or <code>null</code> if the project is already
   *         top-level.
   */
  public static @Nullable String getParentProjectName(@Nullable String group) {
    if (group == null)
      return null;
    int dash = group.lastIndexOf('-');
    return dash != -1 ? group.substring(0, dash) : null;
  }

  /**
   * @param groups1 first list of groups, may be null
   * @param groups2 second list of groups, may be null
   *
   * @return <code>true</code> if the two specified lists of groups are not the same (ignoring
   *         'public' group).
   */
  public static boolean areGroupsDifferent(@Nullable Collection<Group> groups1, @Nullable Collection<Group> groups2) {
    if ((groups1 == null) || (groups2 == null))
      return true;
    for (Group group : groups1) {
      if (!isPublicGroup(group.getName()) && !groups2.contains(group))
        return true;
    }
    for (Group group : groups2) {
      if (!isPublicGroup(group.getName()) && !groups1.contains(group))
        return true;
    }
    return false;
  }

  /**
   * Get the group URI for this folder group, ie. the GroupURI with a path that ends in '/%'
   *
   * @param folderGroup FileGroup
   *
   * @return the group URI covering this folder group, may be null.
   */
  public static @Nullable GroupURI getFolderGroupURI(Group folderGroup) {
    Iterator<GroupURI> gurii = folderGroup.getGroupURIs();
    GroupURI folderGuri = null;
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      if (guri.getPath().endsWith("/%")) {
        folderGuri = guri;
        break;
      }
    }
    return folderGuri;
  }

  /**
   * Return the public group.
   *
   * @return public group
   */
  public static Group getPublicGroup(Database db) throws QueryFailedException {
    return Objects.requireNonNull(DatabaseQuery.getGroupByName(db, PUBLIC_GROUP), "The public does not exist");
  }

  /**
   * Whether accepting invitation is required for this group.
   *
   * @param db
   * @param group
   * @return
   *
   * @throws QueryFailedException
   */
  public static boolean acceptInvitationRequired(Database db, Group group)
      throws QueryFailedException, IOException {
    return !"false".equals(GroupProperties.get(db, group).get("acceptInvitationRequired"));
  }

  public static boolean moderationRequired(Group group) {
    return group.hasFlag('g');
  }

  public static boolean emailModerationRequired(Group group) {
    return group.hasFlag('g') || !group.hasFlag('e');
  }

  /**
   * Creates missing archive groups for a given group.
   *
   * @param newname  New group name
   * @param group A GroupData object
   * @param db    The database used
   *
   * @throws DatabaseException If thrown while accessing the database
   */
  public static void ensureParentProjectsExist(String newname, Group group, Database db)
      throws DatabaseException {
    if ((newname).indexOf('-') != -1) {
      String[] projects = Strings.split(newname, '-');
      for (int i = 0; i < (projects.length - 1); i++) {
        StringBuilder pname = new StringBuilder();
        for (int j = 0; j <= i; j++) {
          pname.append(j == 0 ? "" : "-").append(projects[j]);
        }
        Group project = DatabaseQuery.getGroupByName(db, pname.toString());
        if (project == null) {
          createArchivedProject(pname.toString(), group, db);
        }
      }
    }
  }

  /**
   * Create the archive project that references the specified project.
   *
   * @param projectName The name of the archived project.
   * @param group       The group data of the originating project.
   * @param db          The database
   *
   * @throws DatabaseException
   */
  public static void createArchivedProject(String projectName, Group group, Database db)
      throws DatabaseException {
    Group project = Group.create(db);
    project.setName(projectName);
    project.setDescription("Archived Project");

    if ("archive".equals(projectName)) {
      project.setFlags("df");
      project.insert(db);
      return;
    }
    // The project is a sub project of archive => suffix of original folder
    if (projectName.startsWith("archive-")) {
      project.setFlags("df");
      project.setOwnerDirectory(projectName.substring(8));
    }
    // New top level archived project, e.g. not created by the user
    else {
      project.setFlags("f");
      project.setOwnerDirectory(projectName);
    }
    project.insert(db);

    GroupURI parentGuri = GroupURIRule.getDefaultGroupURI(group);
    if (parentGuri != null) {
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, Collections.emptyList(), project,
          Collections.emptyList(), parentGuri.getScheme(), parentGuri.getHost().getName(),
          parentGuri.getPort(),
          GlobalSettings.getSitePrefix() + "/" + project.getName().replace('-', '/') + "/%", false,
          false);
    } else {
      LOGGER.error("Group {} does not have a default Group URI", group.getName());
    }
  }

  /**
   * @param name The name of the group, e.g. "abc"
   *
   * @return <code>true</code> if the group name is valid, this is that all the following rules
   *         apply:
   *
   *         <ul>
   *         <li>The name starts with a lowercase ASCII letter (a-z) and is followed by
   *         one or more:</li>
   *         <ul>
   *         <li>lowercase ASCII letters (a-z)</li>
   *         <li>digits (0-9)</li>
   *         <li>a dash: '-'</li>
   *         <li>an underscore: '_'</li>
   *         <li>a tilde: '~'</li>
   *         </ul>
   *         <li>is not one of the reserved project names 'member', 'archive',
   *         'default', etc</li>
   *         <li>does not consist of a project name (everything up to and including the first
   *         hyphen s.a. 'foo' from 'foo-bar') which is a reserved name (see
   *         {@link GroupRule#RESERVED_PROJECT_NAMES}.</li>
   *         <li>does not end with "-silent" and does not contain "--"</li>
   *         </ul>
   */
  public static boolean isValidGroupName(@Nullable String name) {
    if (name == null)
      return false;
    String pjname = name;
    int dash = name.indexOf('-');
    if (dash != -1)
      pjname = name.substring(0, dash);

    return name.matches(REGEX_GROUP_NAME) && !RESERVED_PROJECT_NAMES.contains(pjname) &&
        !name.endsWith("-silent") && !name.contains("--");
  }

  /**
   * @param group
   *
   * @return The path where a group documents can be found relative to the context directory.
   */
  public static String getDefaultPath(Group group) {
    return GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/";
  }

  /**
   * @param db
   * @param group    The group of the originating URI, may be null. This is here for optimisation,
   *                 and should be null if the request concerns a published document (ie. belonging
   *                 to the public group).
   * @param uri        The URI of the edited URI
   *
   * @return the group where the URI can be edited, if there are restrictions attached to the
   *         URI, otherwise return the default group of the URI. Return the public group 'public'
   *         if the URI is external or not part of a group.
   *
   * @throws DatabaseException If thrown while accessing the database.
   */
  public static Collection<Group> getEditGroups(Database db, @Nullable Group group, @Nullable URI uri)
      throws DatabaseException {
    if (uri == null)
      return Collections.emptyList();

    Collection<Group> groups = new ArrayList<>();
    groups.add(getEditGroup(db, group, uri));
    return groups;
  }

  /**
   * @param group
   * @param uri
   *
   * @return The group to use for the URI, if external, it returns the public group
   *
   * @throws QueryFailedException
   */
  public static Group getEditGroup(Database db, @Nullable Group group, URI uri) throws QueryFailedException {

    if (URIs.isExternal(uri))
      return getPublicGroup(db);
    else if (group != null && URIRule.isDefaultGroup(uri, group))
      return group;

    // Settle on the default group for the URI
    return URIRule.getDefaultGroupForURINonNull(uri);
  }

  /**
   * @param db
   * @param names List of group names
   * @return all the groups associated to the given names
   * @throws DatabaseException If thrown while accessing the database.
   */
  public static Collection<Group> getGroupsByNames(Database db, Collection<String> names)
      throws DatabaseException {
    Collection<Group> groups = new ArrayList<>();
    for (String name : names) {
      if (name != null && !name.isEmpty()) {
        Group group = DatabaseQuery.getGroupByName(db, name);
        if (group == null) {
          throw new DatabaseException("Group " + name + " not found.");
        }
        groups.add(group);
      }
    }
    return groups;
  }

  /**
   * @param groups
   * @return the list of groups names
   */
  public static Collection<String> getGroupNames(Collection<Group> groups) {
    Collection<String> names = new ArrayList<>();
    for (Group group : groups) {
      names.add(group.getName());
    }
    return names;
  }

  /**
   * Returns the group with the specified name or identifier.
   *
   * @param nameOrId The name or identifier of the group.
   *
   * @return The group matching this term; or <code>null</code>.
   *
   * @throws QueryFailedException
   */
  public static @Nullable Group getGroup(Database db, @Nullable String nameOrId)
      throws QueryFailedException {
    if ((nameOrId == null) || nameOrId.isEmpty()) {
      return null;
    } else {
      boolean isId = Strings.isDigits(nameOrId);
      return isId ? DatabaseQuery.getGroupById(db, Long.parseLong(nameOrId))
          : DatabaseQuery.getGroupByName(db, nameOrId);
    }
  }

  public static Collection<Group> getGroupsFromGroupURIForGroups(Collection<GroupURIForGroup> gurifgs) {
    Collection<Group> groups = new ArrayList<>();
    for (GroupURIForGroup gurifg : gurifgs) {
      Group group = gurifg.getGroup();
      if (!groups.contains(group)) {
        groups.add(group);
      }
    }
    return groups;
  }

  /**
   * @param groups list of groups where to remove the admin group.
   * @return the list of groups without the admin group
   */
  public static Collection<Group> removeAdminGroup(Collection<Group> groups) {
    Collection<Group> filtered = new ArrayList<>();
    for (Group grp : groups) {
      if (!isAdminGroup(grp.getName())) {
        filtered.add(grp);
      }
    }
    return filtered;
  }

  /**
   * @param groups list of groups where to remove the public group.
   * @return the list of groups without the public group
   */
  public static Collection<Group> removePublicGroup(Collection<Group> groups) {
    Collection<Group> filtered = new ArrayList<>();
    for (Group grp : groups) {
      if (!isPublicGroup(grp.getName())) {
        filtered.add(grp);
      }
    }
    return filtered;
  }

  public static Collection<Group> removeOtherNonPublicGroups(Collection<Group> groups,
      Collection<Group> keep) {
    Collection<Group> filtered = new ArrayList<>();
    for (Group grp : groups) {
      if (keep.contains(grp) ||
          grp.hasFlag('p'))
        filtered.add(grp);
    }
    return filtered;
  }

  public static Collection<Group> removeAdminOtherGroups(Collection<Group> groups,
      Collection<Group> remove) {
    Collection<Group> filtered = new ArrayList<>();
    for (Group grp : groups) {
      if (!remove.contains(grp) &&
          !isAdminGroup(grp.getName()))
        filtered.add(grp);
    }
    return filtered;
  }

  public static Collection<Group> removeNonURIGroupsSubgroups(Collection<Group> groups,
      Collection<Group> urigroups, @Nullable Long memberid) {
    Collection<Group> filtered = new ArrayList<>();
    for (Group group : groups) {
      if (urigroups.contains(group) ||
          ((memberid != null) && (groups.size() == 1) && // personal
              group.getName().equals(GroupRule.getMemberPersonalGroupName(memberid))) ||
          isSubGroup(urigroups, group))
        filtered.add(group);
    }
    return filtered;
  }

  public static Collection<String> removeNonProjectGroupNames(Collection<String> names,
      String project) {
    Collection<String> filtered = new ArrayList<>();
    for (String name : names) {
      if (name.startsWith(project + "-"))
        filtered.add(name);
    }
    return filtered;
  }

  /**
   * Delete group from db
   *
   * @param grp
   * @param db
   *
   * @throws DatabaseException
   */
  public static void deleteGroup(Database db, Group grp)
      throws DatabaseException, FoundationException {
    String defaultPath = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') +
        "/*";
    // group uris
    Iterator<GroupURI> gurii = grp.getGroupURIs();
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      if (defaultPath.equals(guri.getPath()) || guri.getPath().endsWith("%") ||
          GroupURIRule.isGeneralGroupURI(guri, grp)) {
        GroupURIRule.deleteGroupURI(guri, grp, db);
      } else { // custom
        guri.removeGroups(grp);
        grp.removeGroupURIs(guri);
      }
    }
    // xlinks
    Locator loc = grp.getDefaultLocator();
    if (loc != null) {
      Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator();
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();
        XLink xl = lfx.getXLink();
        if (xl == null) {
          LOGGER.warn("Found a LocatorForXLink with a null XLink on default locator for group {}",
              grp.getName());
        } else {
          XLinkRule.deleteXLink(db, xl);
        }
        lfx.delete(db);
      }
      grp.setDefaultLocator(null);
      loc.delete(db);
    }
    for (GroupForXLink gfx : DatabaseQuery.getGroupForXLinksByGroup(db, grp)) {
      gfx.delete(db);
    }
    // group members
    Collection<MemberForGroup> mfgs = DatabaseQuery.getMemberForGroupsByGroupId(db, grp.getId());
    for (MemberForGroup mfg : mfgs) {
      mfg.delete(db);
    }
    // subgroups
    for (GroupForGroup subgroup : grp.getMemberGroups()) {
      subgroup.getGroup().removeGroupForGroup(subgroup);
      subgroup.delete(db);
    }
    // supergroup
    for (GroupForGroup supergroup : DatabaseQuery.getGroupForGroupsBySubGroup(db, grp.getId())) {
      supergroup.getGroup().removeGroupForGroup(supergroup);
      supergroup.delete(db);
    }
    grp.delete(db);
  }

}
