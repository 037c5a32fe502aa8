package com.obvavik.db.model;

import java.util.Iterator;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A host name of URIs: the site's own hosts, virtual hosts or external hosts.
 */
@NonNullByDefault
public class Host extends Entity<Host> {

  static final Link HOST_ALIASES = Link.many();

  /**
   * @param db the database
   * @return a new, unstored host
   */
  public static Host create(Database db) {
    return new Host();
  }

  /** @return the name. */
  public String getName() { return get("name"); }
  /** @param name the name */
  public void setName(String name) { put("name", name); }
  /** @return whether it is an external host. */
  public boolean isExternal() { return Boolean.TRUE.equals(get("external")); }
  /** @param external whether it is an external host */
  public void setExternal(boolean external) { put("external", external); }
  /** @return whether it is a virtual host. */
  public boolean isVirtual() { return Boolean.TRUE.equals(get("virtual")); }
  /** @return the aliases. */
  public Iterator<HostAlias> getHostAliases() { return this.<HostAlias>list(HOST_ALIASES).iterator(); }
}
