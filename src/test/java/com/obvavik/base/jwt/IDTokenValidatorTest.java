/*
 * Starts an HTTPS OpenID issuer on localhost that serves a discovery document and a key set
 * holding one RSA and one EC key, and points the webapp's identity-provider globals at it. The
 * tests then check that IDTokenValidator accepts tokens signed by those keys and refuses others,
 * and that OpenIdConfiguration and JWKS load and parse the served documents. serveIssuer must run
 * before any test, because it also replaces the JVM-wide default SSL socket factory so
 * HttpsURLConnection trusts the self-signed certificate. stop restores that factory and clears the
 * globals. The key pairs and issuer URL are static state shared by every test.
 */
package com.obvavik.base.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ID tokens of an OpenID issuer that this test serves over HTTPS on localhost.
 */
class IDTokenValidatorTest {

  /**
   * Bound to a port the system picks, so the issuer URL is only known once the server exists.
   */
  private static HttpsServer server;
  /**
   * The JVM's factory before serveIssuer replaced it, kept so stop can put it back.
   */
  private static SSLSocketFactory defaultFactory;
  /**
   * Includes the random port; the discovery document and the iss claim of valid tokens both use
   * this exact string.
   */
  private static String issuer;
  /**
   * Signs tokens with key id r1; its public half is published in the key set.
   */
  private static KeyPair rsa;
  /**
   * Signs tokens with key id e1.
   */
  private static KeyPair ec;

