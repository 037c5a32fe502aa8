package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.util.XMLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for URIs.
 */
public final class URIRule {

  /**
   * private constructor
   */
  private URIRule() {
  }

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /**
   * The URI path separator.
   */
  public static final String SLASH = "/";

  /**
   * Checks whether the URIID belongs to the group.
   *
   * @param db    The database connection.
   * @param uri   The URIID.
   * @param group The group name.
   * @return True if the URIID belongs to the group, false otherwise.
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static boolean belongsToGroup(Database db, Long uri, String group) throws DatabaseException {
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri);
    for (Group g : groups) {
      if (group.equals(g.getName())) return true;
    }
    return false;
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db      The database connection.
   * @param tr      The database transaction.
   * @param scheme  http, https...
   * @param host    The host name.
   * @param port    The port.
   * @param path    The path to the URI.
   * @param type    The type of the URL (service, page, folder...).
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathType(Database db,
                                                       Transaction tr,
                                                       String scheme,
                                                       String host,
                                                       Integer port,
                                                       String path,
                                                       String type) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, path, null, null, null, type, true);
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param scheme      http, https...
   * @param host        The host URL.
   * @param port        The port.
   * @param path        The path to the URI.
   * @param behavior    data-backgrounds, catalog...
   * @param description The description for this URI.
   * @param labels      The comma-delimited labels for this URI.
   * @param author      The member creating the URI - ignored at the moment
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescLabels(Database db,
                                                                     Transaction tr,
                                                                     String scheme,
                                                                     String host,
                                                                     Integer port,
                                                                     String path,
                                                                     String behavior,
                                                                     String description,
                                                                     String[] labels,
                                                                     Member author) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port, path, behavior, description, null, null, labels, true);
  }
  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param uriScheme  The URI scheme.
   * @param uriHost    The URI host name.
   * @param uriPort    The URI port.
   * @param uriPath    The URI path.
   * @param behavior    data-backgrounds, catalog...
   * @param description The URI description.
   * @param userTitle   The URI name (title).
   * @param type        The URI type.
   * @param guriReq     If true, a GroupURI is required to create a URI.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db,
                                                                            @Nullable Transaction tr,
                                                                            String uriScheme,
                                                                            String uriHost,
                                                                            Integer uriPort,
                                                                            String uriPath,
                                                                            @Nullable String behavior,
                                                                            @Nullable String description,
                                                                            @Nullable String userTitle,
                                                                            @Nullable String type,
                                                                            boolean guriReq) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(db, tr, uriScheme, uriHost, uriPort, uriPath, behavior, description, userTitle, type, guriReq,
        matchGroupURIs(db, uriScheme, uriHost, uriPort, uriPath));
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param uriScheme  The URI scheme.
   * @param uriHost    The URI host name.
   * @param uriPort    The URI port.
   * @param uriPath    The URI path.
   * @param behavior    data-backgrounds, catalog...
   * @param description The URI description.
   * @param userTitle   The URI name (title).
   * @param type        The URI type.
   * @param labels      The comma-separated labels.
   * @param guriReq     If true, a GroupURI is required to create a URI.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db,
                                                                                  @Nullable Transaction tr,
                                                                                  String uriScheme,
                                                                                  String uriHost,
                                                                                  Integer uriPort,
                                                                                  String uriPath,
                                                                                  @Nullable String behavior,
                                                                                  @Nullable String description,
                                                                                  @Nullable String userTitle,
                                                                                  @Nullable String type,
                                                                                  String @Nullable [] labels,
                                                                                  boolean guriReq) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, uriScheme, uriHost, uriPort, uriPath, behavior, description, userTitle, type, labels, guriReq,
      matchGroupURIs(db, uriScheme, uriHost, uriPort, uriPath));
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param uriScheme  The URI scheme.
   * @param uriHost    The URI host name.
   * @param uriPort    The URI port.
   * @param uriPath    The URI path.
   * @param behavior    data-backgrounds, catalog...
   * @param description The URI description.
   * @param userTitle   The URI name (title).
   * @param type        The URI type.
   * @param guriReq     If true, a GroupURI is required to create a URI.
   * @param groupuris   List of group uris that match the uri.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(Database db,
                                                                                     @Nullable Transaction tr,
                                                                                     String uriScheme,
                                                                                     String uriHost,
                                                                                     Integer uriPort,
                                                                                     String uriPath,
                                                                                     @Nullable String behavior,
                                                                                     @Nullable String description,
                                                                                     @Nullable String userTitle,
                                                                                     @Nullable String type,
                                                                                     boolean guriReq,
                                                                                     Collection<GroupURI> groupuris) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, uriScheme, uriHost, uriPort, uriPath, behavior, description, userTitle, type, null, guriReq, groupuris);
  }
  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param uriScheme  The URI scheme.
   * @param uriHost    The URI host name.
   * @param uriPort    The URI port.
   * @param uriPath    The URI path.
   * @param behavior    data-backgrounds, catalog...
   * @param description The URI description.
   * @param userTitle   The URI name (title).
   * @param type        The URI type.
   * @param labels      The comma-separated labels.
   * @param guriReq     If true, a GroupURI is required to create a URI.
   * @param groupuris   List of group uris that match the uri.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(Database db,
                                                                                            @Nullable Transaction tr,
                                                                                            String uriScheme,        // http...
                                                                                            String uriHost,
                                                                                            Integer uriPort,         // 80
                                                                                            String uriPath,          // /cmt/abc.psml
                                                                                            @Nullable String behavior, // team, documents...
                                                                                            @Nullable String description,
                                                                                            @Nullable String userTitle,
                                                                                            @Nullable String type,
                                                                                            String @Nullable [] labels,
                                                                                            boolean guriReq,
                                                                                            Collection<GroupURI> groupuris) throws DatabaseException {
    URI uri = null;
    Iterator<GroupURI> imatches = groupuris.iterator();

    // only create when a GURI matches or none is required
    if (imatches.hasNext() || !guriReq) {
      Host host = DatabaseQuery.getHostByName(db, uriHost);
      if (host == null) throw new DatabaseException("Host does not exist: " + uriHost);

      // fail if the URI already exists
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, uriScheme, host.getName(), uriPort, uriPath);
      if (uri != null) throw new DatabaseException("URI already exist: " + uriPath);

      // create URI
      uri = URI.create(db);
      uri.setScheme(uriScheme);
      uri.setPath(uriPath);
      uri.setHost(host);
      uri.setPort(uriPort);
      uri.setBehavior(behavior);
      uri.setType(type);
      uri = uri.insert(db);

      if (userTitle != null && !userTitle.isEmpty()) uri.setUserTitle(userTitle);
      if (description != null && !description.isEmpty()) uri.setDescription(description);

      while (imatches.hasNext()) {
        GroupURI guri = imatches.next();
        // add link between URI and Group URI
        uri.addGroupURIs(guri);
      }

      if (labels != null && labels.length != 0) {
        Labels.setLabels(uri, labels);
      }

      if (tr != null) tr.commitAndStart();
    }
    return uri;
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db        The database connection.
   * @param tr       The database transaction.
   * @param uriScheme    http, https...
   * @param uriHost      The host name.
   * @param uriPort      The port.
   * @param uriPath      The path to the URI.
   * @param userTitle The display name for this URI.
   * @param guriReq   If true, a GroupURI is required to create a URI.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForSchemeHostPortPathUserTitle(Database db,
                                                            Transaction tr,
                                                            String uriScheme,
                                                            String uriHost,
                                                            Integer uriPort,
                                                            String uriPath,
                                                            String userTitle,
                                                            boolean guriReq) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, uriScheme, uriHost, uriPort, uriPath, null, null, userTitle, null, guriReq);
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param url         The URL.
   * @param docid       The documentID.
   * @param behavior    data-backgrounds, catalog...
   * @param description The URI description.
   * @param userTitle   The URI name (title).
   * @param type        The URI type.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db,
                                                                  Transaction tr,
                                                                  URL url,
                                                                  @Nullable String docid,
                                                                  @Nullable String behavior,
                                                                  @Nullable String description,
                                                                  @Nullable String userTitle,
                                                                  @Nullable String type) throws DatabaseException {
    return createURIForURLDocidBehaviorDescUserTitleType(db, tr, url, docid, behavior, description, userTitle, type, true);
  }

  /**
   * Creates a modifiable URI in the database.
   *
   * @param db          The database connection.
   * @param tr          The database transaction.
   * @param url         The URL.
   * @param docid       The documentID.
   * @param behavior    data-backgrounds, catalog...
   * @param description The URI description.
   * @param userTitle   The URI name (title).
   * @param type        The URI type.
   * @param externalHost Whether it's external or not.
   *
   * @return The URI.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db,
                                                                  Transaction tr,
                                                                  URL url,
                                                                  String docid,
                                                                  String behavior,
                                                                  String description,
                                                                  String userTitle,
                                                                  String type,
                                                                  boolean externalHost) throws DatabaseException {
    // check host
    if (url.getHost() == null || url.getHost().isEmpty()) {
      throw new DatabaseException("URL host invalid: " + url);
    }
    // check document ID
    if (!isValidDocumentID(docid)) {
      throw new DatabaseException("Invalid characters in Document ID");
    }
    // get port, scheme
    int url_port = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    // get hostname and create it if does not exist and is input
    String hostname = url.getHost().toLowerCase();
    // resolve alias
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null) {
      host = HostRule.createHost(db, hostname, externalHost);
    }
    // current document path
    String path = url.getFile();
    if (path == null || path.isEmpty()) path = "/";
    // check if external
    boolean external = isExternal(url, host);
    URI uri;
    if (external) {
      // case sensitive
      uri = DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, url.getProtocol(), host.getId(), url_port, path);
    } else {
      uri = DatabaseQuery.getURIBySchemeHostIDPortPath(db, url.getProtocol(), host.getId(), url_port, path);
    }
    if (uri == null) {
      Iterator<GroupURI> imatches = matchGroupURIs(db, url.getProtocol(), hostname, url_port, path).iterator();
      // only create when external or a GURI matches
      if (external || imatches.hasNext()) {
        // create URI
        uri = URI.create(db);
        uri.setScheme(url.getProtocol());
        uri.setBehavior(behavior);
        uri.setType(type);
        uri.setHost(host);
        uri.setPort(url_port);
        uri.setPath(path);
        uri = uri.insert(db);
        // set columns
        if (userTitle != null && !userTitle.isEmpty()) uri.setUserTitle(userTitle);
        if (docid != null && !docid.isEmpty()) uri.setDocID(docid);
        if (description != null && !description.isEmpty()) uri.setDescription(description);
        while (imatches.hasNext()) {
          GroupURI guri = imatches.next();
          // add GUri to URI
          uri.addGroupURIs(guri);
        }

        if (tr != null) tr.commitAndStart();
      }
    }
    return uri;
  }

  /**
   * Computes the closest URL already existing in the database.
   *
   * @param url The URL
   * @param db  The database connection
   *
   * @return the closest existing URL
   *
   * @throws DatabaseException If anything goes wrong
   * @throws MalformedURLException If not a valid URL format
   */
  public static URL computeURL(String url, Database db) throws DatabaseException, MalformedURLException {
    URL original = new URL(url);

    String host = original.getHost();
    String protocol = original.getProtocol();

    int port = original.getPort();
    if (port == -1) port = "https".equals(original.getProtocol()) ? 443 : 80;

    String path = original.getPath();
    StringBuilder suffix = new StringBuilder();
    while(true) {
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, protocol, host, port, RuleUtils.urlEncodeFilepath(path));
      if (uri != null) {
        try {
          return new URL(URLDecoder.decode(getURIString(uri) + suffix, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException ex) {
          LOGGER.error("Failed to create URL {}", uri, ex);
        }
      } else {
        int slash = path.lastIndexOf('/');
        if (slash == -1) return original;
        suffix.insert(0, path.substring(slash));
        path = path.substring(0, slash);
      }
    }
  }

  /**
   * Deletes the URI struct.
   *
   * @param db  The database connection.
   * @param uri The URI struct.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void deleteURI(Database db, URI uri) throws DatabaseException {
    // delete the locators
    Iterator<Locator> loci = uri.getLocators();
    Locator loc;
    while (loci.hasNext()) {
      loc = loci.next();
      LocatorRule.deleteLocator(db, uri, loc);
      loc = null;
    }
    // get the xlink and delete it (will delete replies)
    XLink xl = uri.getXLink();
    if (xl != null) {
      // circular reference between URI and the replies of its XLink, detach both parties
      uri.setXLink(null);
      xl.removeReplies(xl);
      // delete the xlink
      XLinkRule.deleteXLink(db, xl, true);
      xl = null;
    }
    // delete the URI
    uri.delete(db);
  }

  /**
   * Deletes a directory and all files and folders under this directory
   * relative to the uri_path.
   *
   * @param uriPath The path to the file.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void deleteDirectory(String uriPath) throws DatabaseException {
    String real_path = getRealPath(Settings.getContextPath(), uriPath);
    File dir = new File(real_path);
    File file;
    String[] dir_list = dir.list();
    if (dir_list == null) return;
    int i = 0;
    String file_path;
    while (i < dir_list.length) {
      file_path = real_path+File.separator+dir_list[i];
      file = new File(file_path);
      if (file.isDirectory()) {
        // recursively delete directory
        deleteDir(file);
      } else {
        // delete file
        if (!file.delete()) {
          throw new DatabaseException("Could not delete "+file_path);
        }
      }
      i++;
    }
    if (!dir.delete()) {
      throw new DatabaseException("Could not delete "+real_path);
    }
  }

  /**
   * Deletes a directory and all files and folders under this directory
   * relative to the directory object.
   *
   * @param dir The directory object.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void deleteDir(File dir) throws DatabaseException {
    if (!dir.isDirectory()) return;
    String[] listing = dir.list();
    if (listing == null) {
      throw new DatabaseException("Directory does not exist "+dir.getPath());
    }
    File file;
    int i = 0;
    String file_path;
    while (i < listing.length) {
      file_path = dir.getPath()+File.separator+listing[i];
      file = new File(file_path);
      if (file.isDirectory()) {
        // recursively delete directory
        deleteDir(file);
      } else {
        // delete file
        if (!file.delete()) {
          throw new DatabaseException("Could not delete "+file_path);
        }
      }
      i++;
    }
    if (!dir.delete()) {
      throw new DatabaseException("Could not delete "+dir.getPath());
    }
  }

  /**
   * Returns the URI that the inputs are contained in/relative to.
   *
   * @param db                  The database connection.
   * @param uri_id              The ID of the URI, if the ID of the URI is known (possibly null).
   * @param reply_to_id         The ID of the XLink that replies to the URI or one of its replies (possibly null).
   * @param xlink_id            The ID of any XLink (possibly null).
   *
   * @return The URI.
   *
   * @throws DatabaseException If no URI found from inputs (ignores nulls).
   */
  public static URI getContainingURI(Database db,
                                     Long uri_id,
                                     Long reply_to_id,
                                     Long xlink_id) throws DatabaseException {
    XLink xl;
    Locator loc;
    URI uri = null;
    // get the URI
    if (uri_id != null) {
      uri = DatabaseQuery.getURIById(db, uri_id);
      if (uri == null) throw new DatabaseException("URIRule: URIId not found: "+uri_id);

    // get URI from xlink
    } else {
      if (reply_to_id != null) {
        xlink_id = reply_to_id;
      }
      // get the XLink
      xl = DatabaseQuery.getXLinkById(db, xlink_id);
      if (xl == null) throw new DatabaseException("URIRule: XLinkId not found: "+xlink_id);
      // get the locator for this xlink and the URI for this locator
      loc = LocatorRule.getLocatorByXLink(db, xl);
      uri = loc.getURI();
    }
    return uri;
  }

  /**
   * Returns the content type of the URIID or null for directories and unknown file types.
   *
   * @param uri The URI struct.
   *
   * @return The MIME content type.
   */
  public static String getContentType(URI uri) {
    if (uri == null) return null;
    String type = uri.getType();
    if (type == null) {
      String path = uri.getPath();
      int i = path.lastIndexOf('/');
      String filename = path.substring(i+1);
      String ext = "";
      i = filename.lastIndexOf('.');
      if (i != -1) ext = filename.substring(i+1).toLowerCase();
      type = Medias.getMediaType(ext);
    }
    return type;
  }

  /**
   * Returns the group (or null) to which this URIID belongs.
   *
   * @param db The database connection.
   * @param id The URIID.
   *
   * @return The group (or null).
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static Group getGroupForURI(Database db, Long id) throws DatabaseException {
    if (id == null) return null;
    URI uri = DatabaseQuery.getURIById(db, id);
    Collection<GroupURI> guris = uri.getGroupURIsCol();
    Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, id);
    Iterator<Group> grpi = grps.iterator();
    Group grp;
    Group uri_group = null;
    while (grpi.hasNext()) {
      grp = grpi.next();
      // check if it is in the public group
      if (GroupRule.isPublicGroup(grp.getName())) continue;
      // check if there is is a guri for this group and use it if so
      if (guris.contains(GroupURIRule.getDefaultGroupURI(grp))) {
        return grp;
      }
      // else use this as the group to return if not public
      uri_group = grp;
    }
    // uri is in more than one group, just guess which one
    return uri_group;
  }

  /**
   * Gets the group for a URI based on the default group rule.
   *
   * @param db The database connection
   * @param id The URI ID
   *
   * @return The owning group
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static Group getDefaultGroupForURI(Database db, Long id) throws DatabaseException {
    if (id == null) return null;
    return getDefaultGroupForURI(DatabaseQuery.getURIById(db, id));
  }

  /**
   * Gets the group for a URI based on the default group rule.
   *
   * @param uri The URI
   *
   * @return The owning group
   */
  public static Group getDefaultGroupForURI(URI uri) {
    if (uri == null) return null;
    Group found = null;
    Collection<GroupURI> guris = uri.getGroupURIsCol();
    for (GroupURI guri : guris) {
      for (Group grp : guri.getGroupsCol()) {
        // Does the URI reside under the default path and should we save it?
        if (GroupURIRule.isDefaultGroupURI(guri, grp)) {
          // Have we found an existing one, and if so, is this one a better match?
          if (found == null) {
            found = grp;
          } else {
            // prefer the group that more closely matches the folder (eg. team-docs over team).
            if (found.getName().length() < grp.getName().length()) {
              found = grp;
            }
          }
        }
      }
    }
    return found;
  }

  /**
   * Gets the group for a URL based on the default group rule.
   *
   * @param db The database connection
   * @param url The URI
   *
   * @return The owning group, null if nothing corresponding to the URL
   * @throws DatabaseException If something goes wrong
   */
  public static @Nullable Group getDefaultGroupForURL(Database db, URL url) throws DatabaseException {
    if (url == null) return null;
    Group found = null;
    int url_port = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    String hostname = url.getHost();
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null) return null;
    Collection<GroupURI> guris = matchGroupURIs(db, url.getProtocol(), hostname, url_port, url.getFile());
    for (GroupURI guri : guris) {
      for (Group grp : guri.getGroupsCol()) {
        // Does the URI reside under the default path and should we save it?
        if (GroupURIRule.isDefaultGroupURI(guri, grp)) {
          // Have we found an existing one, and if so, is this one a better match?
          if (found == null) {
            found = grp;
          } else {
            // prefer the group that more closely matches the folder (eg. team-docs over team).
            if (found.getName().length() < grp.getName().length()) {
              found = grp;
            }
          }
        }
      }
    }
    return found;
  }

