package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.security.HOTPGenerator;
import com.obvavik.base.security.TOTPGenerator;
import com.obvavik.db.model.Authenticator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base32;
import org.slf4j.LoggerFactory;

/**
 * Defines constants, and static methods to check and compute TOTP passwords.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public final class TOTP {

  public static final int DEFAULT_DIGITS = 6;
  public static final String DIGITS_PARAMETER = "digits";
  public static final String ALGORITHM_PARAMETER = "algorithm";

  private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  private static final SecureRandom RANDOM = new SecureRandom();

  private TOTP() {}

  /**
   * Returns a new random secret, encoded with Base 32.
   *
   * @param length    number of character for the secret (multiple of 8)
   *
   * @return the secret
   */
  public static String newSecret(int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append(BASE32_ALPHABET.charAt(RANDOM.nextInt(BASE32_ALPHABET.length())));
    }
    return sb.toString();
  }

  /**
   * Returns a new random secret, encoded with Base 32.
   *
   * @return the secret
   */
  public static String newSecret() {
    return newSecret(24);
  }

  public static boolean isValidCodeLength(int digits) {
    return digits >= 6 &&  digits <= 8;
  }

  public static void setParameters(Authenticator authenticator, int digits, String algorithm) {
    authenticator.setParameters(DIGITS_PARAMETER + "=" + digits + ";" + ALGORITHM_PARAMETER + "=" + algorithm);
  }

  public static int getDigits(Authenticator authenticator) {
    String digits = authenticator.getParameter(DIGITS_PARAMETER);
    if (digits == null) return DEFAULT_DIGITS;
    try {
      return Integer.parseInt(digits);
    } catch (NumberFormatException ex) {
      return DEFAULT_DIGITS;
    }
  }

  public static String getAlgorithm(Authenticator authenticator) {
    String algorithm = authenticator.getParameter(ALGORITHM_PARAMETER);
    return algorithm != null ? algorithm : "SHA1";
  }

  public static String getSecret(Authenticator authenticator) {
    String secret = ConfidentialData.getData(authenticator);
    if (secret == null) {
      LoggerFactory.getLogger(TOTP.class).warn("Secret not found for authenticator {}", authenticator.getPublicId());
      secret = newSecret();
      ConfidentialData.setData(authenticator, secret);
    }
    return secret;
  }

  /**
   * Get an OTPAuth URL for the authenticator, following the Key URI Format.
   *
   * @param authenticator The authenticator
   * @param account       Name of the account/username
   * @param issuer        Name of the issuer
   *
   * @return OTPAuth URL
   */
  public static String getAuthenticatorOTPAuthURL(Authenticator authenticator, String account, String issuer) {
    String secret = getSecret(authenticator);
    int digits = getDigits(authenticator);
    String algorithm = getAlgorithm(authenticator).toUpperCase();
    return "otpauth://totp/" + URLEncoder.encode("ObvaVik" + ":" + account, StandardCharsets.UTF_8).replace("+", "%20") +
        "?secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8).replace("+", "%20") +
        "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20") +
        "&digits=" + digits +
        "&algorithm=" + algorithm +
        "&period=30";
  }

  /**
   * @param algorithm The algorithm, i.e. without the prefix "HMAC"
   * @return <code>true</code> if the algorithm is valid for TOTP.
   */
  public static boolean isValidAlgorithm(String algorithm) {
    return "SHA1".equalsIgnoreCase(algorithm) ||
        "SHA256".equalsIgnoreCase(algorithm) ||
        "SHA512".equalsIgnoreCase(algorithm);
  }

  /**
   * Calculates the TOTP password of the specified secret at the specified time.
   *
   * @param secret    The secret
   * @param time      The time to compute the code for
   * @param algorithm The algorithm, i.e. without the prefix "HMAC"
   * @param length    Number of digits
   *
   * @return The TOTP code
   *
   * @throws InvalidKeyException if the secret cannot be used as a key
   */
  public static String getCode(String secret, Instant time, String algorithm, int length) throws InvalidKeyException {
    byte[] bytes = Base32.decode(secret);

    SecretKeySpec signKey = new SecretKeySpec(bytes, "HmacSHA1");
    TOTPGenerator generator = new TOTPGenerator(TOTPGenerator.DEFAULT_TIME_STEP, HOTPGenerator.CodeLength.forLength(length),
        "Hmac" + algorithm.toUpperCase());
    return generator.generateOneTimePasswordString(signKey, time);
  }

  public static ChallengeResult checkCode(String secret, String code, String algorithm, int window) {
    if (!isValidCodeLength(code.length())) return ChallengeResult.INVALID_CHALLENGE;
    Instant now = Instant.now();
    try {
      for (int i = -window; i <= window; i++) {
        Instant time = now.plus(i * TOTPGenerator.DEFAULT_TIME_STEP.toSeconds(), ChronoUnit.SECONDS);
        String expected = getCode(secret, time, algorithm, code.length());
        if (expected.equals(code)) {
          return ChallengeResult.SUCCESS;
        }
      }
    } catch (InvalidKeyException ex) {
      LoggerFactory.getLogger(TOTP.class).error("Invalid secret key for authenticator", ex);
      return ChallengeResult.ERROR;
    }
    return ChallengeResult.FAILURE;
  }
}
