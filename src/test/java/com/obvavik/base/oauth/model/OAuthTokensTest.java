package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.Scope;

import java.time.OffsetDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Issues, consumes and revokes authorization codes and access tokens.
 */
class OAuthTokensTest {

  private static final String CB = "https://app.example/cb";

  @AfterAll
  static void stop() {
    CodeManager.singleton().destroy();
    AccessTokenManager.singleton().destroy();
  }

  @Test
  void issuesAndConsumesCode() throws Exception {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("app-o3", CB, 903101L, "profile email");
    assertTrue(code.matches("[0-9a-f]{32}"), code);
    AuthorizationCode issued = codes.consumeIfMatch(code, "app-o3", CB);
    assertNotNull(issued);
    assertEquals(903101L, issued.getMemberId());
    assertEquals(EnumSet.of(Scope.PROFILE, Scope.EMAIL), issued.getScopes());
    assertNull(codes.consumeIfMatch(code, "app-o3", CB));
  }

  @Test
  void codeMatchAndExpiry() throws Exception {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("app-o3b", CB, 903102L, null);
    // another client or redirect URI gets nothing, and the code stays for its own client
    assertNull(codes.consumeIfMatch(code, "app-o3x", CB));
    assertNull(codes.consumeIfMatch(code, "app-o3b", CB + "/other"));
    AuthorizationCode kept = codes.get(code);
    assertEquals("", kept.scope());
    assertFalse(kept.hasExpired());
    assertFalse(kept.hasExpiredAt(OffsetDateTime.now().plusMinutes(9)));
    assertTrue(kept.hasExpiredAt(OffsetDateTime.now().plusMinutes(11)));
    JSONOutputPrinter json = new JSONOutputPrinter();
    kept.print(json);
    assertTrue(json.toString().startsWith("{\"code\":\"" + code + "\",\"clientId\":\"app-o3b\",\"memberId\":903102,"), json.toString());
    codes.issue("app-o3b", CB, 903103L, "email");
    assertEquals(2, codes.revokeForClient("app-o3b"));
    assertNull(codes.get(code));
  }

  @Test
  void issuesAndRevokesToken() throws Exception {
    Client client = new Client().set("identifier", "app-o4").set("accessTokenMaxAge", 120L).insert(Database.open());
    AccessTokenManager tokens = AccessTokenManager.singleton();
    AccessToken token = tokens.issue(client, 904101L, "profile");
    String value = token.token();
    assertTrue(value.matches("[A-Za-z0-9_-]{32}"), value);
    assertEquals(120L, token.maxAge(TimeUnit.SECONDS));
    assertNotNull(client.getDateLastToken());
    assertSame(token, tokens.getIfMatch(value, "app-o4"));
    assertEquals(List.of(token), tokens.listTokensByMember(904101L));

    JSONOutputPrinter json = new JSONOutputPrinter();
    token.print(json, true);
    String masked = value.substring(0, 4) + "****" + value.substring(28);
    assertTrue(json.toString().startsWith("{\"token\":\"" + masked + "\",\"clientId\":\"app-o4\",\"memberId\":\"904101\","
        + "\"scope\":\"profile\",\"lifetime\":\"120\","), json.toString());

    assertSame(token, tokens.revoke(masked, "app-o4", 904101L));
    assertNull(tokens.get(value));
  }

  @Test
  void tokenRules() throws Exception {
    AccessTokenManager tokens = AccessTokenManager.singleton();
    AccessToken token = tokens.issueInternal("app-o4b", 904102L, 2);
    String value = token.token();
    assertEquals("all", token.scope());
    assertEquals(2L, token.maxAge(TimeUnit.HOURS));
    assertNull(tokens.getIfMatch(value, "app-o4x"));
    // the masked token must match the member and client, and show 8 characters
    String masked = value.substring(0, 4) + "****" + value.substring(28);
    assertNull(tokens.revoke(masked, "app-o4b", 904103L));
    assertNull(tokens.revoke(value.substring(0, 4) + "****" + value.substring(29), "app-o4b", 904102L));
    assertSame(token, tokens.get(value));
    // expired tokens are no longer given out, and purged
    AccessToken expired = tokens.issueInternal("app-o4b", 904102L, -1);
    assertTrue(expired.hasExpired());
    assertNull(tokens.getIfMatch(expired.token(), "app-o4b"));
    assertTrue(tokens.purge() >= 1);
    assertNotNull(tokens.getLastPurged());
    assertNull(tokens.get(expired.token()));
    assertEquals(List.of(token), tokens.listTokensByClient("app-o4b"));
    tokens.issueInternal("app-o4c", 904102L, 1);
    assertEquals(2, tokens.revokeForMember(904102L));
    assertNull(tokens.get(value));
  }

}