  /**
   * Gets the group for a URI based on the default group rule.
   *
   * @param uri The URI
   *
   * @return The owning group
   * @throws QueryFailedException When the group is not found
   */
  public static Group getDefaultGroupForURINonNull(URI uri) throws QueryFailedException {
    Group group = getDefaultGroupForURI(uri);
    if (group == null) throw new QueryFailedException("Default group not found for URI ID: " + uri.getId());
    return group;
  }

  /**
   * Returns the group (or null) to which this URI belongs.
   *
   * @param db      The database connection.
   * @param uriId   The URI ID.
   * @param perm      The permissions of user browsing the current page.
   *
   * @return The group (or null).
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static Group getGroupForURI(Database db, Long uriId, Permissions perm) throws DatabaseException {
    return getGroupForURI(db, uriId, perm.getUserDetails());
  }

  /**
   * Returns the group (or null) to which this URI belongs.
   *
   * @param db      The database connection.
   * @param uriId   The URI ID.
   * @param userDetails The user details.
   *
   * @return The group (or null).
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static Group getGroupForURI(Database db, Long uriId, UserDetails userDetails) throws DatabaseException {
    if (uriId == null) return null;
    Collection<String> disp_grps = userDetails.flags().keySet(); // The groups of the authenticated user

    // try the default group for this URL
    URI uri = DatabaseQuery.getURIById(db, uriId);

    // external links now belong to the group of the user
    // (the comments will be owned by the default group)
    if (URIs.isExternal(uri)) {
      for (String gname : disp_grps) {
        Group gp = DatabaseQuery.getGroupByName(db, gname);
        if (!GroupRule.isProject(gp)) {
          return gp;
        }
      }
    }

    Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, uriId); // The groups the URI belongs to
    Group def_grp = null;
    for (Group group : grps) {
      if (isDefaultGroup(uri, group)) {
        def_grp = group;
        if (disp_grps.contains(def_grp.getName())) return def_grp;
      }
    }

    Iterator<Group> grpi = grps.iterator();
    Group grp = null;
    Group temp_grp;

    // try to find the group that is displaying
    while (grpi.hasNext()) {
      // remove public group incase
      temp_grp = grpi.next();
      if (GroupRule.isPublicGroup(temp_grp.getName())) continue;
      // if own in group that is displaying
      // save as the group that the link belongs to
      if (disp_grps.contains(temp_grp.getName())) {
        grp = temp_grp;
        def_grp = null;
        break;
      }
      // if first or
      if (grp == null) {
        grp = temp_grp;
      } else {
        // Skip private if we're already looking at one
        if (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1) continue;
        // If the current group isn't private and this one is, prefer this one
        if (temp_grp.getFlags() != null && temp_grp.getFlags().indexOf('p') != -1) {
          grp = temp_grp;
          def_grp = null;
        }
      }
    }
    return def_grp != null ? def_grp : grp;
  }

  /**
   * Returns the real path of the given URIpath.
   * <p>
   * This method uses <code>Settings.getContextPath()</code> to get the context path.
   *
   * @param path  The uri_path requested.
   *
   * @return The real path of the given URIpath.
   */
  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * Returns the ObvaVik Stylesheet Bundle Bindings of this object
   *
   * @param uri The URI to get the style from
   * @return the style of the URI, a three-tuple array [FORMAT, CONFIG]
   */
  public static String @Nullable [] getBehavior(@Nullable URI uri) {
    String behavior = uri == null ? null : uri.getBehavior();
    if (behavior != null) {
      String[] beh = RuleUtils.delimitedEmptyToArray(behavior, "-", null);
      if (beh.length ==  3) return beh;
      LOGGER.warn("Behavior invalid: {}", behavior);
    }
    return null;
  }

