package com.obvavik.db.oauth;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.obvavik.db.Entity;
import com.obvavik.db.Link;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An OAuth client application.
 */
@NonNullByDefault
public class Client extends Entity<Client> {

  /** Lifetime of access tokens when the client sets none, in seconds: one hour. */
  private static final long DEFAULT_ACCESS_TOKEN_MAX_AGE = 3600L;

  /** Lifetime of refresh tokens when the client sets none, in seconds: 30 days. */
  private static final long DEFAULT_REFRESH_TOKEN_MAX_AGE = 30L * 24 * 3600;

  private static final Link MEMBER = Link.one();

  /** @return the client identifier. */
  public String getIdentifier() { return get("identifier"); }
  /** @return the name. */
  public @Nullable String getName() { return get("name"); }
  /** @return the name of the application. */
  public @Nullable String getAppName() { return get("appName"); }
  /** @return the description. */
  public @Nullable String getDescription() { return get("description"); }
  /** @return whether the member must consent. */
  public @Nullable Boolean getRequiresConsent() { return get("requiresConsent"); }
  /** @return whether the client can keep a secret. */
  public @Nullable Boolean getConfidential() { return get("confidential"); }
  /** @return the grant type. */
  public @Nullable String getGrantType() { return get("grantType"); }
  /** @return the secret used to sign webhooks. */
  public @Nullable String getWebhookSecret() { return get("webhookSecret"); }
  /** @return the redirect URI. */
  public @Nullable String getRedirectURI() { return get("redirectURI"); }
  /** @return the URI of the client's site. */
  public @Nullable String getClientURI() { return get("clientURI"); }
  /** @return the scope it may ask for. */
  public @Nullable String getScope() { return get("scope"); }
  /** @return the member who registered it. */
  public @Nullable Member getMember() { return ref(MEMBER); }
  /** @return when it was inserted. */
  public @Nullable Date getDateCreated() { return created(); }
  /** @return when it last changed. */
  public @Nullable Date getDateModified() { return modified(); }
  /** @return when it was last issued a token. */
  public @Nullable Date getDateLastToken() { return get("dateLastToken"); }

  /** Records that a token has just been issued. */
  public void updateLastToken() {
    put("dateLastToken", new Date());
  }

  /**
   * @param unit the unit of the result
   * @return the lifetime of its access tokens
   */
  public long getAccessTokenMaxAge(TimeUnit unit) {
    Long seconds = get("accessTokenMaxAge");
    return unit.convert(seconds != null ? seconds : DEFAULT_ACCESS_TOKEN_MAX_AGE, TimeUnit.SECONDS);
  }

  /**
   * @param unit the unit of the result
   * @return the lifetime of its refresh tokens
   */
  public long getRefreshTokenMaxAge(TimeUnit unit) {
    Long seconds = get("refreshTokenMaxAge");
    return unit.convert(seconds != null ? seconds : DEFAULT_REFRESH_TOKEN_MAX_AGE, TimeUnit.SECONDS);
  }
}
