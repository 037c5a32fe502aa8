package com.obvavik.base.oauth.openid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.jwt.JWTException;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * Builds, signs and verifies ID tokens, and collects the member's claims.
 */
class OpenIDTest {

  private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);

  private static long now() {
    return System.currentTimeMillis() / 1000L;
  }

  private static IDToken.Builder builder() {
    return new IDToken.Builder().iss("http://localhost:8080").sub("o5-jdoe").aud("app-o5").exp(now() + 600);
  }

  @Test
  void signsAndVerifiesIDToken() throws JWTException {
    IDToken token = builder().nonce("n-0S6").authtime(now() - 60).build(JWTAlgorithm.HS256, KEY);
    JWTClaimSet claims = new IDToken(token.token()).toClaimSet(KEY);
    assertEquals("http://localhost:8080", claims.get("iss"));
    assertEquals("o5-jdoe", claims.get("sub"));
    assertEquals("app-o5", claims.get("aud"));
    assertEquals("n-0S6", claims.get("nonce"));
    assertEquals(now(), (Long) claims.get("iat"), 5);

    String[] parts = token.token().split("\\.");
    String tampered = parts[0] + "." + parts[1].substring(0, 10) + (parts[1].charAt(10) == 'A' ? 'B' : 'A')
        + parts[1].substring(11) + "." + parts[2];
    assertThrows(JWTException.class, () -> new IDToken(tampered).toClaimSet(KEY));

    IllegalStateException missing = assertThrows(IllegalStateException.class,
        () -> new IDToken.Builder().iss("http://localhost:8080").sub("o5-jdoe").exp(now() + 600).build(JWTAlgorithm.HS256, KEY));
    assertEquals("Missing required claim 'aud'", missing.getMessage());
  }

  @Test
  void verificationRules() throws JWTException {
    // the algorithm comes from the token; the key and the expiry are checked
    byte[] key64 = new byte[64];
    System.arraycopy(KEY, 0, key64, 0, 32);
    IDToken token = builder().iat(now() - 30).build(JWTAlgorithm.HS512, key64);
    assertEquals(now() - 30, (Long) token.toClaimSet(key64).get("iat"), 5);
    byte[] other = KEY.clone();
    other[0] = 'x';
    assertThrows(JWTException.class, () -> builder().build(JWTAlgorithm.HS256, KEY).toClaimSet(other));
    IDToken expired = builder().exp(now() - 600).build(JWTAlgorithm.HS256, KEY);
    assertThrows(JWTException.class, () -> expired.toClaimSet(KEY));
  }

  @Test
  void collectsClaimsByScope() throws Exception {
    Database db = Database.open();
    Member member = new Member().set("username", "o6-jdoe").set("firstName", "Jane").set("surname", "Doe")
        .set("email", "jane.doe@example.org").insert(db);
    ClaimsProvider provider = new ClaimsProvider();
    JWTClaimSet claims = provider.getClaims(db, member.getId(), EnumSet.of(Scope.PROFILE, Scope.EMAIL));
    assertEquals("Jane Doe", claims.get("name"));
    assertEquals("Jane", claims.get("given_name"));
    assertEquals("Doe", claims.get("family_name"));
    assertEquals("o6-jdoe", claims.get("preferred_username"));
    assertEquals("jane.doe@example.org", claims.get("email"));

    // only what the scopes ask for, and nothing for an unknown member
    claims = provider.getClaims(db, member.getId(), EnumSet.of(Scope.EMAIL));
    assertNull(claims.get("name"));
    assertEquals("jane.doe@example.org", claims.get("email"));
    claims = provider.getClaims(db, -906L, EnumSet.of(Scope.PROFILE, Scope.EMAIL));
    assertNull(claims.get("preferred_username"));
    assertNull(claims.get("email"));
    // the claims go into a signed ID token
    IDToken token = new IDToken.Builder(provider.getClaims(db, member.getId(), EnumSet.of(Scope.PROFILE)))
        .iss("http://localhost:8080").sub(member.getUsername()).aud("app-o6").exp(now() + 60).build(JWTAlgorithm.HS256, KEY);
    assertEquals("Jane Doe", token.toClaimSet(KEY).get("name"));
  }

}
