// Stand-in for org.obvavik.diffx.config.DiffConfig from the maker's DiffX library.
package org.obvavik.diffx.config;

import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Settings of a diff: how text is split into tokens.
 */
@NonNullByDefault
public final class DiffConfig {

  private static final DiffConfig DEFAULT = new DiffConfig(Pattern.compile("\\s+|\\S+"));

  private final Pattern textTokens;

  private DiffConfig(Pattern textTokens) {
    this.textTokens = textTokens;
  }

  /**
   * @return The default settings: text is compared word by word, each run of white space being a token.
   */
  public static DiffConfig getDefault() {
    return DEFAULT;
  }

  /**
   * @return The pattern matching each text token.
   */
  public Pattern getTextTokens() {
    return this.textTokens;
  }

}
