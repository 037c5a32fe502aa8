package com.obvavik.db.model;

import java.util.Date;

import com.obvavik.db.Entity;
import com.obvavik.db.Link;
import com.obvavik.db.oauth.Client;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A URL called when events happen on projects or groups.
 */
@NonNullByDefault
public class Webhook extends Entity<Webhook> {

  private static final Link CLIENT = Link.one();

  /** @return when it was inserted. */
  public @Nullable Date getDateCreated() { return created(); }
  /** @return when it last changed. */
  public @Nullable Date getDateModified() { return modified(); }
  /** @return the URL called. */
  public @Nullable String getURL() { return get("url"); }
  /** @return whether it is a server webhook. */
  public @Nullable Boolean getServer() { return get("server"); }
  /** @return whether SSL certificates go unchecked. */
  public @Nullable Boolean getInsecureSSL() { return get("insecureSSL"); }
  /** @return the kind of object sent. */
  public @Nullable String getObject() { return get("object"); }
  /** @return the format sent. */
  public @Nullable String getFormat() { return get("format"); }
  /** @return the status. */
  public @Nullable String getStatus() { return get("status"); }
  /** @return the name. */
  public @Nullable String getName() { return get("name"); }
  /** @return the projects watched. */
  public @Nullable String getProjects() { return get("projects"); }
  /** @return the groups watched. */
  public @Nullable String getGroups() { return get("groups"); }
  /** @return the events watched. */
  public @Nullable String getEvents() { return get("events"); }
  /** @return the OAuth client it belongs to. */
  public @Nullable Client getClient() { return ref(CLIENT); }
}
