package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.CharactersToken;

/**
 * Some utility functions to process list of tracked tokens.
 *
 */
public final class TrackedTokens {

  private TrackedTokens() {
  }

  /**
   * Tracked all XML tokens.
   */
  public static <T> List<TrackedToken<T>> track(List<XMLToken> tokens, @Nullable T origin) {
    return tokens.stream().map(token -> new TrackedToken<>(token, origin)).collect(Collectors.toList());
  }

  /**
   * Merges each run of consecutive text tokens with the same origin into a single text token.
   *
   * @param tokens The list of tokens
   *
   * @return the coalesced list of tokens
   */
  public static <T> List<TrackedToken<T>> coalesce(List<TrackedToken<T>> tokens) {
    List<TrackedToken<T>> coalesced = new ArrayList<>();
    List<TrackedToken<T>> buffer = new ArrayList<>();
    for (TrackedToken<T> token : tokens) {
      // If the buffer is not empty and the current token is NOT a text token with the
      // same origin, coalesce the buffer and add the text to the list of tokens.
      if (!buffer.isEmpty() && (token.getType() != XMLTokenType.TEXT || token.getOrigin() != buffer.get(0).getOrigin())) {
        coalesced.add(TrackedTokens.coalesceText(buffer));
        buffer.clear();
      }
      if (token.getType() == XMLTokenType.TEXT) {
        buffer.add(token);
      } else {
        coalesced.add(token);
      }
    }
    // Flush any text remaining in the buffer
    if (!buffer.isEmpty()) {
      coalesced.add(TrackedTokens.coalesceText(buffer));
    }
    return coalesced;
  }

  private static <T> TrackedToken<T> coalesceText(List<TrackedToken<T>> tokens) {
    if (tokens.size() == 1) return tokens.get(0);
    StringBuilder text = new StringBuilder();
    for (TrackedToken<T> token : tokens) {
      text.append(((TextToken)token.getToken()).getCharacters());
    }
    return new TrackedToken<>(new CharactersToken(text.toString()), tokens.get(0).getOrigin());
  }

}
