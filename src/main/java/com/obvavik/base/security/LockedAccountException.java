package com.obvavik.base.security;

/**
 * Thrown when a login is refused because the account is locked after too many failed attempts.
 */
public final class LockedAccountException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The username that is locked.
   */
  private final String username;

  /**
   * @param username The username that is locked.
   */
  public LockedAccountException(String username) {
    super("Account " + username + " is locked");
    this.username = username;
  }

  /**
   * @return The username that is locked.
   */
  public String getLockedUsername() {
    return this.username;
  }
}
