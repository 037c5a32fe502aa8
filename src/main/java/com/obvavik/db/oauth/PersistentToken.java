package com.obvavik.db.oauth;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A stored token given to a member for one purpose (activation, password reset, email change) or to
 * an OAuth client.
 */
@NonNullByDefault
public class PersistentToken extends Entity<PersistentToken> {

  /** What a token issued to a member is for; the name is the token's scope. */
  public enum Purpose {
    /** Activating a new account. */
    activate_member,
    /** Resetting a password. */
    reset_password,
    /** Confirming a new email address. */
    change_email,
    /** Keeping a member logged in. */
    remember_me
  }

  /** Lifetime of a token when none is given: one day. */
  private static final Duration DEFAULT_EXPIRY = Duration.ofDays(1);

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final Link MEMBER = Link.one();

  private static final Link CLIENT = Link.one();

  /**
   * Issues and stores a new token.
   *
   * @param db the database
   * @param member the member it is for
   * @param purpose what it is for
   * @param data what the purpose needs, e.g. the user agent or the new email
   * @param expiry how long it lasts, null for one day
   * @return the stored token
   * @throws DatabaseException if it cannot be stored
   */
  public static PersistentToken issuePSToken(Database db, Member member, Purpose purpose, @Nullable String data,
      @Nullable Duration expiry) throws DatabaseException {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    Date now = new Date();
    PersistentToken token = new PersistentToken();
    token.put("token", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    token.put("scope", purpose.name());
    token.put("data", data);
    token.put("issuedAt", now);
    token.put("expires", new Date(now.getTime() + (expiry != null ? expiry : DEFAULT_EXPIRY).toMillis()));
    token.setRef(MEMBER, member);
    return token.insert(db);
  }

  /** @return the token value. */
  public @Nullable String getActualToken() { return get("token"); }
  /** @return the scope: the purpose, or the scope granted to a client. */
  public String getScope() { return get("scope"); }
  /** @return the data kept with it. */
  public @Nullable String getData() { return get("data"); }
  /** @return when it was issued. */
  public Date getIssuedAt() { return get("issuedAt"); }
  /** @return when it expires. */
  public Date getExpires() { return get("expires"); }
  /** @return the member it is for. */
  public @Nullable Member getMember() { return ref(MEMBER); }
  /** @return the client it is for. */
  public @Nullable Client getClient() { return ref(CLIENT); }

  /** @return whether it has expired. */
  public boolean hasExpired() {
    return !getExpires().after(new Date());
  }

  /**
   * @param unit the unit of the result
   * @return its lifetime from issue to expiry
   */
  public long maxAge(TimeUnit unit) {
    return unit.convert(getExpires().getTime() - getIssuedAt().getTime(), TimeUnit.MILLISECONDS);
  }
}
