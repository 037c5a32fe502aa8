package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

public final class HostRule {

  private HostRule() {
  }

  /**
   * Resolves the actual host name from the specified alias if applicable.
   *
   * @param db The database
   * @param hostname The host alias/name
   *
   * @return The actual host name.
   *
   * @throws QueryFailedException If an unexpected database error occurs.
   *
   */
  public static String resolveAlias(Database db, String hostname) throws QueryFailedException {
    String resolved = hostname;
    if (resolved != null) {
      resolved = resolved.toLowerCase();
      while (resolved.endsWith(".")) {
        resolved = resolved.substring(0, resolved.length() - 1);
      }
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, resolved);
      if (alias != null) {
        resolved = alias.getHost().getName();
      }
    }
    return resolved;
  }

  /**
   * Resolve a host alias or name to the host model
   *
   * @param db The database
   * @param hostAlias The host alias/name
   *
   * @return The database model
   *
   * @throws QueryFailedException If an unexpected database error occurs.
   */
  public static @Nullable Host resolveHost(Database db, @Nullable String hostAlias) throws QueryFailedException {
    if (hostAlias != null) {
      hostAlias = hostAlias.toLowerCase();
      while (hostAlias.endsWith(".")) {
        hostAlias = hostAlias.substring(0, hostAlias.length() -1);
      }
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, hostAlias);
      if (alias != null) {
        return alias.getHost();
      }
      return DatabaseQuery.getHostByName(db, hostAlias);
    }
    return null;
  }

  /**
   * Creates a new host with the specified name.
   * <p>
   * The host name is checked to ensure that it represents a valid host and throws
   * and illegal argument exception otherwise.
   *
   * @return The newly created host.
   *
   * @throws DatabaseException If the resource cannot be added to the database, or the host already exists.
   */
  public static Host createHost(Database db, String hostname, boolean external) throws DatabaseException {

    Objects.requireNonNull(hostname);

    String name = hostname.toLowerCase();

    // check host name is valid
    try {
      @SuppressWarnings("unused")
      URL url = new URL("http", name, "/");
    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException("Invalid host name "+hostname);
    }

    Host h = DatabaseQuery.getHostByName(db, name);

    if (h != null)
      throw new DatabaseException("Host already exists: "+name);

    Host host = Host.create(db);
    host.setExternal(external);
    host.setName(name);
    return host.insert(db);
  }
}
