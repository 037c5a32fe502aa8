package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Manages codes, tightly-coupled to the client application.
 *
 * <p>At the core of this manager is a map with a
 * maximum capacity to avoid being exploited and possible denial of
 * service attacks in which malicious clients could take all the memory.</p>
 */
public final class CodeManager {

  /** Singleton to ensure consistent state */
  private static final CodeManager SINGLETON = new CodeManager();

  /**
   * Maximum number of authorization codes in the pool.
   */
  protected static final int MAX_CAPACITY = 10000;

  /**
   * Storage, client-based.
   *
   * <p>Expired codes are purged every 5 minutes.
   */
  private final MemoryTokenStorage<AuthorizationCode> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 5, TimeUnit.MINUTES);

  /**
   * Constructor.
   */
  private CodeManager() {}

  /**
   * Returns the authorization code manager.
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Issues a new authorization code for the specified member and client.
   *
   * @param clientId    The client requesting authorization.
   * @param redirectURI The redirect URI the user will be sent to if authorization succeeds.
   * @param memberId    The member authorizing the client.
   * @param scope       The scope requested, an empty scope is used if <code>null</code>.
   *
   * @return the authorization code.
   *
   * @throws OAuthException If this issuer is temporarily unable to store tokens.
   */
  public String issue(String clientId, String redirectURI, long memberId, String scope) throws OAuthException {
    // 16 random bytes in hex give a 32-character code.
    String code = Passwords.randomBytes(16, BinaryFormat.HEX);
    // A null scope is stored as an empty string, so scope() never yields null for codes issued
    // here. If storing fails, the exception propagates and no code is handed out.
    this.storage.store(new AuthorizationCode(code, clientId, redirectURI, memberId, scope != null? scope : ""));
    return code;
  }

  /**
   * Returns and consume the authorization code only if the client and redirect URI match.
   *
   * <p>Note: the code is removed from the pool if it matches or if it has expired.
   *
   * @param code        The requested code.
   * @param clientId    The client requesting authorization.
   * @param redirectURI The redirect URI the user will be sent to if authorization succeeds.
   *
   * @return the consumed authorization code or <code>null</code>.
   */
  public synchronized AuthorizationCode consumeIfMatch(String code, String clientId, String redirectURI) {
    // The method is synchronized so that look-up and removal happen as one step. Two concurrent
    // calls for the same code cannot both receive it, which keeps each code single-use.
    AuthorizationCode r = this.storage.get(code);
    if (r == null) return null;

    boolean match = r.match(clientId, redirectURI);
    boolean expired = r.hasExpired();

    // Remove if match or expired
    if (match || expired) {
      // A mismatched code that has not expired stays in the pool, so a wrong client or redirect
      // URI cannot use up another client's code. An expired code is dropped whatever the match
      // result.
      this.storage.remove(code);
    }
    // A code is returned only when it both matches and is still live. An expired code that matches
    // is removed but still yields null.
    return match && !expired? r : null;
  }

  /**
   * Returns the authorization code object as stored for debugging purposes.
   *
   * @param code `code` to return
   *
   * @return the information about the code or <code>null</code>.
   */
  public AuthorizationCode get(String code) {
    return this.storage.get(code);
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Returns the total number of authorization codes.
   *
   * @return the total number of authorization codes
   */
  public int size() {
    return this.storage.size();
  }

  /**
   * The maximum number of pending authorizations codes.
   * @return the maximum number of pending authorization codes.
   */
  public static int getMaxCapacity() {
    return MAX_CAPACITY;
  }

  /**
   * Returns an unmodifiable view collection of all codes.
   *
   * @return the collection of all currently issued authorization codes.
   */
  public Collection<AuthorizationCode> getCodes() {
    // Callers cannot change the pool through this view. Changes go only through the manager's
    // methods.
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Revoke all expired authorization codes.
   *
   * @return the number of codes removed.
   */
  public int purge() {
    return this.storage.purge();
  }

  /**
   * Revoke all authorization codes created with a specific client identifier.
   *
   * @param clientId The client identifier to revoke all authorization codes for.
   *
   * @return the number of authorization codes removed.
   */
  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  /**
   * Returns the last time we purged expired authorization codes.
   *
   * @return The last time the cache purged expired codes.
   */
  public @Nullable OffsetDateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  /**
   * Clear the codes managed by this storage.
   *
   * @return the number of authorization codes removed.
   */
  public int clear() {
    return this.storage.removeAll();
  }

  /**
   * Destroy this manager.
   */
  public void destroy() {
    this.storage.destroy();
  }

}
