package com.obvavik.base.rule;

import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Static class for GroupURIForGroup business rules.
 *
 */
public final class GroupURIForGroupRule {

  /**
   * This class is not meant to be instantiated.
   */
  private GroupURIForGroupRule() {
  }

  /**
   * Returns the group with the longest name from which gurifgs is a default GroupURIForGroup.
   *
   * @param gurifgs the GroupURIForGroup's
   *
   * @return the group with the longest name from which gurifgs is a default GroupURIForGroup
   * or null if there is none
   */
  public static @Nullable Group getDefaultGroupForGroupURIs(final Collection<GroupURIForGroup> gurifgs) {
    Group found = null;
    for (GroupURIForGroup gurifg : gurifgs) {
      Group grp = gurifg.getGroup();
      GroupURI guri = gurifg.getGroupURI();
      if (GroupURIRule.isDefaultGroupURI(guri, grp)) {
        // use group with the longest name
        if (found == null || found.getName().length() < grp.getName().length()) {
          found = grp;
        }
      }
    }
    return found;
  }

  /**
   * Returns the GroupURIForGroups that match the URL for path or folder depending on parameter.
   *
   * <p>The query searches all GroupURIForGroup that match the host and path of the
   * specified URL.
   *
   * <p>If folder is true, only the group URIs whose path is null or ends with "/*"
   * are included.
   */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsForURL(final Database db,
      final URL url, final boolean folder) throws DatabaseException {
    // try to match the URL
    Collection<GroupURIForGroup> gurifgs = new ArrayList<>();
    int urlPort = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    String hostname = url.getHost();
    hostname = HostRule.resolveAlias(db, hostname);

    // return if host does not exist
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null) return gurifgs;

    // select all matching group URIs
    Collection<GroupURI> guris = URIRule.matchGroupURIs(db, url.getProtocol(),
        hostname, urlPort, url.getFile());

    // select based on whether folder or path's specified
    for (GroupURI guri : guris) {
      // add if path *only if* folder is specified
      if (!folder || guri.getPath() == null || guri.getPath().endsWith("/*")) {
        gurifgs.addAll(guri.getGroupURIForGroupsCol());
      }
    }

    return gurifgs;
  }

}
