package com.obvavik.db.oauth;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An OAuth scope; its token is the lower-case name with dashes, e.g. "server-manager".
 */
@NonNullByDefault
public enum Scope {

  /** Everything the member may do. */
  ALL,
  /** Administration, for admins. */
  ADMIN,
  /** Approver in groups. */
  APPROVER,
  /** Manager in groups. */
  MANAGER,
  /** Contributor in groups. */
  CONTRIBUTOR,
  /** Reviewer in groups. */
  REVIEWER,
  /** Guest in groups. */
  GUEST,
  /** Approver in server groups. */
  SERVER_APPROVER,
  /** Manager in server groups. */
  SERVER_MANAGER,
  /** Contributor in server groups. */
  SERVER_CONTRIBUTOR,
  /** Reviewer in server groups. */
  SERVER_REVIEWER,
  /** Guest in server groups. */
  SERVER_GUEST,
  /** Manager in projects. */
  PROJECT_MANAGER,
  /** Manager in server projects. */
  SERVER_PROJECT_MANAGER,
  /** Contributor in projects. */
  PROJECT_CONTRIBUTOR,
  /** Contributor in server projects. */
  SERVER_PROJECT_CONTRIBUTOR,
  /** May create projects. */
  PROJECT_CREATOR,
  /** Developer tools. */
  DEVELOPER,
  /** Manages the member's account. */
  ACCOUNT_MANAGER,
  /** Manages OAuth clients. */
  OAUTH_MANAGER,
  /** Manages webhooks. */
  WEBHOOK_MANAGER,
  /** OpenID profile claims. */
  PROFILE,
  /** OpenID email claim. */
  EMAIL;

  /** @return the token. */
  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  /**
   * @param token a scope token
   * @return the scope, or null if the token is unknown
   */
  public static @Nullable Scope fromString(@Nullable String token) {
    for (Scope scope : values()) {
      if (scope.toString().equals(token)) return scope;
    }
    return null;
  }

  /**
   * @param tokens scope tokens separated by spaces
   * @return the known scopes among them
   */
  public static Set<Scope> fromDelimitedString(@Nullable String tokens) {
    Set<Scope> scopes = EnumSet.noneOf(Scope.class);
    if (tokens == null) return scopes;
    for (String token : tokens.trim().split("\\s+")) {
      Scope scope = fromString(token);
      if (scope != null) scopes.add(scope);
    }
    return scopes;
  }
}
