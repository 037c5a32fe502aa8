/*
 * Stores a phone number as an SMS authenticator's confidential data. It checks that the stored
 * bytes are encrypted, that getData decrypts them, and that maskData hides all but the last four
 * characters only once the authenticator is verified.
 */
package com.obvavik.base.mfa.core;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.mfa.TestAuthenticators;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Encrypts, decrypts and masks the secret data of authenticators.
 */
class ConfidentialDataTest {

  @Test
  void data() throws Exception {
    Database db = TestAuthenticators.db();
    Authenticator a = authenticator(db, member(db, "cd-member"), AuthenticatorType.SMS_OTP, "cd-sms", false, "+61299990000");
    byte[] stored = a.getConfidentialData();
    // ISO-8859-1 maps each byte to one char, so plaintext digits in the stored bytes would show up
    // in this string.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("99990000"));
    assertEquals("+61299990000", ConfidentialData.getData(a));
    assertEquals("+61299990000", ConfidentialData.maskData(a));
    a.set("verified", true);
    // The 12-character number keeps its last 4 characters and shows 8 stars.
    assertEquals("********0000", ConfidentialData.maskData(a));

    // a fresh nonce each time; altered data is refused
    byte[] again = ConfidentialData.encrypt("+61299990000");
    assertFalse(Arrays.equals(stored, again));
    again[again.length - 1] ^= 1;
    assertNull(ConfidentialData.decrypt(again));
    ConfidentialData.setData(a, null);
    assertEquals("", ConfidentialData.maskData(a));
    db.close();
  }
}
