package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.oauth.Passwords;

import java.io.Serializable;
import java.util.Objects;

/**
 * Secret challenge data holding a randomly generated verification code.
 */
public final class VerificationCode implements ChallengeData, Serializable, UniversallyPrintable {

  private static final long serialVersionUID = 20241205L;

  /**
   * The code
   */
  private final String code;

  /**
   * The code type.
   */
  public enum CodeType {

    /**
     * Includes digits only.
     */
    DIGITS_ONLY,

    /**
     * Includes digits (with zero `0` excluded) and capital letter (except O and I to avoid confusion)
     */
    ALPHA_NUMERIC;
  }

  /**
   * Internal constructor for verification code.
   *
   * @param code the unique code.
   */
  private VerificationCode(String code) {
    this.code = Objects.requireNonNull(code);
  }

  /**
   * @param length The length.
   * @param type   The type of characters to include.
   *
   * @return A new code.
   */
  public static VerificationCode newCode(int length, CodeType type) {
    String chars = "123456789";
    if (type == CodeType.ALPHA_NUMERIC)
      chars += "ABCDEFGHJKLMNPQRSTUVWXYZ";
    else
      chars += "0";

    final String code = Passwords.random(length, chars.toCharArray());
    return new VerificationCode(code);

  }

  @Override
  public boolean isSecret() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    VerificationCode that = (VerificationCode) o;
    return Objects.equals(this.code, that.code);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.code);
  }

  public String code() {
    return this.code;
  }

  @Override
  public void print(final OutputPrinter out) {
    out.startObject("verification-code");
    out.endObject();
  }
}
