// Stand-in for org.obvavik.psml.diff.PSMLWhiteSpaceStripper from the maker's PSML processing library.
package org.obvavik.psml.diff;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.Sequence;

/**
 * Removes the white space that carries no meaning in PSML: the white space directly inside elements that
 * hold only elements (document, section, fragments, lists, tables...).
 */
@NonNullByDefault
public final class PSMLWhiteSpaceStripper {

  /**
   * PSML elements whose text children are only indentation.
   */
  private static final Set<String> ELEMENT_ONLY = new HashSet<>(Arrays.asList("document", "documentinfo", "uri",
      "fragmentinfo", "locator", "metadata", "properties", "section", "fragment", "xref-fragment",
      "properties-fragment", "property", "list", "nlist", "table", "row", "toc", "reversexrefs"));

  /**
   * @param in The tokens of PSML content.
   * @return The same tokens without the meaningless white space.
   */
  public Sequence process(Sequence in) {
    Sequence out = new Sequence(in.getNamespaces());
    Deque<String> elements = new ArrayDeque<>();
    for (XMLToken token : in) {
      if (token.getType() == XMLTokenType.START_ELEMENT) {
        elements.push(token.getNamespaceURI().isEmpty() ? token.getName() : "");
      } else if (token.getType() == XMLTokenType.END_ELEMENT) {
        elements.pop();
      } else if (token.getType() == XMLTokenType.TEXT && token.getValue().trim().isEmpty()
          && !elements.isEmpty() && ELEMENT_ONLY.contains(elements.peek())) {
        continue;
      }
      out.add(token);
    }
    return out;
  }

}
