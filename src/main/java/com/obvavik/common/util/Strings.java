package com.obvavik.common.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility methods for strings.
 */
@NonNullByDefault
public final class Strings {

  /** Combining marks left by the canonical decomposition. */
  private static final Pattern MARKS = Pattern.compile("\\p{M}+");

  private Strings() {}

  /**
   * Indicates whether a string is null or empty.
   *
   * @param s The string to check
   * @return <code>true</code> if the string is <code>null</code> or ""
   */
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Indicates whether a string is made only of ASCII digits.
   *
   * @param s The string to check
   * @return <code>true</code> if the string has at least one character and only digits 0-9
   */
  public static boolean isDigits(@Nullable String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Compares chars, so non-ASCII digits that Character.isDigit accepts are rejected.
      if (c < '0' || c > '9') return false;
    }
    return true;
  }

  /**
   * Splits a string on a separator, keeping the order of the tokens.
   *
   * <p>Tokens are trimmed and empty tokens are dropped, so an empty string gives an empty array.
   *
   * @param s         The string to split
   * @param separator The separator
   * @return the non-empty tokens
   */
  public static String[] split(String s, char separator) {
    List<String> tokens = new ArrayList<>();
    int from = 0;
    // "<=" visits the token after a trailing separator, and the empty string once. For example "a,
    // ,b," gives ["a", "b"].
    while (from <= s.length()) {
      int to = s.indexOf(separator, from);
      // No separator left: the last token runs to the end.
      if (to < 0) to = s.length();
      String token = s.substring(from, to).trim();
      if (!token.isEmpty()) tokens.add(token);
      from = to + 1;
    }
    return tokens.toArray(new String[0]);
  }

  /**
   * Removes the diacritics (accents, cedillas, etc.) from a string, for example "Crème brûlée" gives "Creme brulee".
   *
   * @param s The string
   * @return the string without its combining marks
   */
  public static String removeDiacritics(String s) {
    // NFD splits "é" into "e" plus a combining accent, which is then removed. Letters with no
    // decomposition, like "ø", are kept, and NFC recomposes the rest.
    String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
    return Normalizer.normalize(MARKS.matcher(decomposed).replaceAll(""), Normalizer.Form.NFC);
  }

}