  /**
   * Returns the format of the ObvaVik Stylesheet Bundle Bindings of this object
   *
   * @param uri The URI to get the style from
   * @return the format part of the behavior, or null
   */
  public static @Nullable String getStyleFormat(URI uri) {
    String[] behavior = getBehavior(uri);
    if (behavior != null && behavior.length >= 1) return behavior[0];
    return null;
  }

  /**
   * Returns the config of the ObvaVik Stylesheet Bundle Bindings of this object
   *
   * @param uri The URI to get the style from
   * @return the config part of the behavior, or null
   */
  public static @Nullable String getStyleConfig(URI uri) {
    String[] behavior = getBehavior(uri);
    if (behavior != null && behavior.length >= 2) return behavior[1];
    return null;
  }

  /**
   * Returns the real path of the given URIPath.
   *
   * @param context_path  The path of the context.
   * @param uriPath  The uri_path requested.
   *
   * @return The real path of the given URIPath.
   */
  public static String getRealPath(String context_path, String uriPath) {
    // replace %20 with spaces and everything else
    uriPath = URLCoder.decode(uriPath);
    // get rid of prefix
    uriPath = uriPath.substring(GlobalSettings.getSitePrefix().length());
    String real_path = context_path;
    if (real_path.endsWith(File.separator)) {
      real_path = real_path.substring(0, real_path.length() - File.separator.length());
    }
    // unless uri_path is a webapps internal call, use the document path
    if (    !uriPath.toLowerCase().startsWith("/weborganic/")
         && !uriPath.toLowerCase().startsWith("/woconfig/")
         && !uriPath.toLowerCase().startsWith("/web-inf/")) {
      real_path = Settings.getDocumentPath();
    }
    // append the path using the platform separator
    real_path += uriPath.replace('/', File.separatorChar);
    return real_path;
  }

