/*
 * Drives a full WebAuthn registration and sign-in through MFA, with the test building by hand the
 * JSON and binary data a browser and a software ES256 key would send. Registration reads the
 * creation options from the printed challenge, builds authenticator data holding the credential id
 * and public key, wraps it in a none-attestation object and verifies it. Sign-in reads the request
 * options and signs the authenticator data plus the client data hash with the private key. The
 * answer is checked through MFA.checkChallenge. The relying party id comes from the webSiteAddress
 * setting, which is cleared after the class.
 */
package com.obvavik.base.mfa.webauthn;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.TestAuthenticators;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Registers a security key and signs in with it; the test plays the browser and a software authenticator
 * (an ES256 key pair, "none" attestation).
 */
class WebAuthnManagerTest {

  /**
   * A fixed 16-byte credential id; its length must agree with the two-byte length field written
   * into the registration authenticator data.
   */
  private static final byte[] CREDENTIAL_ID = HexFormat.of().parseHex("0156d6dfddd44cb66065d89a7e246919");

  @AfterAll
  static void destroy() throws Exception {
    TestWebapp.setGlobal("webSiteAddress", null);
    ChallengeManager.singleton().destroy();
  }

  @Test
  void registerAndSignIn() throws Exception {
    Database db = TestAuthenticators.db();
    TestWebapp.setGlobal("webSiteAddress", "localhost");
    Member m = member(db, "webauthn-member");
    Authenticator key = authenticator(db, m, AuthenticatorType.WEBAUTHN, "webauthn-key", false, null);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = generator.generateKeyPair();

    // registration: the browser reads the options, the key makes a credential
    ChallengeRequest request = MFA.createChallenge(db, key, m);
    assertEquals(ChallengeRequest.Status.PUBLIC_KEY_REQUESTED, request.getStatus());
    JsonObject options = options(request.getChallenge()).getJsonObject("creationOptions");
    assertEquals("localhost", options.getJsonObject("rp").getString("id"));
    assertEquals("webauthn-member", options.getJsonObject("user").getString("name"));
    ECPublicKey pub = (ECPublicKey) pair.getPublic();
    // The public key is a fixed prefix, then the X and Y coordinates of the point, each exactly 32
    // bytes.
    byte[] cose = concat(HexFormat.of().parseHex("a5010203262001215820"), unsigned(pub.getW().getAffineX()),
        HexFormat.of().parseHex("225820"), unsigned(pub.getW().getAffineY()));
    // The authenticator data is the SHA-256 of the relying party id, a flags byte, a zero
    // four-byte counter, a 16-byte all-zero AAGUID, the credential id length (16) in two bytes,
    // then the id and the key.
    byte[] authData = concat(sha256("localhost".getBytes(StandardCharsets.UTF_8)), new byte[] {0x41, 0, 0, 0, 0},
        new byte[16], new byte[] {0, 16}, CREDENTIAL_ID, cose);
    byte[] attestation = concat(HexFormat.of().parseHex("a363666d74646e6f6e656761747453746d74a06861757468446174615894"), authData);
    String clientData = clientData("webauthn.create", options.getString("challenge"));
    String id = request.getChallenge().getId();
    // A credential that is only {} gives ERROR, not FAILURE.
    assertEquals(ChallengeResult.ERROR, MFA.verify(db, key, id, "{}"));
    assertEquals(ChallengeResult.SUCCESS, MFA.verify(db, key, id,
        credential("\"clientDataJSON\":\"" + b64(clientData.getBytes(StandardCharsets.UTF_8)) + "\",\"attestationObject\":\""
            + b64(attestation) + "\"")));
    assertArrayEquals(CREDENTIAL_ID, key.getCredentialId());
    assertNotNull(key.getPublicKey());
    key.set("verified", true);

    // sign-in: a signature for another challenge is refused, then the right one is accepted
    MockHttpServletRequest req = new MockHttpServletRequest();
    // answer gives the reply request req's session, so checkChallenge runs in the session the
    // challenge was issued in.
    request = MFA.challenge(db, m, req, List.of(key));
    options = options(request.getChallenge()).getJsonObject("requestOptions");
    assertEquals(b64(CREDENTIAL_ID), options.getJsonArray("allowCredentials").getJsonObject(0).getString("id"));
    // The signature is valid, but it is over client data naming challenge AAAA, so the check ends
    // in ERROR.
    assertEquals(ChallengeResult.ERROR, MFA.checkChallenge(answer(req, request, assertion(pair, "AAAA")), db));
    assertEquals(ChallengeResult.SUCCESS, MFA.checkChallenge(answer(req, request, assertion(pair, options.getString("challenge"))), db));
    // The counter signed in assertion's authenticator data is 1.
    assertEquals(1L, key.getSignCount());
    assertNotNull(key.getLastUsed());
    db.close();
  }

  private static JsonObject options(Challenge challenge) {
    JSONOutputPrinter out = new JSONOutputPrinter();
    challenge.print(out);
    return Json.createReader(new StringReader(out.toString())).readObject();
  }

  /**
   * Builds the browser's reply: a new request on the same session that names the challenge id and
   * carries the credential JSON.
   */
  private static MockHttpServletRequest answer(MockHttpServletRequest challenged, ChallengeRequest request, String credential) {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setSession(challenged.getSession());
    req.setParameter("challenge", request.getChallenge().getId());
    req.setParameter("credential", credential);
    return req;
  }

  /**
   * The sign-in authenticator data is the relying party id hash, a flags byte and a counter of 1.
   * The signature covers that data followed by the SHA-256 of the client data JSON.
   */
  private static String assertion(KeyPair pair, String challenge) throws Exception {
    byte[] authData = concat(sha256("localhost".getBytes(StandardCharsets.UTF_8)), new byte[] {0x01, 0, 0, 0, 1});
    byte[] clientData = clientData("webauthn.get", challenge).getBytes(StandardCharsets.UTF_8);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(pair.getPrivate());
    signature.update(concat(authData, sha256(clientData)));
    return credential("\"authenticatorData\":\"" + b64(authData) + "\",\"clientDataJSON\":\"" + b64(clientData)
        + "\",\"signature\":\"" + b64(signature.sign()) + "\"");
  }

  private static String clientData(String type, String challenge) {
    // Uses the first origin from WebAuthn.getOrigins, with the type and challenge given.
    return "{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\""
        + WebAuthn.getOrigins().iterator().next() + "\",\"crossOrigin\":false}";
  }

  /**
   * Wraps a response object in the public-key credential JSON, with id and rawId both set to the
   * base64url credential id.
   */
  private static String credential(String response) {
    return "{\"type\":\"public-key\",\"id\":\"" + b64(CREDENTIAL_ID) + "\",\"rawId\":\"" + b64(CREDENTIAL_ID)
        + "\",\"response\":{" + response + "},\"clientExtensionResults\":{}}";
  }

  private static String b64(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static byte[] sha256(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  /**
   * toByteArray can add a leading sign byte or return fewer bytes, so the last up to 32 bytes are
   * copied right-aligned. For example, 33 bytes skip the first, and 31 bytes land after one zero
   * byte.
   */
  private static byte[] unsigned(BigInteger value) {
    byte[] bytes = value.toByteArray();
    byte[] out = new byte[32];
    int n = Math.min(32, bytes.length);
    System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
    return out;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.writeBytes(part);
    return out.toByteArray();
  }
}
