/*
 * Rebuilds an XML token sequence so that the text inside chosen elements becomes one text token
 * per run between tags. Other tokens keep their order, and the output keeps the input's
 * namespaces.
 */
package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.xml.Sequence;

/**
 * Provides some utility methods to process sequences of XML tokens.
 *
 */
public final class PSMLDiffUtils {

  /**
   * Private constructor.
   */
  private PSMLDiffUtils() {
  }

  /**
   * For example, text tokens "12" and ".5" inside value come out as one token "12.5". Text outside
   * the named elements passes through unchanged.
   */
  public static Sequence untokenize(Sequence in, List<String> elements) {
    Sequence out = new Sequence(in.getNamespaces());
    StringBuilder text = new StringBuilder();
    boolean coalesce = false;
    for (XMLToken token : in) {
      switch (token.getType()) {
        case START_ELEMENT:
          // Flush buffered text before the tag so it stays ahead of the start element.
          if (text.length() > 0) {
            out.add(new CharactersToken(text.toString()));
            text.setLength(0);
          }
          if (elements.contains(token.getName())) {
            coalesce = true;
          }
          out.add(token);
          break;
        case END_ELEMENT:
          if (elements.contains(token.getName())) {
            coalesce = false;
            // Emitted even when nothing was buffered, so an empty named element still yields one
            // empty text token.
            out.add(new CharactersToken(text.toString()));
            text.setLength(0);
          } else if (text.length() > 0) {
            out.add(new CharactersToken(text.toString()));
            text.setLength(0);
          }
          out.add(token);
          break;
        case TEXT:
          // The flag is a boolean, not a depth count, so the first closing named element ends
          // buffering.
          if (coalesce) {
            text.append(token.getValue());
          } else {
            out.add(token);
          }
          break;
        default:
          out.add(token);
          break;
      }
    }
    return out;
  }

}