  /**
   * Returns the releases of the URI that aren't restricted to a particular publication.
   *
   * @param db  The database connection.
   * @param uri           The URI to check for releases.
   *
   * @return A list of releases in order starting with the root Documentation-Release.
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri) throws QueryFailedException {
    // Get all the releases that aren't restricted to a particular publication
    return getReleasesForURI(db, uri, null, 1, -1, null);
  }

  /**
   * Returns the releases of the URI.
   *
   * @param db        The database connection.
   * @param uri       The URI to check for releases.
   * @param publication Publication to check if that's the one being rated or null if it's not being associated with a publication.
   * @param page      The page to get.
   * @param pagesize  The number of releases per page.
   * @param limit     Holder that gets set to whether there are more pages of releases given the page and pagesize.
   *
   * @return A list of releases.
   */
  public static List<XLink> getReleasesForURI(Database db,
                                              URI uri,
                                              @Nullable Publication publication,
                                              int page,
                                              int pagesize,
                                              @Nullable LimitReached limit) throws QueryFailedException {

    List<XLink> releases = new ArrayList<>();
    // get the root release
    // Note: we get all the groups
    List<XLink> root_releases = DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri, page, pagesize, limit != null);
    // Check if we have more pages
    if (limit != null) limit.reached = pagesize >= 0 && root_releases.size() > pagesize;

