/*
 * Holds a mutable list of backup codes, generates random ones, checks and consumes them, and
 * converts them to and from one comma-separated string. parse keeps only pieces longer than 8
 * characters, so an empty string yields no codes. print reports only how many codes remain, never
 * their values.
 */
package com.obvavik.base.mfa.recovery;

import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.oauth.Passwords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * List of backup code for this authenticator
 * 
 */
public final class BackupCodes implements ChallengeData {

  private static final char[] ALPHA_NUMERIC = "123456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
  private static final int DEFAULT_CODE_LENGTH = 16;

  private final List<String> codes;

  BackupCodes(List<String> codes) {
    this.codes = Objects.requireNonNull(codes);
  }

  /**
   * Builds count codes of 16 characters each; zero gives an empty set and a negative count makes
   * the ArrayList constructor throw IllegalArgumentException.
   */
  public static BackupCodes newBackupCodes(int count) {
    List<String> codes = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      codes.add(Passwords.random(DEFAULT_CODE_LENGTH, ALPHA_NUMERIC));
    }
    return new BackupCodes(codes);
  }

  public boolean isEmpty() {
    return this.codes.isEmpty();
  }

  public int count() {
    return this.codes.size();
  }

  public boolean hasCode(String code) {
    return this.codes.contains(code);
  }

  public boolean invalidate(String code) {
    // Removes only the first equal entry and returns false when the code is absent.
    return this.codes.remove(code);
  }

  public static BackupCodes parse(String data) {
    // Example: "ABCDEFGHJKLMNPQR,,short" keeps only the first piece; "" splits to one empty piece,
    // which is filtered out.
    List<String> codes = Arrays.stream(data.split(",")).filter(s -> s.length() > 8).collect(Collectors.toList());
    return new BackupCodes(codes);
  }

  /**
   * @return the instance data exported as a single string.
   */
  public String asData() {
    // Round-trips through parse for codes over 8 characters that contain no comma, which holds for
    // every generated code.
    return String.join(",", this.codes);
  }

  @Override
  public boolean isSecret() {
    return true;
  }

  @Override
  public void print(OutputPrinter out) {
    // Only the count is printed, so the secret codes never reach the output.
    out.startObject("backup-codes");
    out.field("count", this.codes.size());
    out.endObject();
  }

}
