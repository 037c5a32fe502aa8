/*
 * Checks AES-GCM encryption, HMAC digests and unsubscribe tokens, all of which refer to secret
 * keys only by name. After an encryption, a keystore file exists under the webapp's
 * WEB-INF/state/security folder. A name already used with GCM is refused by HMAC, so each name is
 * bound to one key type. Each method comes in a throwing form and a silent form, and the silent
 * form returns null where the other throws.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.common.util.BinaryFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Encryption, digests and tokens under named keys.
 */
class GCMTest {

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
  }

  @Test
  void encryptAndDecrypt() throws Exception {
    String token = GCM.encrypt("gcm-test", "Hello, world", "group-1", BinaryFormat.BASE_64_URL);
    // The decoded token is 40 bytes, 28 more than the 12-byte plaintext, which is the size of a
    // 12-byte GCM IV plus a 16-byte tag.
    assertEquals(12 + 12 + 16, BinaryFormat.BASE_64_URL.decode(token).length);
    assertEquals("Hello, world", GCM.decrypt("gcm-test", token, "group-1", BinaryFormat.BASE_64_URL));
    // Encrypting the same text twice gives different tokens, so equal plaintexts cannot be found
    // by comparing tokens.
    assertNotEquals(token, GCM.encrypt("gcm-test", "Hello, world", "group-1", BinaryFormat.BASE_64_URL));
    // setup is called here only for the webapp folder it returns; the assertion shows that keys
    // are kept in a PKCS#12 keystore file there.
    assertTrue(new File(TestWebapp.setup(), "WEB-INF/state/security/keystore.p12").isFile());
  }

  @Test
  void decryptionRefusals() throws Exception {
    // The byte-array overloads take and return raw bytes, while the String overloads also take
    // associated data and a BinaryFormat.
    byte[] data = GCM.encrypt("gcm-test", "secret".getBytes(StandardCharsets.UTF_8));
    assertEquals("secret", GCM.decrypt("gcm-test", data));
    String token = GCM.encrypt("gcm-test", "secret", "a", BinaryFormat.HEX);
    // other authenticated data, other key, altered data, bad text, too short
    assertThrows(EncryptionException.class, () -> GCM.decrypt("gcm-test", token, "b", BinaryFormat.HEX));
    assertThrows(EncryptionException.class, () -> GCM.decrypt("gcm-other", token, "a", BinaryFormat.HEX));
    // Flipping one bit of byte 20 makes authentication fail: decryptData throws, and
    // decryptDataSilently returns null for the same input.
    data[20] ^= 1;
    assertThrows(EncryptionException.class, () -> GCM.decryptData("gcm-test", data));
    assertNull(GCM.decryptDataSilently("gcm-test", data));
    // "zz" is not valid hex, so decoding fails before any decryption, and this too surfaces as
    // EncryptionException.
    assertThrows(EncryptionException.class, () -> GCM.decrypt("gcm-test", "zz", BinaryFormat.HEX));
    assertNull(GCM.decryptSilently("gcm-test", "zz", BinaryFormat.HEX));
    assertNull(GCM.decryptSilently("gcm-test", new byte[12]));
  }

  @Test
  void hmacDigest() throws Exception {
    // RFC 4231, test case 2
    SecretKeySpec jefe = new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "HmacSHA256");
    assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
        HMAC.digest(jefe, "what do ya want for nothing?", BinaryFormat.HEX));
    // A digest under a named key equals one computed directly with the SecretKey that KeyStorage
    // returns for that name as HMAC_SHA_256, so the name-based overload uses the stored key.
    String digest = HMAC.digest("hmac-test", "value", BinaryFormat.HEX);
    assertEquals(digest, HMAC.digest(KeyStorage.getInstance().getSecretKey("hmac-test", KeyStorage.KeyType.HMAC_SHA_256),
        "value", BinaryFormat.HEX));
    // The silent variant digests normally, and a different input value gives a different digest.
    assertNotEquals(digest, HMAC.digestSilently("hmac-test", "value2", BinaryFormat.HEX));
    // a named key keeps its type
    GCM.encrypt("aes-only", "x");
    assertThrows(KeyStorageException.class, () -> HMAC.digest("aes-only", "x", BinaryFormat.HEX));
    assertNull(HMAC.digestSilently("aes-only", "value", BinaryFormat.HEX));
  }

  @Test
  void unsubscribeToken() throws Exception {
    String token = UnsubscribeToken.generateToken(42L, "jo@example.org", 7L);
    // parse must be given the same group id that generateToken received, otherwise it returns
    // null.
    UnsubscribeToken parsed = UnsubscribeToken.parse(token, 42L);
    assertEquals("jo@example.org", parsed.email());
    assertEquals(7L, parsed.xlink());
    // A token expires one year after today, so a fresh token has not expired.
    assertEquals(java.time.LocalDate.now().plusYears(1), parsed.expires());
    assertFalse(parsed.hasExpired());
    // A null xlink survives the round trip as null.
    assertNull(UnsubscribeToken.parse(UnsubscribeToken.generateToken(42L, "jo@example.org", null), 42L).xlink());
    // refusals: another group, not a token, expired
    assertNull(UnsubscribeToken.parse(token, 43L));
    assertNull(UnsubscribeToken.parse("not-a-token", 42L));
    // A token built by hand, with email, xlink id and expiry on separate lines under the
    // unsubscribe key and the group id as associated data, parses; its past expiry shows up
    // through hasExpired, not as a null result.
    String old = GCM.encrypt("unsubscribe", "jo@example.org\n-1\n2020-01-31", "42", BinaryFormat.BASE_64_URL);
    assertTrue(UnsubscribeToken.parse(old, 42L).hasExpired());
  }
}
