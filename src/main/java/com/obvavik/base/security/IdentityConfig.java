package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The external identity providers whose ID tokens are accepted for signing in.
 *
 * <p>Read from the global settings: <code>identityProviders</code> lists the provider names;
 * for each name, <code>identityProvider.[name].issuer</code> is the issuer URL,
 * <code>identityProvider.[name].clientIds</code> the accepted audiences and
 * <code>identityProvider.[name].domains</code> the email domains that may use it (any if empty).
 * <code>identityDomains</code> lists the email domains that may sign in with an ID token (any if empty).
 * Lists are comma-separated.
 */
public final class IdentityConfig {

  /**
   * A configured provider.
   */
  private static final class Provider {
    private final String issuer;
    private final Set<String> clientIds;
    private final Set<String> domains;

    private Provider(String issuer, Set<String> clientIds, Set<String> domains) {
      this.issuer = issuer;
      this.clientIds = clientIds;
      this.domains = domains;
    }
  }

  private final List<Provider> providers;

  private final Set<String> domains;

  private IdentityConfig(List<Provider> providers, Set<String> domains) {
    this.providers = providers;
    this.domains = domains;
  }

  /**
   * @return The identity configuration from the current global settings.
   */
  static IdentityConfig fromSettings() {
    List<Provider> providers = new ArrayList<>();
    for (String name : list("identityProviders", false)) {
      String prefix = "identityProvider." + name + ".";
      String issuer = GlobalSettings.getString(prefix + "issuer", "").trim();
      if (!issuer.isEmpty())
        providers.add(new Provider(issuer, list(prefix + "clientIds", false), list(prefix + "domains", true)));
    }
    return new IdentityConfig(providers, list("identityDomains", true));
  }

  /**
   * Returns the audiences that belong to a provider configured for the issuer.
   *
   * @param iss The issuer of the token.
   * @param aud The audiences of the token.
   * @return The matching audiences; empty if the issuer or audiences are not accepted.
   */
  public Set<String> filterExternalProviders(@Nullable String iss, @Nullable Set<String> aud) {
    Set<String> matching = new LinkedHashSet<>();
    if (iss == null || aud == null) return matching;
    for (Provider provider : this.providers) {
      if (!provider.issuer.equals(iss)) continue;
      for (String audience : aud) {
        if (provider.clientIds.contains(audience)) matching.add(audience);
      }
    }
    return matching;
  }

  /**
   * @param email The email address in the ID token.
   * @return <code>true</code> if an ID token may be used to sign in with this email address.
   */
  public boolean allowsIDTokenForEmail(@Nullable String email) {
    String domain = domainOf(email);
    return domain != null && (this.domains.isEmpty() || this.domains.contains(domain));
  }

  /**
   * @param email The email address in the ID token.
   * @param iss   The issuer of the token.
   * @param aud   The accepted audiences of the token.
   * @return <code>true</code> if a provider for this issuer and audience accepts this email address.
   */
  public boolean allowsProviderForEmail(@Nullable String email, String iss, Set<String> aud) {
    String domain = domainOf(email);
    if (domain == null) return false;
    for (Provider provider : this.providers) {
      if (provider.issuer.equals(iss) && aud.stream().anyMatch(provider.clientIds::contains)
          && (provider.domains.isEmpty() || provider.domains.contains(domain))) return true;
    }
    return false;
  }

  private static @Nullable String domainOf(@Nullable String email) {
    if (email == null) return null;
    int at = email.lastIndexOf('@');
    return at > 0 && at < email.length() - 1 ? email.substring(at + 1).toLowerCase(Locale.ROOT) : null;
  }

  private static Set<String> list(String key, boolean lowercase) {
    Set<String> values = new LinkedHashSet<>();
    for (String value : GlobalSettings.getString(key, "").split(",")) {
      String v = lowercase ? value.trim().toLowerCase(Locale.ROOT) : value.trim();
      if (!v.isEmpty()) values.add(v);
    }
    return values;
  }
}
