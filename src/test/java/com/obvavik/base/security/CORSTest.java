package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.Client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CORS origins of registered OAuth clients.
 */
class CORSTest {

  private static Client client(String uri) throws Exception {
    return new Client().set("identifier", uri).set("clientURI", uri).insert(Database.open());
  }

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    client("https://app.cors.example/oauth/callback");
    client("http://plain.cors.example:8080");
    client("https://app2.cors.example.evil/");
  }

  @Test
  void acceptableOrigin() throws Exception {
    Database db = Database.open();
    assertTrue(CORS.isAcceptableOrigin("https://app.cors.example", db));
    assertTrue(CORS.isAcceptableOrigin("https://app.cors.example:443", db));
    assertTrue(CORS.isAcceptableOrigin("http://plain.cors.example:8080", db));
    // refusals: another origin, a longer host, not a URL
    assertFalse(CORS.isAcceptableOrigin("https://app.cors.example:8443", db));
    assertFalse(CORS.isAcceptableOrigin("https://app2.cors.example", db));
    assertFalse(CORS.isAcceptableOrigin("null", db));
  }

  @Test
  void cachedOrigins() throws Exception {
    Database db = Database.open();
    assertFalse(CORS.isAcceptableOrigin("https://late.cors.example", db));
    Client late = client("https://late.cors.example/");
    // refused origins stay cached until the client is announced
    assertFalse(CORS.isAcceptableOrigin("https://late.cors.example", db));
    CORS.addOrigin(late.getClientURI());
    assertTrue(CORS.isAcceptableOrigin("https://late.cors.example", db));
    late.delete(db);
    assertTrue(CORS.isAcceptableOrigin("https://late.cors.example", db));
    CORS.removeOrigin(late.getClientURI());
    assertFalse(CORS.isAcceptableOrigin("https://late.cors.example", db));
  }
}
