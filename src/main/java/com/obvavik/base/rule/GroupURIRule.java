package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GroupURIRule {

  /**
   * Logger for the GroupURIRule class
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(GroupURIRule.class);

  /**
   * Private constructor.
   */
  private GroupURIRule() {
    // nothing to do
  }

  /**
   * Check if the specified URI is an URI of a group the user belongs to.
   *
   * @param session The HTTP session.
   * @param uri_string  The URI string.
   *
   * @return <code>true</code> if it belongs to the logged in user's group; <code>false</code> otherwise.
   */
  public static boolean getCachedAccess(HttpSession session, String uri_string) {
    if (session == null) return false;

    boolean res = false;

    try {
      WebTransaction wtr    = new WebTransaction(session, "Login", false);
      Collection<GroupURIData> guris       = (Collection<GroupURIData>)wtr.get("cachedGroupURIs");

      if (guris != null) {
        Iterator<GroupURIData>    gurii      = guris.iterator();
        URL                   url        = new URL(uri_string);
        Integer                 url_port   = (url.getPort () == -1)? Integer.valueOf(url.getDefaultPort()) : Integer.valueOf(url.getPort());

        while (gurii.hasNext()) {
          GroupURIData gurid    = gurii.next();

          if (url.getProtocol().equals(gurid.getScheme()) &&
              url_port.equals(gurid.getPort()) &&
              url.getHost().equals(gurid.getHostName())) {

            String  path  = gurid.getPath().toLowerCase();
            String  upath = url.getFile().toLowerCase();

            if (path.endsWith("/*")) {
              if ((upath.length() >= (path.length() - 1) &&
                  path.substring(0, path.length() - 1).equals(
                  upath.substring(0, path.length() - 1)))|| (
                  path.substring(0, path.length() - 2).equals(upath))) {
                res = true;
                break;
              }
            } else if (path.endsWith("/")) {
              if ((upath.length() >= path.length() &&
                    path.equals(upath.substring(0, path.length())) &&
                    upath.indexOf('/', path.length()) == -1)||(
                        path.substring(0, path.length() - 1).equals(upath))) {
                res = true;
                break;
              }
            } else {
              if (path.equals(upath)) {
                res = true;
                break;
              }
            }
          }
        }
      }
    } catch (MalformedURLException ex) {
      LOGGER.warn("Unable to retrieve cached group URI", ex);
    }

    return res;
  }

  /**
   * Retrieves the group uri's URI representation.
   *
   * @param guri The GroupURI
   *
   * @return The URI string representation.
   */
  public static String getURIString(GroupURI guri) {
    Host host = guri.getHost();

    return URLs.asString(guri.getScheme(), host != null ? host.getName() : "", guri.getPort(), guri.getPath());
  }

  /**
   * Builds the string to be used as the source/data to create the hash for the local uri.
   *
   * @param guri The GroupURI
   *
   * @return The string that will be used to create the hash.
   */
  public static String buildLocalHashSource(GroupURI guri) {
    Host  host  = guri.getHost();

    return Long.valueOf(guri.getId()) + 47 + guri.getScheme () + "/" +
           (host != null ? host.getName() : "") + "/" +
            guri.getPort() + "/" + guri.getPath();
  }

  /**
   * Adds a GroupURI to a group.
   *
   * @param group           The group to receive the URI.
   * @param guri            The URI to be added to the group.
   * @param editable        Indicates if the URI is editable by the group.
   * @param db              The database.
   *
   * @return                The new GroupURIForGroup.
   *
   * @throws DatabaseException      If the resource cannot be added to the database.
   */
  public static GroupURIForGroup addGroupURIToGroup(Group group, GroupURI guri, boolean editable, Database db) throws DatabaseException {
    GroupURIForGroup gfg    = GroupURIForGroup.create(db);

    gfg.setGroup(group);
    gfg.setGroupURI(guri);
    gfg.setEditURIs(editable);
    group.addGroupURIs(gfg);
    guri.addGroups(gfg);
    gfg.insert(db);

    return gfg;
  }

  /**
   * Adds GroupURI to the database.
   *
   * @param db              The database.
   * @param pub             The publication.
   * @param pub_guri        The collection of GroupURIs the publication already has.
   * @param grp             The group.
   * @param grp_uric        The collection of GroupURIs the group already has.
   * @param new_scheme      The new scheme.
   * @param new_host        The new host name.
   * @param new_port        The new port number.
   * @param new_path        The new path.
   * @param new_public      Indicates if the GroupURI is being marked as a public URI.
   * @param new_editable    Indicates if the GroupURI is being marked as editable by the
   *                        group.
   *
   * @return                The added GroupURI.
   *
   * @throws DatabaseException      If the resource cannot be added to the database.
   */
  public static GroupURI addGroupURIForSchemeHostPortPath(Database db, @Nullable Group pub, Collection<GroupURI> pub_guri,
                                 Group grp, Collection<GroupURI> grp_uric, String new_scheme,
                                 String new_host, Integer new_port, String new_path,
                                 boolean new_public, boolean new_editable) throws DatabaseException {
    GroupURI guri    = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, new_scheme, new_host, new_port, new_path);

    if (guri != null) {
      if (!grp_uric.contains(guri)) {
        addGroupURIToGroup(grp, guri, new_editable, db);
      }
    } else {
      guri = GroupURI.create(db);
      guri.setScheme(new_scheme);

      Host host = DatabaseQuery.getHostByName(db, new_host);

      guri.setHost(host);
      guri.setPath(new_path);
      guri.setPort(new_port);
      updateURIs(db, guri);
      guri = guri.insert(db);
      addGroupURIToGroup(grp, guri, new_editable, db);
    }

    if (new_public && pub != null && !pub_guri.contains(guri)) {
      addGroupURIToGroup(pub, guri, new_editable, db);
    } else if (!new_public && pub != null && pub_guri.contains(guri)) {
      pub.removeGroupURIs(guri);
    }

    return guri;
  }

  /**
   * Checks if the GroupURI belongs to the group specified.
   *
   * @param guri   The GroupURI.
   * @param group  The group name.
   *
   * @return <code>true</code> if belongs to the group specified; <code>false</code>, otherwise.
   *
   * @throws DatabaseException      If an unexpected database error occurs.
   */
  public static boolean belongsToGroup(GroupURI guri, String group) throws DatabaseException {
    boolean           res   = false;

    Iterator<Group>   grpi     = guri.getGroups();

    while (grpi.hasNext()) {
      Group grp  = grpi.next();

      if (group.equals(grp.getName())) {
        res = true;
        break;
      }
    }

    return res;
  }

  /**
   * Deletes a group URI.
   *
   * @param guri     The group URI.
   * @param grp      The selected group.
   * @param db       The database.
   *
   * @throws DatabaseException       If the resource cannot be deleted from the database.
   * @throws FoundationException     If an unexpected file system error occurs.
   */
  public static void deleteGroupURI(GroupURI guri, Group grp, Database db) throws FoundationException, DatabaseException {
    if (guri == null) return;

    if (guri.getPath().endsWith("/%")) {
      String  real_path = URIRule.getRealPath(Settings.getContextPath(), GroupURIs.truncatePath(guri.getPath()));
      File    dir       = new File (real_path);

      if (dir.isDirectory() && dir.list() != null && dir.list().length == 0) dir.delete();

    } else {
      Collection<URI>   uris      = DatabaseQuery.getURIsByGroupURI(db, guri);
      List<Long>        uriids    = new ArrayList<>();
      for (URI u : uris) {
        uriids.add(u.getId());
      }
      uris = null;

      Transaction tr = new Transaction(db);
      tr.commitAndStart();

      int counter = 0;

      for (Long uid: uriids) {
        Publication pub = DatabaseQuery.getPublicationByRootURIID(db, uid);

        if (pub != null) {
          Publications.deletePermanently(db, pub);
          counter++;
        }

        if (counter % 1000 == 0) tr.commitAndStart();
      }

      Date      del_date = new Date();

      for (Long uid: uriids) {
        URI suburi      = DatabaseQuery.getURIById(db, uid);
        Collection<URI> xuris   = DatabaseQuery.getURIsByURIXRefsAllGroups(db, suburi, false);

        for (URI    xuri : xuris) {
          if (!uriids.contains(xuri.getId())) xuri.setLastModified(del_date);
        }

        long   id   = suburi.getId();
        String type = suburi.getType();

        URIRule.deleteURI(db, suburi);
        Thumbnails.deleteThumbnails(id, type);

        counter++;

        if (counter % 1000 == 0) tr.commitAndStart();
      }

      if (!URIRule.isExternal(guri) && guri.getPath().endsWith("/*"))
        URIRule.deleteDirectory(GroupURIs.truncatePath(guri.getPath()));
    }

    for (Group group : guri.getGroupsCol()) {
      group.removeGroupURIs(guri);
      guri.removeGroups(group);
    }

    guri.delete(db);
  }

  /**
   * Updates the URIs (uri table) mapped by the group URI
   *
   * @param db The database
   * @param guri The GroupURI
   *
   * @throws DatabaseException If an unexpected database error occurs
   */
  public static void updateURIs(Database db, GroupURI guri) throws DatabaseException {
    Collection<URI>   cur_uri = DatabaseQuery.getURIsByGroupURI(db, guri);
    Collection<URI>   new_uri = null;

    String  path  = guri.getPath();

    if (path.endsWith("/*")) {
      new_uri   = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length() - 1));
      new_uri.addAll(DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length() - 2)));
    }
    else if (path.endsWith("/")) {
      new_uri   = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, false);
      new_uri.addAll(DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length() - 1)));
    }
    else
      new_uri   = DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);

    Iterator<URI> icur_uri  = cur_uri.iterator();

    while (icur_uri.hasNext()) {
      URI   uri = icur_uri.next();

      if (!new_uri.contains(uri))
        uri.removeGroupURIs(guri);
    } // while

    Iterator<URI> inew_uri = new_uri.iterator();

    while (inew_uri.hasNext()) {
      URI uri = inew_uri.next();

      if (!cur_uri.contains(uri)) uri.addGroupURIs(guri);
    }
  }

  /**
   * Retrieves the default group URI of the group.
   *
   * @param grp The group.
   *
   * @return The default group URI or <code>null</code> if not found.
   *
   * @throws GetCollectionException If the collection cannot be retrieved.
   */
  public static @Nullable GroupURI getDefaultGroupURI(@Nullable Group grp) throws GetCollectionException {

    if (grp == null) return null;

    GroupURI guri = null;

    String   path  = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') + "/*";
    String   ppath = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') + "/%";

    Iterator<GroupURI>      gurii  = grp.getGroupURIs();

    while (gurii.hasNext ()) {
      GroupURI gu     = gurii.next ();

      if ((path.equals(gu.getPath()) || ppath.equals(gu.getPath())) &&
          !URIRule.isExternal(gu)) {

        guri = gu;

        break;
      }
    }

    return guri;
  }

  /**
   * Checks if the specified group URI is the default group URI.
   *
   * @param guri The group URI.
   * @param grp  The group.
   *
   * @return <code>true</code> if group URI is the default for the group
   *         and it is not external; <code>false</code> otherwise.
   */
  public static boolean isDefaultGroupURI(GroupURI guri, Group grp) {

    String   path  = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') + "/*";

    return path.equals(guri.getPath()) &&
           !URIRule.isExternal(guri);
  }

  /**
   * Checks if the specified group URI is the general group URI for the specified group.
   *
   * @param guri The group URI.
   * @param grp  The group.
   *
   * @return <code>true</code> if group URI is the general group for the group
   *         and it is not external; <code>false</code> otherwise.
   */
  public static boolean isGeneralGroupURI(GroupURI guri, Group grp) {

    String   path  = GlobalSettings.get("servletPrefix") + "/com.obvavik.general/" + grp.getId();

    return (path.equals(guri.getPath()) || (path + "/*").equals(guri.getPath())) &&
        !URIRule.isExternal(guri);
  }

  /**
   * Tells if a folder's GroupURI is used by other folders
   *
   * @param db The database
   * @param groupuri The GroupURI
   *
   * @return Wheter this GroupURI is being used by other folder or not
   *
   * @throws QueryFailedException If an unexpected database error occurs
   */
  public static boolean isShared(Database db, GroupURI groupuri) throws QueryFailedException {
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, groupuri.getScheme(), groupuri.getHost().getName(), groupuri.getPort(), GroupURIs.truncatePath(groupuri.getPath()));
    if (uri != null) {
      return DatabaseQuery.getNumberGroupsByURIId(db, uri.getId()) > 1;
    }
    return false;
  }

  /**
   * Get the ancestor/descendant of the URL that are shared
   *
   * @param scheme The URL scheme,
   * @param host The host
   * @param port The port
   * @param path The path
   * @param descendant <code>true</code> to get the descendant, <code>false</code> to get the ancestor
   * @param db The database session
   *
   * @return The matching GroupURI or <code>null</code> if not found
   *
   * @throws QueryFailedException If an unexpected database error occurs
   */
  public static @Nullable GroupURI getSharedAncestorOrDescendant(String scheme, String host, Integer port, String path, boolean descendant, Database db) throws QueryFailedException {
    Collection<GroupURI> existing = DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, port, path, descendant, false);
    if (!existing.isEmpty()) {
      return existing.stream().filter(gu -> {
        try {
          return isShared(db, gu) && !gu.getGroupURIForGroupsCol().isEmpty();
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to check if {} group folder {} is shared", descendant ? "descendant" : "ancestor", gu.getPath(), ex);
        }
        return false;
      }).findFirst().orElse(null);
    }
    return null;
  }

  /**
   * @param db The database session
   * @param guri The GroupURI
   *
   * @return the group if one of the default
   */
  public static @Nullable Group getDefaultGroup(Database db, @Nullable GroupURI guri) {
    if (guri == null || URIRule.isExternal(guri))
      return null;
    Collection<GroupURI> guris;
    try {
      guris = URIRule.matchGroupURIs(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
    } catch (DatabaseException e) {
      // This shouldn't happen, unless there is a bug on the database level or the database is offline...
      return null;
    }
    Group found = null;
    for (GroupURI gu : guris) {
      for (Group g : gu.getGroupsCol()) {
        if (isDefaultGroupURI(gu, g) && (found == null || found.getName().length() < g.getName().length())) {
          found = g;
        }
      }
    }
    return found;
  }

  /**
   * Retrieves the default or first group associated to a GroupURI according to the
   * following rules:
   *
   * 1. Returns the default group, otherwise
   * 2. Returns the first group, otherwise
   * 3. Returns the first group that is not a public group, otherwise
   * 4. Returns the first group with a group URI with the correct suffix, otherwise
   * 5. Returns the first group in the collection
   *
   * @param db             The database
   * @param guri_id        The GroupURI ID
   * @param user_details   The user details (used to override project folders to enable users with access to projects a bit easier)
   *
   * @return Either the default group, next first non public group on the collection, or just the first group.
   *
   * @throws DatabaseException      If an unexpected database error occurs
   */
  public static Group getGroupForGroupURI(Database db, Long guri_id, UserDetails user_details) throws DatabaseException {
    if (guri_id == null) return null;

    Collection<String>    disp_grps = user_details.flags().keySet();
    GroupURI                def_guri  = DatabaseQuery.getGroupURIById(db, guri_id);
    Collection<Group>     grps      = def_guri.getGroupsCol();
    Group                   def_grp   = null;

    // 1. Return the default group
    for (Group grp : grps) {
      if (isDefaultGroupURI(def_guri, grp)) {
        def_grp = grp; // continue to double check

        // 6. Search for the default group on the user details groups
        if (disp_grps.contains(def_grp.getName())) return def_grp;
      }
    }

    // 2. Return the first group
    Iterator<Group>             grpi      = grps.iterator();
    Group                         grp       = null;

    while (grpi.hasNext()) {
      // 3. Return first group that is not public
      Group temp_grp = grpi.next();

      if (GroupRule.isPublicGroup(temp_grp.getName())) continue;

      // 6. Search for the group on the user details groups
      if (disp_grps.contains(temp_grp.getName())) {
        grp     = temp_grp;
        def_grp = null;

        break;
      }

      if (grp == null) {
        grp = temp_grp;
      } else if ((grp.getFlags() == null || grp.getFlags().indexOf('p') == -1) &&
                 temp_grp.getFlags() != null && temp_grp.getFlags().indexOf('p') != -1) {

        // 4. Return the first project default folder
        grp     = temp_grp;
        def_grp = null;
      }
    }

    // 5. Returns the first group in the collection
    return def_grp != null ? def_grp : grp;
  }

  /**
   * It checks if each new group URI that was created this session needs to create folder URIs
   * for its ancestors and create them if neeeded.
   *
   * @param guri   The new group URI.
   * @param member The member who created the group uri.
   * @param db     The database.
   *
   * @return The collection of folder URIs created for the ancestors.
   *
   * @throws DatabaseException If an unexpected database error occurs.
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Member member, Database db) throws DatabaseException {

    Collection<URI>       created = new ArrayList<>();

    if (guri.getPath().endsWith("/%")) return created;
    if (URIRule.isExternal(guri)) return created;

    String  path  = GroupURIs.truncatePath(guri.getPath());

    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);

    if (uri == null) {
      String  realpath  = URIRule.getRealPath(Settings.getContextPath(), path);
      File    directory = new File(realpath);

      if (!directory.exists()) {
        directory.mkdirs();
      }

      if (!directory.exists()) {
        LOGGER.error("Failed to create folder on the file system {}", path);
      } else {
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, null, "folder", true);

        if (uri == null) {
          LOGGER.error("Failed to create folder URI {}", path);
        } else {
          created.add(uri);
          URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
        }
      }
    }

    // Check if other folders are dependent on this folder
    if (guri.getPath().endsWith("/*")) {
      Collection<GroupURI> subguris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);

      for (GroupURI subguri : subguris) {
        if (subguri.getId().longValue() != guri.getId ()) {
          created.addAll(createFolderURIs(guri, subguri, member, db));
        }
      }
    }

    // Check if this folder is dependent on other folders
    // Strategy is to search ancestors paths /folder/* and check if guri's path is a descendant.
    String folders[] = path.substring(1).split("/");
    String accum = "";
    for (String folder : folders) {
      accum += "/" + folder;
      if (!accum.equals(path)) {
        GroupURI ancestor = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), accum + "/*");
        if (ancestor != null) {
          created.addAll(createFolderURIs(ancestor, guri, member, db));
          break; // only investigate the first folder found
        }
      }
    }

    return created;
  }

  /**
   * It creates additional folder URIs if ancestor is an ancestor of descedant
   *
   * @param ancestor The ancestor group uri.
   * @param descendant The descendant group uri.
   * @param member The member who will be responsible (createdBy and lastModifiedBy) for the new folder URI.
   * @param db The database.
   *
   * @return The collection of new folder URIs created for the ancestor
   *
   * @throws DatabaseException If an unexepected database error occurs.
   */
  private static Collection<URI> createFolderURIs(GroupURI ancestor, GroupURI descendant, Member member, Database db) throws DatabaseException {
    String ancestorPath   = GroupURIs.truncatePath(ancestor.getPath());
    String descendantPath = GroupURIs.truncatePath(descendant.getPath());
    Collection<URI> created = new ArrayList<>();

    if (descendantPath.startsWith(ancestorPath + "/")) {
      String between = descendantPath.substring(ancestorPath.length() + 1);
      String uriPath = ancestorPath;
      for (String folder : between.split("/")) {
        uriPath += "/" + folder;
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, ancestor.getScheme(), ancestor.getHost().getName(), ancestor.getPort(), uriPath);
        if (uri == null) {
          String realpath  = URIRule.getRealPath(Settings.getContextPath(), uriPath);
          File directory = new File(realpath);
          if (!directory.exists()) {
            directory.mkdirs();
            if (!directory.exists()) {
              LOGGER.error("Failed to create folder on the file system {}", uriPath);
              break;
            }
          }

          uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, ancestor.getScheme(), ancestor.getHost().getName(), ancestor.getPort(), uriPath, null, null, null, "folder", true);

          if (uri == null) {
            LOGGER.error("Failed to create folder URI {}", uriPath);
          } else {
            created.add(uri);
            URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
          }
        }
      }
    }

    return created;
  }

}
