package com.obvavik.db.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A URI pattern (scheme, host, port, path ending in "/*", "/%" or exact) that gives groups their URIs.
 */
@NonNullByDefault
public class GroupURI extends Entity<GroupURI> {

  static final Link GROUP_URI_FOR_GROUPS = Link.many();
  private static final Link HOST = Link.one();

  /**
   * @param db the database
   * @return a new, unstored group URI
   */
  public static GroupURI create(Database db) {
    return new GroupURI();
  }

  /**
   * @param guri a group URI
   * @return whether it is not null and on an external host
   */
  public static boolean isExternal(@Nullable GroupURI guri) {
    return guri != null && guri.isExternal();
  }

  /** @return the scheme. */
  public String getScheme() { return get("scheme"); }
  /** @param scheme the scheme */
  public void setScheme(String scheme) { put("scheme", scheme); }
  /** @return the host. */
  public Host getHost() { return ref(HOST); }
  /** @param host the host */
  public void setHost(@Nullable Host host) { setRef(HOST, host); }
  /** @return the port. */
  public Integer getPort() { return get("port"); }
  /** @param port the port */
  public void setPort(Integer port) { put("port", port); }
  /** @return the path pattern. */
  public String getPath() { return get("path"); }
  /** @param path the path pattern */
  public void setPath(String path) { put("path", path); }
  /** @return whether it is on an external host. */
  public boolean isExternal() { Host host = getHost(); return host != null && host.isExternal(); }

  /** @return the links to the groups. */
  public Collection<GroupURIForGroup> getGroupURIForGroupsCol() { return list(GROUP_URI_FOR_GROUPS); }
  /** @return the groups. */
  public Iterator<Group> getGroups() { return getGroupsCol().iterator(); }
  /** @return the groups. */
  public Collection<Group> getGroupsCol() {
    return getGroupURIForGroupsCol().stream().map(GroupURIForGroup::getGroup).filter(Objects::nonNull)
        .collect(Collectors.toList());
  }
  /** @param gufg the link of the group URI to a group */
  public void addGroups(GroupURIForGroup gufg) { add(GROUP_URI_FOR_GROUPS, gufg); }
  /** @param group a group whose links to this group URI are deleted */
  public void removeGroups(Group group) {
    for (GroupURIForGroup gufg : getGroupURIForGroupsCol()) {
      if (gufg.getGroup() == group) discard(gufg);
    }
  }
}
