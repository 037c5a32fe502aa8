package com.obvavik.db.model;

import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Another name of a host.
 */
@NonNullByDefault
public class HostAlias extends Entity<HostAlias> {

  private static final Link HOST = Link.one().pair(Host.HOST_ALIASES);

  /** @return the alias name. */
  public String getName() { return get("name"); }
  /** @return the host it names. */
  public Host getHost() { return ref(HOST); }
  /** @param host the host it names */
  public void setHost(@Nullable Host host) { setRef(HOST, host); }
}
