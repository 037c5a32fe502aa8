package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Manages access tokens.
 */
public final class AccessTokenManager {

  /**
   * Maximum number of access tokens in the pool.
   */
  private static final int MAX_CAPACITY = 1000000;

  /**
   * Storage, client-based.
   *
   * <p>Frequency is set at the interval between two purges.
   */
  private final MemoryTokenStorage<AccessToken> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 30, TimeUnit.MINUTES);

  /** The entropy used to generate secret codes. */
  private static final int ENTROPY_BYTES = 24;

  /** Singleton to ensure consistent state */
  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  /**
   * Constructor.
   */
  private AccessTokenManager() {}

  /**
   * Returns the access token manager.
   */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Issue a new access token for the specified member and client.
   *
   * @param client   The client requesting the access token.
   * @param memberId The member who authorized this access.
   * @param scope    The scope of the access to be granted.
   *
   * @return the issued access token.
   *
   * @throws OAuthException If this issuer is temporarily unable to store tokens.
   */
  public AccessToken issue(Client client, long memberId, String scope) throws OAuthException {
    String clientId = client.getIdentifier();
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime expires = now.plus(client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS), ChronoUnit.MILLIS);
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, scope);
    this.storage.store(t);
    client.updateLastToken();
    return t;
  }

  /**
   * Issue a new access token for the specified member and client.
   * <p>
   * For certain specific cases, we need to generate an access token for internal tasks. Such an access token is generally meant to be short lived.
   *
   * @param clientId The client requesting the access token.
   * @param memberId The member who authorized this access.
   * @param maxAgeHours The number of hours after the access token expires
   *
   * @return the issued access token.
   *
   * @throws OAuthException If this issuer is temporarily unable to store tokens.
   */
  public AccessToken issueInternal(String clientId, long memberId, long maxAgeHours) throws OAuthException {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime expires = now.plusHours(maxAgeHours);
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, "all");
    this.storage.store(t);
    return t;
  }

  /**
   * Returns the access token from its token code.
   *
   * @param token the access token itself;
   * @return the access token matching the code or <code>null</code>;
   */
  public AccessToken get(String token) {
    return this.storage.get(token);
  }

  /**
   * Returns the access token matching the token and client.
   *
   * @param token    the access token itself
   * @param clientId the ID of the client.
   *
   * @return the access token matching the parameters or <code>null</code>.
   */
  public AccessToken getIfMatch(String token, String clientId) {
    AccessToken t = get(token);
    if (t == null || t.hasExpired()) return null;
    if (clientId != null && clientId.equals(t.getClientId())) return t;
    return null;
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Returns the last time we purged expired access tokens.
   *
   * @return The last time the cache purged expired tokens.
   */
  public @Nullable OffsetDateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Returns the total number of access tokens.
   *
   * @return the total number of access tokens
   */
  public int getTotalTokens() {
    return this.storage.size();
  }

  /**
   * Returns a fraction the whole list of access tokens.
   *
   * <p />This method is not really suitable as it will lock the storage
   * while looking up the matching tokens. It should be used for listing tokens
   * on the screen especially if the list is likely to be large.
   *
   * @param from the lowest index (inclusive)
   * @param to   the highest index (exclusive)
   *
   * @return the list of access tokens in the requested range
   */
  public List<AccessToken> listTokens(int from, int to) {
    return this.storage.tokens(from, to);
  }

  /**
   * Returns an unmodifiable view collection of all access tokens.
   *
   * @return the list of all tokens.
   */
  public Collection<AccessToken> listTokens() {
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /**
   * Revokes a token. This method should be avoided. Use {@link #revoke(String, String, long)} instead.
   *
   * @param token the token to be removed.
   *
   * @return the removed token or <code>null</code> if not in the pool.
   */
  public AccessToken revoke(String token) {
    return this.storage.remove(token);
  }

  /**
   * Revoke an access token if its member and client match the value requested.
   *
   * @param maskedToken The masked token, as provided to the end user, what the user should be able to verify against the actual access token.
   * @param clientId    The client identifier the access token is expected to be associated with.
   * @param memberId    The member identifier that should have authorized and received this access token.
   *
   * @return the revoked code or <code>null</code>.
   */
  public AccessToken revoke(String maskedToken, String clientId, long memberId) {
    String start = maskedToken.substring(0, maskedToken.indexOf('*'));
    String end = maskedToken.substring(maskedToken.lastIndexOf('*') + 1);
    if (start.length() + end.length() < 8) return null;
    return this.storage.remove(start, end, clientId, memberId);
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Revoke all expired access tokens.
   *
   * @return the number of tokens removed
   */
  public int purge() {
    return this.storage.purge();
  }

  /**
   * Revoke all tokens issued for the specified client.
   *
   * @param clientId The ID of the client which tokens are to be removed.
   * @return the number of tokens revoked.
   */
  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  /**
   * Revokes all tokens issued for this member.
   *
   * @param memberId The ID of the member about which all tokens are to be removed.
   * @return the number of tokens revoked.
   */
  public int revokeForMember(long memberId) {
    return this.storage.removeForMember(memberId);
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Lists all tokens for the specified client.
   *
   * @param  clientId The client identifier
   *
   * @return a list of tokens for the specified client.
   */
  public List<AccessToken> listTokensByClient(String clientId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : this.storage.tokens()) {
      if (t.getClientId().equals(clientId)) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  /**
   * Lists all tokens for the specified member.
   *
   * @param memberId The member identifier
   *
   * @return a list of tokens for the specified member.
   */
  public List<AccessToken> listTokensByMember(long memberId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : this.storage.tokens()) {
      if (memberId == t.getMemberId()) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Shutdown internal scheduler.
   */
  public void destroy() {
    this.storage.destroy();
  }

}
