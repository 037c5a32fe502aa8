// Stand-in for org.obvavik.psml.md.MarkdownParser from the maker's PSML processing library (parsing by commonmark).
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.DefaultUrlSanitizer;
import org.commonmark.renderer.html.UrlSanitizer;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.html.HTMLElement;

/**
 * Parses Markdown (CommonMark) text. Raw HTML in the text is kept as text, and unsafe link targets
 * (such as javascript:) are emptied.
 */
@NonNullByDefault
public final class MarkdownParser {

  private final UrlSanitizer sanitizer = new DefaultUrlSanitizer();

  /**
   * @param markdown The Markdown text.
   * @return A {@code body} element holding the HTML for the text.
   * @throws IOException If the text cannot be read.
   */
  public HTMLElement parseToHTML(Reader markdown) throws IOException {
    Node document = Parser.builder().build().parseReader(markdown);
    HTMLElement body = new HTMLElement("body");
    addChildren(document, body, false);
    return body;
  }

  private void addChildren(Node node, HTMLElement parent, boolean tight) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
      add(child, parent, tight);
    }
  }

  private void add(Node node, HTMLElement parent, boolean tight) {
    if (node instanceof Text text) {
      parent.addText(text.getLiteral());
    } else if (node instanceof Code code) {
      child(parent, "code").addText(code.getLiteral());
    } else if (node instanceof HtmlInline html) {
      parent.addText(html.getLiteral());
    } else if (node instanceof HtmlBlock html) {
      child(parent, "p").addText(html.getLiteral());
    } else if (node instanceof SoftLineBreak) {
      parent.addText("\n");
    } else if (node instanceof HardLineBreak) {
      child(parent, "br");
    } else if (node instanceof ThematicBreak) {
      child(parent, "hr");
    } else if (node instanceof Paragraph) {
      addChildren(node, tight ? parent : child(parent, "p"), false);
    } else if (node instanceof Heading heading) {
      addChildren(node, child(parent, "h" + heading.getLevel()), false);
    } else if (node instanceof Emphasis || node instanceof StrongEmphasis || node instanceof BlockQuote) {
      String name = node instanceof Emphasis ? "em" : node instanceof StrongEmphasis ? "strong" : "blockquote";
      addChildren(node, child(parent, name), false);
    } else if (node instanceof ListBlock list) {
      HTMLElement element = child(parent, list instanceof BulletList ? "ul" : "ol");
      if (list instanceof OrderedList ordered && ordered.getMarkerStartNumber() != null
          && ordered.getMarkerStartNumber() != 1) {
        element.setAttribute("start", ordered.getMarkerStartNumber().toString());
      }
      addChildren(node, element, list.isTight());
    } else if (node instanceof ListItem) {
      addChildren(node, child(parent, "li"), tight);
    } else if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) {
      HTMLElement code = child(child(parent, "pre"), "code");
      String info = node instanceof FencedCodeBlock fenced ? fenced.getInfo() : null;
      if (info != null && !info.isBlank()) code.setAttribute("class", "language-" + info.trim().split("\\s+")[0]);
      code.addText(node instanceof FencedCodeBlock fenced ? fenced.getLiteral() : ((IndentedCodeBlock) node).getLiteral());
    } else if (node instanceof Link link) {
      HTMLElement a = child(parent, "a");
      a.setAttribute("href", this.sanitizer.sanitizeLinkUrl(link.getDestination()));
      setTitle(a, link.getTitle());
      addChildren(node, a, false);
    } else if (node instanceof Image image) {
      HTMLElement img = child(parent, "img");
      img.setAttribute("src", this.sanitizer.sanitizeImageUrl(image.getDestination()));
      img.setAttribute("alt", textOf(node));
      setTitle(img, image.getTitle());
    } else {
      addChildren(node, parent, tight);
    }
  }

  private static HTMLElement child(HTMLElement parent, String name) {
    HTMLElement child = new HTMLElement(name);
    parent.addChild(child);
    return child;
  }

  private static void setTitle(HTMLElement element, @Nullable String title) {
    if (title != null) element.setAttribute("title", title);
  }

  private static String textOf(Node node) {
    StringBuilder text = new StringBuilder();
    for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
      if (child instanceof Text t) text.append(t.getLiteral());
      else if (child instanceof Code c) text.append(c.getLiteral());
      else text.append(textOf(child));
    }
    return text.toString();
  }

}
