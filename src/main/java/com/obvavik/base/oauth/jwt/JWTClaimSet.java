package com.obvavik.base.oauth.jwt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The claims of a JSON Web Token; a claim replaces any earlier claim of the same name.
 */
@NonNullByDefault
public final class JWTClaimSet {

  private final Map<String, JWTClaim> claims = new LinkedHashMap<>();

  /**
   * @param claim The claim to add.
   */
  public void add(JWTClaim claim) {
    this.claims.put(claim.name(), claim);
  }

  /**
   * @param name  The claim name.
   * @param value The value.
   */
  public void addClaim(String name, String value) {
    add(new JWTClaim(name, value));
  }

  /**
   * @param claim The registered claim.
   * @return <code>true</code> if the set has that claim.
   */
  public boolean has(JWTClaim.Registered claim) {
    return this.claims.containsKey(claim.name());
  }

  /**
   * @param name The claim name.
   * @return The value of that claim, a String or a Long, or <code>null</code> if the set has no such claim.
   */
  public @Nullable Object get(String name) {
    JWTClaim claim = this.claims.get(name);
    return claim != null ? claim.value() : null;
  }

  /**
   * @return The claims, in the order they were added.
   */
  Collection<JWTClaim> claims() {
    return this.claims.values();
  }
}
