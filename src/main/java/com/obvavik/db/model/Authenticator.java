package com.obvavik.db.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.obvavik.db.Entity;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A second factor of a member (TOTP app, email, SMS, WebAuthn key, backup codes).
 */
@NonNullByDefault
public class Authenticator extends Entity<Authenticator> {

  /** The public ID, which names the authenticator to the member. */
  public @Nullable String publicId;

  /** @return the public ID. */
  public @Nullable String getPublicId() { return this.publicId; }
  /** @return the id of the member. */
  public @Nullable Long getMemberId() { return get("memberId"); }
  /** @return the authenticator type id. */
  public @Nullable String getType() { return get("type"); }
  /** @return whether the member has verified it. */
  public boolean isVerified() { return Boolean.TRUE.equals(get("verified")); }
  /** @return the name. */
  public @Nullable String getName() { return get("name"); }
  /** @param name the name */
  public void setName(@Nullable String name) { put("name", name); }
  /** @return when it was inserted. */
  public @Nullable Date getCreated() { return created(); }
  /** @return when it was last used. */
  public @Nullable Date getLastUsed() { return get("lastUsed"); }
  /** @param date when it was last used */
  public void setLastUsed(@Nullable Date date) { put("lastUsed", date); }
  /** @return the encrypted secret. */
  public byte @Nullable [] getConfidentialData() { return get("confidentialData"); }
  /** @param data the encrypted secret */
  public void setConfidentialData(byte @Nullable [] data) { put("confidentialData", data); }
  /** @return the WebAuthn credential ID. */
  public byte @Nullable [] getCredentialId() { return get("credentialId"); }
  /** @param id the WebAuthn credential ID */
  public void setCredentialId(byte @Nullable [] id) { put("credentialId", id); }
  /** @return the WebAuthn public key. */
  public byte @Nullable [] getPublicKey() { return get("publicKey"); }
  /** @param key the WebAuthn public key */
  public void setPublicKey(byte @Nullable [] key) { put("publicKey", key); }
  /** @return the WebAuthn signature count. */
  public long getSignCount() { Long count = get("signCount"); return count != null ? count : 0L; }
  /** @param count the WebAuthn signature count */
  public void setSignCount(long count) { put("signCount", count); }

  /** @param parameters the parameters, as "key=value;key=value" */
  public void setParameters(@Nullable String parameters) { put("parameters", parameters); }

  /** @return the parameters, in their order. */
  public Map<String, String> getParametersAsMap() {
    Map<String, String> map = new LinkedHashMap<>();
    String parameters = get("parameters");
    if (parameters == null) return map;
    for (String pair : parameters.split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    return map;
  }

  /**
   * @param key a parameter name
   * @return its value, or null
   */
  public @Nullable String getParameter(String key) {
    return getParametersAsMap().get(key);
  }

  /**
   * Sets one parameter, keeping the others.
   *
   * @param key a parameter name
   * @param value its value
   */
  public void putParameter(String key, String value) {
    Map<String, String> map = getParametersAsMap();
    map.put(key, value);
    setParameters(map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";")));
  }
}