  @BeforeAll
  static void serveIssuer() throws Exception {
    TestWebapp.setup();
    rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    // 256 bits gives a P-256 key, matching the crv the key set declares for e1.
    generator.initialize(256);
    ec = generator.generateKeyPair();
    // Port 0 lets the system choose a free port; the issuer line below reads back the port it got.
    server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    issuer = "https://localhost:" + server.getAddress().getPort();
    SSLContext tls = tls();
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    RSAPublicKey r = (RSAPublicKey) rsa.getPublic();
    ECPublicKey e = (ECPublicKey) ec.getPublic();
    // The key set is built by hand: r1 carries the modulus and exponent, e1 the curve point, each
    // as unpadded base64url through b64.
    String keys = "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"kid\":\"r1\",\"n\":\"" + b64(r.getModulus())
        + "\",\"e\":\"" + b64(r.getPublicExponent()) + "\"},{\"kty\":\"EC\",\"kid\":\"e1\",\"crv\":\"P-256\",\"x\":\""
        + b64(e.getW().getAffineX()) + "\",\"y\":\"" + b64(e.getW().getAffineY()) + "\"}]}";
    // Any path starting with /keys gets the key set, so /keys-uncached also serves it. The
    // discovery path gets the issuer document, which echoes the request's query under query so
    // loadMicrosoft's parameters can be checked. Every other path gets a 404.
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      String body = path.startsWith("/keys") ? keys : "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer
          + "/keys\",\"query\":\"" + x.getRequestURI().getQuery() + "\",\"scopes_supported\":[\"openid\",\"email\"]}";
      // Only the exact /keys path is cacheable for an hour, which lets the test compare a fresh
      // key set with one sent without cache headers.
      if (path.equals("/keys")) x.getResponseHeaders().add("Cache-Control", "public, max-age=3600");
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      boolean found = path.startsWith("/keys") || path.equals("/.well-known/openid-configuration");
      // A length of -1 tells the server that the 404 has no body.
      x.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
      try (OutputStream out = x.getResponseBody()) {
        if (found) out.write(bytes);
      }
    });
    server.start();
    defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    // This is global to the JVM, so every HttpsURLConnection opened while the tests run trusts the
    // test certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    // Registers one provider, local, that accepts audience client-1 and emails in example.org; the
    // refusal cases in tokenRefusals vary exactly these settings.
    TestWebapp.setGlobal("identityProviders", "local");
    TestWebapp.setGlobal("identityProvider.local.issuer", issuer);
    TestWebapp.setGlobal("identityProvider.local.clientIds", "client-1");
    TestWebapp.setGlobal("identityDomains", "example.org");
  }

  @AfterAll
  static void stop() throws Exception {
    // A delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    // Setting each global to null clears it, so other test classes don't see this issuer.
    for (String key : new String[] {"identityProviders", "identityProvider.local.issuer",
        "identityProvider.local.clientIds", "identityDomains"}) TestWebapp.setGlobal(key, null);
  }

  /** A self-signed certificate for localhost, trusted by this test's connections. */
  private static SSLContext tls() throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name name = new X500Name("CN=localhost");
    long now = System.currentTimeMillis();
    // The certificate is valid from a minute ago to an hour ahead, which covers small clock
    // differences.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
        new Date(now - 60000), new Date(now + 3600000), name, pair.getPublic());
    // HTTPS hostname checks match the subject alternative name, so the DNS name localhost must be
    // here as well as in the CN.
    builder.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
    X509Certificate cert = new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    // Empty passwords are enough for an in-memory store.
    store.setKeyEntry("tls", pair.getPrivate(), new char[0], new X509Certificate[] {cert});
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, new char[0]);
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    // The trust store is the same store, so the only trusted certificate is the server's own.
    trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  /**
   * Converts a BigInteger to the unsigned big-endian base64url that JWK fields use.
   */
  private static String b64(BigInteger i) {
    byte[] bytes = i.toByteArray();
    // toByteArray adds a leading zero byte when the top bit is set; for example, a 2048-bit
    // modulus with its top bit set gives 257 bytes, and skipping the first byte leaves the 256 the
    // JWK needs.
    int skip = bytes[0] == 0 ? 1 : 0;
    return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(bytes, skip, bytes.length));
  }

  /**
   * The token gets a kid header, iss, a single aud, an email claim and an expiry expiresInSeconds
   * from now. A negative value gives an already expired token. jjwt picks the algorithm from the
   * key type.
   */
  private static String token(String kid, PrivateKey key, String iss, String aud, String email, long expiresInSeconds) {
    return Jwts.builder().header().keyId(kid).and().issuer(iss).audience().add(aud).and().claim("email", email)
        .expiration(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).signWith(key).compact();
  }

  @Test
  void validateIDToken() {
    // The happy path: an RSA key, the configured issuer and audience, an allowed domain, and five
    // minutes left.
    Claims claims = new IDTokenValidator().validate(token("r1", rsa.getPrivate(), issuer, "client-1", "jo@example.org", 300));
    assertEquals("jo@example.org", claims.get("email", String.class));
    assertEquals(issuer, claims.getIssuer());
    assertEquals(Set.of("client-1"), claims.getAudience());
  }

  @Test
  void tokenRefusals() throws Exception {
    // One validator is reused for every case, so a refusal must not affect the checks that follow.
    IDTokenValidator validator = new IDTokenValidator();
    // EC keys, and the tolerance of three minutes on the expiry
    assertEquals("jo@example.org", validator.validate(token("e1", ec.getPrivate(), issuer, "client-1", "jo@example.org", -60))
        .get("email", String.class));
    // expired, other audience, unsupported email domain, other key, unknown key, other issuer, not a token
    assertNull(validator.validate(token("r1", rsa.getPrivate(), issuer, "client-1", "jo@example.org", -600)));
    // client-2 is not in the configured clientIds.
    assertNull(validator.validate(token("r1", rsa.getPrivate(), issuer, "client-2", "jo@example.org", 300)));
    // example.com is not among the identityDomains.
    assertNull(validator.validate(token("r1", rsa.getPrivate(), issuer, "client-1", "jo@example.com", 300)));
    PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    // The kid points at r1's public key, but the token is signed by an unrelated key, so the
    // signature cannot verify.
    assertNull(validator.validate(token("r1", other, issuer, "client-1", "jo@example.org", 300)));
    // r2 is absent from the served key set.
    assertNull(validator.validate(token("r2", rsa.getPrivate(), issuer, "client-1", "jo@example.org", 300)));
    assertNull(validator.validate(token("r1", rsa.getPrivate(), "https://other.example", "client-1", "jo@example.org", 300)));
    // Input that doesn't parse also yields null rather than an exception.
    assertNull(validator.validate("not.a.token"));
  }

  @Test
  void loadConfigurationAndKeys() throws Exception {
    // This succeeds only if load requests a path the server answers, which is the discovery path.
    OpenIdConfiguration config = OpenIdConfiguration.load(issuer);
    assertEquals(issuer + "/keys", config.getJwksUri());
    assertEquals(java.util.List.of("openid", "email"), config.getValue("scopes_supported"));
    // getQuery in the handler decodes the query, so the expected value shows the client id as
    // plain text after the appid parameter.
    assertEquals("appid=app 1&x", OpenIdConfiguration.loadMicrosoft(issuer, "app 1&x").getValue("query"));
    JWKS jwks = JWKS.load(config.getJwksUri());
    assertEquals(Set.of("r1", "e1"), jwks.keyIds());
    // The keys rebuilt from the JWK fields must equal the generated ones, which checks the b64
    // encoding in both directions.
    assertEquals(rsa.getPublic(), jwks.getKey("r1").toPublicKey());
    assertEquals(ec.getPublic(), jwks.getKey("e1").toPublicKey());
    // The key set at /keys was served with max-age=3600, so it is still fresh.
    assertFalse(jwks.hasExpired());
    // no cache headers: expired at once
    assertTrue(JWKS.load(issuer + "/keys-uncached").hasExpired());
    // Both loads hit paths the handler answers with 404, and each is expected to raise
    // JWTException.
    assertThrows(JWTException.class, () -> OpenIdConfiguration.load(issuer + "/missing"));
    assertThrows(JWTException.class, () -> JWKS.load(issuer + "/missing"));
  }
}