    Iterator<XLink> releasesi = root_releases.iterator();
    while (releasesi.hasNext()) {
      XLink xl = releasesi.next();
      if (limit != null && limit.reached && !releasesi.hasNext()) continue;

      // make sure release is not archived
      if (!XLinks.isArchived(xl)) {
        Collection<XLinkForAttachedXLink> att = xl.getAttached();
        // get the latest version of this release
        if (!att.isEmpty()) {
          XLink pub_xlink = att.iterator().next().getAttachedXLink();
          if (!XLinks.isArchived(pub_xlink) && (publication == null || publication.getXLinkId() == pub_xlink.getId())) {
            releases.add(xl);
          }
        } else if (publication == null || publication.getXLinkId() < 0) {
          // always make sure attached releases is null as well
          releases.add(xl);
        }
      }

      // get all the replies of this release
      if ("Documentation-Release".equals(xl.getContentRole())) {
        Collection<XLink> replies = DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, xl, false, true);
        if (replies != null && !replies.isEmpty()) {
          for (XLink reply : replies) {
            if ("Documentation-Release".equals(reply.getContentRole()) && publication == null) {
              releases.add(reply);
            }
          }
        }
      }
    }
    return releases;
  }

  /**
   * Returns the workflows of the given URI and their replies.
   *
   * @param db             The database connection.
   * @param uri            The URI to check for workflows.
   * @param draftMember    The member of the group being viewed
   *
   * @return A list of workflows.
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable Member draftMember) throws QueryFailedException {
    List<XLink> workflows = new ArrayList<>();
    List<XLink> root_workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    Iterator<XLink> workflowsi = root_workflows.iterator();
    while (workflowsi.hasNext()) {
      XLink xl = workflowsi.next();
      // make sure workflow is not archived
      if ((!XLinks.isArchived(xl) || (!xl.getAuthorOnly() && "archive-Workflow".equals(xl.getContentRole()))
              || "archive-Documentation-Release".equals(xl.getContentRole())) && xl.getStatus() != null
              && (!xl.getAuthorOnly() || (draftMember != null && draftMember.equals(xl.getMember())))) {
        workflows.add(xl);
      }

      // add the replies of this workflow
      Collection<XLink> replies = DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, xl, true, false);
      if (replies != null) {
        for (XLink reply : replies) {
          if (reply.getStatus() != null
              && (!"archive-Workflow".equals(reply.getContentRole()) || !reply.getAuthorOnly())
              && (!reply.getAuthorOnly() || (draftMember != null && draftMember.equals(reply.getMember())))) {
            workflows.add(reply);
          }
        }
      }
    }
    return workflows;
  }

  /**
   * Returns the most recent root workflow.
   *
   * @param db             The database connection.
   * @param uri            The URI for the workflow.
   *
   * @return The root workflow.
   */
  public static @Nullable XLink getRootWorkflowForURI(Database db, URI uri) throws QueryFailedException {
    XLink root;
    List<XLink> root_workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    if (root_workflows != null && !root_workflows.isEmpty()) {
      // get the root workflow
      root = root_workflows.get(root_workflows.size() - 1);
    } else {
      root = null;
    }
    return root;
  }

  /**
   * Returns the latest workflow of the thread.
   *
   * @param db             The database connection.
   * @param root           The root workflow.
   *
   * @return The most recent workflow.
   */
  public static XLink getLatestWorkflowForURI(Database db, XLink root) throws QueryFailedException {
    if (root == null) return null;
    XLink latest = null;
    // get the replies of the workflow
    List<XLink> replies = DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, root, false, true);
    if (replies != null && !replies.isEmpty()) {
      // get the latest reply
      latest = replies.get(replies.size() - 1);
    }
    // check in root
    else if (!XLinks.isArchived(root) && root.getStatus() != null) {
      latest = root;
    }
    return latest;
  }



  /**
   * Returns the extension of the filename or an empty-string if none.
   *
   * @param filename  The filename to remove the extension from.
   *
   * @return The extension of the filename or an empty string.
   */
  public static String getExtension(String filename) {
    int j = filename.lastIndexOf('.');
    if (j == -1) return "";
    return filename.substring(j + 1);
  }

  /**
   * Returns the filename of the given URI split into its filename and
   * extension (if provided) or an empty string for no extension.
   *
   * @param uri The URI
   *
   * @return An array containing the filename and the extension.
   */
  public static String[] getFilename(URI uri) {
    return getFilename(URLCoder.decode(uri.getPath()));
  }

  /**
   * Returns the filename of the given file-path split into its filename and
   * extension (if provided).
   *
   * @param path  The path to get the filename from.
   *
   * @return An array containing the filename and the extension (if any).
   */
  public static String[] getFilename(String path) {
    String filename = path,
           ext = "";
    int i = path.lastIndexOf('/');
    if (i != -1) {
      filename = path.substring(i+1);
    }
    // is there a file extension
    int j = filename.lastIndexOf('.');
    if (j != -1) {
      ext = filename.substring(j);
      filename = filename.substring(0, j);
    }
    return new String[]{filename, ext};
  }

  /**
   * Returns the filename of the given path.
   *
   * @param path  The path to get the filename from.
   *
   * @return The filename of the given path.
   */
  public static String getFilenameAsString(String path) {
    int i = path.lastIndexOf('/');
    if (i == -1) return path;
    return path.substring(i + 1);
  }

  /**
   * Returns the URI of the given locator.
   *
   * @param db  The database connection.
   * @param loc The locator.
   * @return The URI struct.
   */
  public static URI getURIByLocator(Database db, Locator loc) {
    if (loc == null) return null;
    return loc.getURI();
  }

  /**
   * Returns the URI of the given xlink.
   *
   * @param xlink The xlink to get the URI from, may be a reply while the
   *  one that is returned will be the root XLink.
   *
   * @return The URI struct.
   */
  public static URI getURIByXLink(XLink xlink) {
    if (xlink == null) return null;
    xlink = XLinks.getThreadRoot(xlink);

    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    String role;

    while (loci.hasNext()) {
      lfx = loci.next();
      role = lfx.getRole();
      if (role == null || (!role.contains("link") && !role.contains("attachment"))) break;
    }

    if (lfx == null) {
      return xlink.getUri();
    } else {
      Locator loc = lfx.getLocator();
      return loc.getURI();
    }
  }

  /**
   * Get the URI from a URL.
   * <p>
   * If the host does not exists, null is returned.
   * <p>
   * The returned URI is not necessarily a folder or a page.
   *
   * @param db  The database connection.
   * @param url The URL.
   *
   * @return The URI or null
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static @Nullable URI getURIByURL(Database db, URL url) throws DatabaseException {
    // get port
    int port = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    // get hostname
    String hostname = url.getHost();
    // get host, try alias
    Host host = HostRule.resolveHost(db, hostname);
    if (host == null) {
      return null;
    }

    // filename for this file
    String path = url.getFile();
    if (path == null || path.isEmpty()) path = "/";
    if (isExternal(url, host)) {
      return DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, url.getProtocol(), host.getId(), port, path);
    } else {
      return  DatabaseQuery.getURIBySchemeHostIDPortPath(db, url.getProtocol(), host.getId(), port, path);
    }
  }

  /**
   * Returns the URI string for the URI, i.e scheme://host[:port]/path.
   *
   * @param uri The URI struct.
   *
   * @return The URI string for the URI.
   */
  public static String getURIString(URI uri) {
    StringBuilder url = new StringBuilder(getHostURL(uri));
    if (uri.getPath() != null) {
      url.append(uri.getPath());
    }
    return url.toString();
  }

  public static String getHostURL(URI uri) {
    Host host = uri.getHost();
    StringBuilder url = new StringBuilder();
    url.append(uri.getScheme()).append(':');
    // mailto protocol does not use // as others
    if (!"mailto".equals(uri.getScheme())) {
      url.append("//");
    }
    if (host != null) {
      url.append(host.getName());
    }
    if (uri.getPort() != null && !URLs.isDefaultPort(uri.getScheme(), uri.getPort())) {
      url.append(':').append(uri.getPort());
    }
    return url.toString();
  }

  /**
   * Returns the URI string in the form <code>"scheme"://"host"+":"+"port"+"path"</code>.
   *
   * @param scheme  The scheme.
   * @param host    The host.
   * @param port    The port.
   * @param path    The path.
   *
   * @return The URI string.
   */
  public static String getURIString(String scheme, String host, Integer port, String path) {
    // remove the session id from the path
    path = RuleUtils.removeJsessionid(path);
    // re-encode the path, keeping the slashes
    path = URLCoder.encode(URLCoder.decode(path)).replaceAll("%2F", "/");
    return scheme
            + "://"
            + host
            + ":"
            + port
            + path;
  }

  /**
   * Returns a collection of matching GroupURIs ordered from most specific to
   * least specific.
   *
   * @param db          The database connection.
   * @param uriScheme  The URI scheme.
   * @param uriHost    The URI host name.
   * @param uriPort    The URI port.
   * @param uriPath    The URI path.
   *
   * @return collection of group URIs.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static Collection<GroupURI> matchGroupURIs(Database db,
                                                    String uriScheme,
                                                    String uriHost,
                                                    Integer uriPort,
                                                    String uriPath) throws DatabaseException {
    String subpath;
    Collection<GroupURI> matches = new ArrayList<>();
    uriPath = uriPath.toLowerCase();
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath);
    if (guri != null) {
      matches.add(guri);
    }
    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath + "/");
    if (guri != null) {
      matches.add(guri);
    }
    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath + "/*");
    if (guri != null) {
      matches.add(guri);
    }

    int i = uriPath.lastIndexOf('/');
    if (i != -1) {
      subpath = uriPath.substring(0, i + 1);
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, subpath);
      if (guri != null) {
        matches.add(guri);
      }

      subpath = subpath + "*";

      // go up recursively
      while (subpath != null) {
        guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, subpath);
        if (guri != null) {
          matches.add(guri);
        }

        i = subpath.lastIndexOf('/', subpath.length() - 3);
        if (i != -1) {
          subpath = subpath.substring(0, i + 1) + "*";
        } else {
          subpath = null;
        }
      }
    }

    return matches;
  }

  /**
   * Checks if the URL is external.
   *
   * @param url  The URL to check.
   * @param db   The database connection.
   *
   * @return true if the host of the {@code url} is external or cannot be resolved as a {@link Host} object,
   *         or the path is not a local one
   */
  public static boolean isExternal(@Nullable URL url, Database db) {
    if (url == null) return false;
    Host host;
    String h = url.getHost();
    try {
      host = HostRule.resolveHost(db, h);
    } catch (QueryFailedException ex) {
      host = null;
    }
    return isExternal(url, host);
  }

  /**
   * Checks if the URL is external.
   *
   * @param url  The URL to check.
   * @param host The Host.
   *
   * @return true if the {@code host} is external or null, or the path is not a local one
   */
  public static boolean isExternal(@Nullable URL url, @Nullable Host host) {
    if (url == null) return false;
    if (host == null || host.isExternal()) return true;
    return !url.getPath().startsWith(GlobalSettings.getSitePrefix()) || URIs.matchesPSSourcePath(url.getPath());
  }

  public static boolean isExternal(@Nullable GroupURI guri) {
    return GroupURI.isExternal(guri);
  }

  public static boolean isArchived(@Nullable URI uri) {
    if (uri == null) {
      return false;
    }
    return uri.getExternal() ? uri.isArchived(): isInternalArchived(uri);
  }

  public static boolean isArchivedGroup(@Nullable URI uri) {
    if (uri == null || uri.getExternal()) return false;
    return uri.getPath().startsWith(GlobalSettings.getSitePrefix() +"/archive/");
  }

  /**
   * @param uri Checks url to see if it is an archive path in the given groups.
   *
   * @return true if uri is archived or within the url_str starts with an a prefix of an archived group group.
   */
  public static boolean isInternalArchived(URI uri) {
    if (uri == null) return false;

    if (!uri.getPath().contains("/archive/")) return false;

    Group def = getDefaultGroupForURI(uri);
    if (def == null) return false;

    return GroupRule.isArchived(def)
        || uri.getPath().startsWith(GlobalSettings.getSitePrefix() + "/" + def.getName().replace('-', '/') + "/archive/");
  }

  /**
   * Match globally against any existing GroupURIs
   *
   * @param db  The database connection.
   * @param uri The URI struct.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void updateGroupURIs(Database db, URI uri) throws DatabaseException {
    Collection<GroupURI> cur_guri = uri.getGroupURIsCol();
    Collection<GroupURI> new_guri = URIRule.matchGroupURIs(
            db,
            uri.getScheme(),
            uri.getHost().getName(),
            uri.getPort(),
            uri.getPath());
    Iterator<GroupURI> icur_guri = cur_guri.iterator();
    while (icur_guri.hasNext()) {
      GroupURI guri = icur_guri.next();
      // no longer matched, remove old
      if (!new_guri.contains(guri)) {
        uri.removeGroupURIs(guri);
      }
    }
    // New so check if we have a new match
    Iterator<GroupURI> inew_guri = new_guri.iterator();
    while (inew_guri.hasNext()) {
      GroupURI guri = inew_guri.next();
      if (!cur_guri.contains(guri)) {
        // new match, add it
        uri.addGroupURIs(guri);
      }
    }
  }

  /**
   * Adds filesystem folder URIs in the database that don't exist.
   *
   * @param db         The database connection.
   * @param member     The author for the folder URIs.
   * @param scheme     The scheme.
   * @param host       The host.
   * @param port       The port.
   * @param path       The path.
   *
   * @return A list of all the newly created URIs.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static List<URI> ensureFolderURIsExist(Database db,
                                                Member member,
                                                String scheme,
                                                String host,
                                                Integer port,
                                                String path) throws DatabaseException {

    Collection<GroupURI> guris = null;

    // go up the path creating the missing folder URIs
    // stop when a folder already exists or matches a group URI

    String newPath = path;
    URI existing;
    List<URI> created = new ArrayList<>();

    // remove the filename
    newPath = newPath.replaceAll("/[^/]*$", "");

    // while path contains at least one / (i.e path not /path)
    while(newPath.indexOf('/') != -1) {

      // unescape %20 etc, add back entities
      String escapedPath = RuleUtils.replaceNonFolderCharsKeepSlashes(URLCoder.decode(newPath));

      // url-encode the path
      String encodedPath = RuleUtils.urlEncodeFilepath(escapedPath);

      existing = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, encodedPath);

      if (existing != null){
        // already exists, so do its parents
        break;
      }

      // get the title if different
      String usertitle = escapedPath.equals(newPath) ? null : getFilenameAsString(escapedPath);

      // add URI
      existing = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, scheme, host, port, encodedPath, null, null, usertitle, "folder", true);
      if (existing != null) {
        // Add a history xlink to mark the creation of the folder without content
        created.add(existing);
        addURIHistoryXLink(existing, member, existing.getDateCreated(), "creation", null, db);
      }

      // get all guris
      boolean foundGURI = false;
      if (guris == null)
        guris = matchGroupURIs(db, scheme, host, port, encodedPath);

      for (GroupURI guri : guris) {
        if (GroupURIs.truncatePath(guri.getPath()).equals(encodedPath.toLowerCase())) {
          foundGURI = true;
          break;
        }
      }

      if (foundGURI) {
        break;
      }

      // remove the last path segment
      newPath = newPath.replaceAll("/[^/]*$", "");
    }
    return created;
  }

  /**
   * Update the last modified dates for all documents that contain xrefs to the given doc
   *
   * @param uri The URI
   * @param date The new date
   * @param db The database connection
   *
   * @return The list of URI IDs
   * @throws QueryFailedException Should something go wrong
   */
  public static List<Long> updateLastModifedForXRefs(URI uri, Date date, Database db) throws QueryFailedException {
    // update the last modified date for all docs that contain xrefs to this doc
    List<Long> uriids = new ArrayList<>();
    Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false);
    for (URI uri2 : uris) {
      uri2.setLastModified(date);
      uriids.add(uri2.getId());
    }
    return uriids;
  }

  /**
   * Returns the URI where people can add general discussions for a particular group
   *
   * @param db The database connection.
   * @param tr The transaction.
   * @param grp The group.
   *
   * @return The URI or null if none can be found.
   *
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static URI getURIForGeneralDiscussion(Database db, @Nullable Transaction tr, Group grp) throws DatabaseException {
    String uri_user_title = "General";
    URI gen_uri;
    GroupURI guri = DatabaseQuery.getGeneralDiscussionGroupURI(db, grp);
    if (guri != null) {
      // got guri, check if uri exists
      gen_uri = DatabaseQuery.getURIBySchemeHostPortPath(
              db,
              guri.getScheme(),
              guri.getHost().getName(),
              guri.getPort(),
              GlobalSettings.get("servletPrefix")+"/com.obvavik.general/"+grp.getId());
      if (gen_uri == null) {
        // no uri, create it
        gen_uri = createURIForSchemeHostPortPathUserTitle(
                db, tr,
                guri.getScheme(),
                guri.getHost().getName(),
                guri.getPort(),
                GlobalSettings.get("servletPrefix")+"/com.obvavik.general/"+grp.getId(),
                uri_user_title,
                true);
      }
    } else {
      // don't make general uri if no guri
      gen_uri = null;
    }
    return gen_uri;
  }

  /**
   * Checks whether a document ID is valid.
   *
   * @param docId  The document ID to check.
   *
   * @return True if the ID is valid, otherwise false.
   */
  public static boolean isValidDocumentID(String docId){
    return docId == null || docId.matches("^([a-zA-Z0-9]|_|-)+$") && docId.length() <= 100;
  }

  /**
   * Checks whether a document type is valid.
   *
   * @param docType  The document type to check.
   *
   * @return True if the type is valid, otherwise false.
   */
  public static boolean isValidDocumentType(String docType){
    return docType.matches("^([a-zA-Z0-9]|_)+$") && docType.length() <= 50;
  }

  /**
   * Checks whether the URI belongs to the Group's path
   *
   * @param uri   The URI.
   * @param group The group.
   *
   * @return True if the URIID belongs to the group.
   */
  public static boolean isDefaultGroup(URI uri, Group group) {
    return isDefaultGroup(uri, group.getName()) && !URIs.isExternal(uri);
  }

  /**
   * Checks whether the URI belongs to the Group's path
   *
   * @param uri  The URI.
   * @param groupname  The group's name.
   *
   * @return True if the URIID belongs to the group.
   */
  public static boolean isDefaultGroup(URI uri, String groupname) {
    String def_path = GlobalSettings.getSitePrefix() + "/" + groupname.replace('-', '/');

    return uri.getPath().startsWith(def_path+"/") || uri.getPath().equals(def_path);
  }

  /**
   * Add a reply to the URI to note that the URI has been modified.
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void addURIHistoryXLink(URI uri, Member author, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, null, null, null, db);
  }

  /**
   * Add a reply to the URI to note that the URI has been modified.
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void addURIHistoryXLink(URI uri, Member author, @Nullable Date createdDate, @Nullable String type, String @Nullable [] labels, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, createdDate, null, type, labels, null, null, db);
  }

  /**
   * Add a reply to the URI to note that the URI has been modified.
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void addURIHistoryXLink(URI uri, Member author, @Nullable Date createdDate, @Nullable String originalPath, @Nullable String type, String @Nullable [] labels, @Nullable String previousPath, @Nullable String version, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, createdDate, originalPath, type, labels, previousPath, version, null, db);
  }

  /**
   * Add a reply to the URI to note that the URI has been modified.
   * @throws DatabaseException If anything goes wrong in the database.
   */
  public static void addURIHistoryXLink(URI uri, Member author, Date createdDate, @Nullable String originalPath, @Nullable String type, String @Nullable [] labels, @Nullable String previousPath, @Nullable String version, byte[] content, Database db) throws DatabaseException {
    if (uri == null) return;

    XLink rootxl = uri.getXLink();
    XLink oldxl = rootxl;

    // Set the status for the current URI properties to old so that
    // we only have one Root for each URI
    if (oldxl != null) {
      Collection<XLink> reps = DatabaseQuery.getRepliesByGroupContentRoleDates(db,
        oldxl, null, new String[]{"uri-properties"}, null, null, null, true);
      if (reps.isEmpty()) {
        oldxl.setStatus("Documentation-Old");
      } else {
        for (XLink rep : reps) {
          // have the last item in the thread to have its path so it's not overwritten yet
          rep.setStatus("Documentation-Old");
          oldxl = rep;
        }
      }
    }

    Map<String, List<String>> props = ObjectProperties.toMap(oldxl != null ? oldxl.getProperties() : null);

    // set the path of the old xlink as content
    if (oldxl != null && !props.containsKey("path") && previousPath != null) {
      props.put("path", Collections.singletonList(previousPath));
      oldxl.setProperties(ObjectProperties.toString(props));
    }

    // add the XLink
    XLink xl = XLink.create(db);
    xl.setDate(rootxl == null && createdDate != null ? createdDate : new Date());
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentRole("uri-properties");
    xl.setMember(author);
    if (type != null) {
      xl.setType(type);
    }

    // set data
    // set the user title as the title
    xl.setContentTitle(uri.getUserTitle());

    if (labels != null && labels.length != 0 && (labels.length != 1 || !labels[0].isEmpty())) {
      props.put("event-label", Arrays.asList(labels));
    } else {
      props.remove("event-label");
    }
    if (version != null) {
      props.put("version", Collections.singletonList(version));
    } else {
      props.remove("version");
    }
    if (uri.getExternal()) {
      if (uri.getArchived() != null) {
        props.put("archived", Collections.singletonList(uri.getArchived().toString()));
      } else {
        props.remove("archived");
      }
    }
    if (uri.getDescription() != null) {
      props.put("description", Collections.singletonList(uri.getDescription()));
    } else {
      props.remove("description");
    }
    if (uri.getLabels() != null) {
      props.put("label", Arrays.asList(uri.getLabels().split(",")));
    } else {
      props.remove("label");
    }
    if (uri.getDocID() != null) {
      props.put("docid", Collections.singletonList(uri.getDocID()));
    } else {
      props.remove("docid");
    }
    if (uri.getPath().indexOf('?') != -1 && originalPath != null && !originalPath.equals(uri.getPath())) {
      props.put("origpath", Collections.singletonList(originalPath));
    }
    // for external links, save the host URL
    if (uri.getExternal()) {
      props.put("hosturl", Collections.singletonList(getHostURL(uri)));
    }

    // add the saved path
    props.put("path", Collections.singletonList(uri.getPath()));

    xl.setProperties(ObjectProperties.toString(props));

    XLinkRule.addGroups(db, xl, GroupRule.getEditGroups(db, null, uri));

    // add some content if there's any
    if (content != null) {
      Content cont = Content.create(db);
      cont.setType("application/vnd.obvavik.psml+xml");
      try {
        cont.setData(CharsetDetector.decodeXML(ByteBuffer.wrap(content)).toString());
      } catch (IOException ex) {
        throw new DatabaseException("Unable to read content for URI path: " + uri.getPath(), ex);
      }
      // add the content to the root xlink if there is one
      if (rootxl != null) {
        if (rootxl.getContentsCol().isEmpty()) {
          rootxl.addContents(cont);
        } else {
          LOGGER.error("Trying to add content when it already exists for URI ID: {}", uri.getId());
        }
      } else {
        xl.addContents(cont);
      }
    }

    // insert this so we can be replied to
    xl = xl.insert(db);

    // if there was a previous xlink, add the new one as a reply
    if (rootxl != null) {
      rootxl.addReplies(xl);
      xl.addReplyTos(rootxl);
    }
    // if no previous xlink
    // we need to link the two and this is necessary because we have a empty reply to link (itself)
    else {
      uri.setXLink(xl);
      xl.addReplies(xl);
    }
  }

  /**
   * Get the orginal author for the URI
   *
   * @param uri  The URI.
   * @param db   The database connection.
   *
   * @return The member that was the author.
   *
   * @throws QueryFailedException If anything goes wrong in the database.
   */
  public static @Nullable Member getOriginalAuthor(URI uri, Database db) throws QueryFailedException {
    List<XLink> xls = DatabaseQuery.getXLinksByURIModification(db, uri.getId(), true);
    return xls.isEmpty() ? null : xls.get(0).getMember();
  }

  /**
   * Get the relevant XLink for the given uri at the time of the given XLink
   **/
  public static XLink getURIXLink(URI uri, Long beforeXLinkID, Database db) {
    XLink rootxl = uri.getXLink();
    if (rootxl == null) return null;

    // show the root xlink
    if (beforeXLinkID != null && beforeXLinkID == 0) {
      return rootxl.getDate().equals(uri.getDateCreated()) ? rootxl : null;
    } else {
      try {
        return DatabaseQuery.getXLinkByLastReplyBefore(db, rootxl, beforeXLinkID);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load URI XLink: {}", ex);
        return null;
      }
    }
  }

  /**
   * Get the real path for the uri struct for the output.
   * <p>
   * This is to deal with the URIs of external links that have a '/' path and real path is the scheme+host+uri.
   *
   * @param uri  the URI to get the real path for output
   *
   * @return the real path for output
   */
  public static String getURIPathForOutput(URI uri) {
    if (!uri.getExternal()) return uri.getPath();
    return URIs.getURIPathForOutput(uri);
  }

  /**
   * Get the real path for the uri struct for the output as decoded URL.
   * <p>
   * This is to deal with the URIs of external links that have a '/' path and real path is the scheme+host+uri.
   *
   * @param uri  the URI to get the real path for output
   *
   * @return the real path for output
   */
  public static String getURIDecodedPathForOutput(URI uri) {
    return URLCoder.decode(getURIPathForOutput(uri));
  }

  /**
   * Set a property in the latest reply assigned to topic root for the given URI
   *
   * @param uri The URI
   * @param db The database connection
   * @param propname The property name
   * @param propvalues The property values.
   */
  public static void setURIProperty(URI uri, Database db, String propname, List<String> propvalues) {
    if (uri == null || propname == null) return;
    XLink xl = getURIXLink(uri, null, db);
    if (xl != null) {
      Map<String, List<String>> existingProps = ObjectProperties.toMap(xl.getProperties());
      if (propvalues != null && !propvalues.isEmpty()) {
        existingProps.put(propname, propvalues);
      } else {
        existingProps.remove(propname);
      }
      xl.setProperties(ObjectProperties.toString(existingProps));
    }
  }

  public static List<String> getURIPropertyValues(URI uri, Database db, String propname) {
    List<String> values = new ArrayList<>();
    if (uri == null || propname == null) return values;
    XLink xl = getURIXLink(uri, null, db);
    if (xl != null) {
      Map<String, List<String>> existingProps = ObjectProperties.toMap(xl.getProperties());
      if (existingProps.containsKey(propname)) {
        values.addAll(existingProps.get(propname));
      }
    }
    return values;
  }

  public static boolean isPSML(URI uri) {
    return uri != null && "application/vnd.obvavik.psml+xml".equals(uri.getType());
  }

  public static boolean isPSML(File file) {
    return file != null && file.getName().toLowerCase().endsWith(".psml");
  }

  public static boolean isFolder(URI uri) {
    return uri != null && "folder".equals(uri.getType());
  }

  /**
   * Check whether part of document pointed to by a fragment.
   *
   * If the fragment is valid, the URI-XLink path is loaded for docs in the weborganic world.
   *
   * @param uri  The URI.
   * @param group The group that the fragment suggestion is done from.
   * @param frag  The fragment.
   * @param db   The database connection.
   *
   * @return True if fragment is not valid.
   */
  public static boolean isInvalidFragment(URI uri, @Nullable Group group, String frag, Database db) {
    if (frag == null || uri == null || db == null) return true;
    if ("default".equals(frag)) return false;
    if ("default".equalsIgnoreCase(frag)) return true;
    // check if any saved locators
    for (Locator loc : uri.getLocatorsCol(Predicates.predicateLocatorFragment(db, frag))) {
      if (frag.equals(loc.getFragment())) return false;
      if (frag.equalsIgnoreCase(loc.getFragment())) return true;
    }
    // only pages can have fragments
    if (isPSML(uri)) {
      try {
        // Load the structure if it exists and check to see if uri has a fragment.
        Group context = GroupRule.getEditGroup(db, group, uri);
        XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, context, null);

        // Make sure content is not null
        if (structure != null) {
          // parse the structure to list its fragment identifiers
          FragmentIDsLoader loader = new FragmentIDsLoader();
          XMLUtils.parse(new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8)), loader);

          for (String fragid : loader.getFragmentIDs()) {
            if (frag.equals(fragid)) return false;
            if (frag.equalsIgnoreCase(fragid)) return true;
          }
        }
      } catch (QueryFailedException | ProcessException ex) {
        LOGGER.error("Failed to load structure to retrieve target fragment {}", frag, ex);
      }
    }

    return false;
  }

  /**
   * Check whether part of document pointed to by a fragment.
   *
   * If the fragment is valid, the URI-XLink path is loaded for docs in the weborganic world.
   *
   * @param uri  The URI.
   * @param group The group that the fragment suggestion is done from.
   * @param frag  The fragment.
   * @param db   The database connection.
   *
   * @return True if fragment valid.
   */
  public static boolean hasFragment(URI uri, Group group, String frag, Database db) {
    if (frag == null || uri == null || group == null || db == null) return false;
    if ("default".equals(frag)) return true;
    // check if any saved locators
    for (Locator loc : uri.getLocatorsCol(Predicates.predicateLocatorFragment(db, frag))) {
      if (frag.equals(loc.getFragment())) return true;
    }
    // only pages can have fragments
    if (isPSML(uri) && !uri.getExternal()) {
      try {
        // Load the structure if it exists and check to see if uri has a fragment.
        Group context = GroupRule.getEditGroup(db, group, uri);
        XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, context, null);

        // Make sure content is not null
        if (structure != null) {
          // parse the structure to list its fragment identifiers
          FragmentIDsLoader loader = new FragmentIDsLoader();
          XMLUtils.parse(new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8)), loader);

          for (String fragid : loader.getFragmentIDs()) {
            if (frag.equals(fragid)) return true;
          }
        } else {
          // If there's no structure, then it's ok
          return true;
        }
      } catch (QueryFailedException | ProcessException ex) {
        LOGGER.error("Failed to load structure to retrieve target fragment {}", frag, ex);
      }
    }

    return false;
  }

  /**
   * Load the fragments for the given uri.
   *
   * @param uri  The URI.
   * @param group The group that the fragment suggestion is done from.
   * @param includeNew  include new version of the structure
   * @param db   The database connection.
   *
   * @return The list of fragments.
   */
  public static @Nullable List<String> loadFragments(URI uri, Group group, boolean includeNew, Database db) {
    if (uri == null || group == null || db == null) return null;

    try {
      // Load the structure if it exists
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null, includeNew);

      // Make sure content is not null
      if (structure == null) return null;
      // parse the structure to list its fragment identifiers
      FragmentIDsLoader loader = new FragmentIDsLoader();
      XMLUtils.parse(new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8)), loader);
      return loader.getFragmentIDs();

    } catch (QueryFailedException | ProcessException ex) {
      LOGGER.error("Failed to load structure to retrieve fragment ids", ex);
      return Collections.emptyList();
    }
  }

  /**
   * Returns true if the URL is a ObvaVik source path
   *
   * @param url The URL
   * @param db  The database connection.
   * @return true if the URL is a ObvaVik source path on a local host
   */
  public static boolean isURLPSSource(String url, Database db) throws QueryFailedException, MalformedURLException {
    if (url == null) return false;
    // parse the URL
    URL instance = new URL(url);
    // try resolve any aliases
    String hostname = new URL(url).getHost();
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null || host.isExternal()) return false;
    String psPath = "^" + GlobalSettings.getSitePrefix() + "/(ui|uri|docid|service)/.*";
    return instance.getPath().matches(psPath);
  }

  /**
   * Returns a <code>URISharing</code> object from the given URI id
   *
   * @param uriid        The URI to check for the sharing configuration.
   * @param userdetails  The user details.
   * @param db           The database connection.
   *
   * @return  The URI's sharing configuration corresponding to the <code>URISharing</code> class.
   */
  public static @Nullable URISharing getSharingDetails(Long uriid, UserDetails userdetails, Database db) {
    URI uri;
    Collection<GroupURIForGroup> gurifgs;
    // get all groups that urigroup belongs to
    try {
      uri = DatabaseQuery.getURIById(db, uriid);
      gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI and/or its groups with ID {}", uriid, ex);
      return null;
    }
    Group def_group = null;
    Collection<Group> groups = new ArrayList<>();
    Map<Long, Boolean> editable = new HashMap<>();
    int total;
    Boolean e;
    for (GroupURIForGroup gurifg : gurifgs) {
      Group group = gurifg.getGroup();
      if (isDefaultGroup(uri, group) && !GroupRule.isProject(group)) {
        def_group = group;
      }
      e = editable.get(group.getId());
      if (e == null) {
        groups.add(gurifg.getGroup());
        editable.put(group.getId(), gurifg.getEditURIs());
      } else if (!e) {
        editable.put(group.getId(), gurifg.getEditURIs());
      }
    }
    // number of groups for this URI
    total = groups.size();
    boolean pub = GroupRule.containsPublicGroup(groups);
    // remove the groups that the member has no access
    groups = MemberRule.removeNonAccessibleGroups(groups, userdetails.flags());
    boolean def_edit = true;
    // add default group if not in list
    if (def_group != null && !groups.contains(def_group)) {
      groups.add(def_group);
      def_edit = false;
    }

    URISharing.Builder sharing = new URISharing.Builder()
      .hiddenGroups(total - groups.size() - (pub ? 1 : 0))
      .isPublic(pub);
    Collection<Group> addcomments = MemberRule.removeNonCommentGroups(groups, userdetails.flags());

    // add each group to the sharing details
    for (Group agroup : groups) {
      boolean owner = isDefaultGroup(uri, agroup) && !GroupRule.isProject(agroup);
      boolean iseditable;
      if (owner) {
        iseditable = def_edit;
      } else {
        e = editable.get(agroup.getId());
        iseditable = e != null && e;
      }
      sharing.addGroup(agroup, owner, iseditable, addcomments.contains(agroup));
    }
    return sharing.build();
  }

  private static boolean isVirtual(String url, Database db) throws QueryFailedException, MalformedURLException {
    // try resolve any aliases
    String hostname = new URL(url).getHost();
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    return host != null ? host.isVirtual() : false;
  }

  public static final class LimitReached {
    public boolean reached = false;
  }

}
