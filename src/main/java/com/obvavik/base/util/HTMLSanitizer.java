package com.obvavik.base.util;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * Functions to sanitise HTML fragments.
 */
public final class HTMLSanitizer {

  private HTMLSanitizer() {}

  /**
   * Attributes allowed on cross-references.
   */
  private static final String[] XREF_ATTRIBUTES = {
      "class","data-uriid","data-title","data-display","data-docid","href","data-type",
      "data-reversetype","data-reverselink","data-reversetitle","data-frag","data-level","data-config",
      "data-labels",
      "data-urititle" };

  /**
   * Policy used for comments.
   */
  private static final PolicyFactory COMMENT_POLICY = new HtmlPolicyBuilder()
      // Block-level elements
      .allowElements("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote",
          "dd", "dl", "dt", "hr", "pre",
      "table", "caption", "table", "tbody", "td", "tfoot", "th", "thead", "tr")
      // In-line elements
      .allowElements("b", "i", "s", "u", "sup", "sub", "ins", "del", "strong", "code", "small", "br",
          "span", "em", "a",
          "big", "strike", "tt")
      // Allowed link protocols
      .allowUrlProtocols("https", "http", "mailto")
      // Ordered list: allow start
      .allowAttributes("start", "type").onElements("ol")
      // ordered list: allow value
      .allowAttributes("value").onElements("li")
      // tables allow rowspan and colspan
      .allowAttributes("colspan", "rowspan").onElements("td", "th")
      .allowAttributes("href").onElements("a")
      .allowAttributes("class").onElements("pre")
      .toFactory();

  /**
   * Used to convert html to PSML
   */
  private static final PolicyFactory PSML_POLICY = new HtmlPolicyBuilder()
      // Block-level elements
      .allowElements("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote",
          "body", "dd", "dl", "dt", "hr", "pre",
      "table", "caption", "table", "tbody", "colgroup", "col", "td", "tfoot", "th", "thead", "tr")
      // In-line elements
      .allowElements("b", "i", "s", "u", "sup", "sub", "ins", "img", "del", "strong", "code",
          "small", "br",
          "span", "em", "a",
          "big", "strike", "tt", "var")
      // Allowed link protocols
      .allowUrlProtocols("https", "http", "mailto")
      // Body unwraped
      .allowAttributes("data-type", "id").onElements("body")
      // Table attributes
      .allowAttributes("data-name", "data-datatype", "data-multiple", "data-count", "data-align", "data-role").onElements("tr")
      // Labels and classes
      .allowAttributes("data-label", "label", "class").onElements("div")
      .allowAttributes("data-label", "label", "class", "style").onElements("span")
      // crossrefs
      .allowAttributes(XREF_ATTRIBUTES).onElements("div", "a")
      // permit id and name attributes on anchors
      .allowAttributes("id", "name").onElements("a")
      .allowAttributes("data-name").onElements("var")
      // Block-level overrides
      .allowAttributes("class", "style", "data-prefix", "data-numbered").onElements("h1", "h2", "h3", "h4", "h5", "h6")
      // paragraphs alow indent
      .allowAttributes("data-indent", "class", "style", "data-prefix", "data-numbered").onElements("p")
      // ordered lists retain list style
      .allowAttributes("data-type", "style", "data-role", "start").onElements("ol")
      .allowAttributes("data-type", "style", "data-role").onElements("ul")
      .allowAttributes("data-role").onElements("pre")
      // table allows width and height
      .allowAttributes("width", "style", "data-height", "height", "data-role", "cellspacing", "cellpadding", "summary").onElements("table")
      .allowAttributes("span", "data-role", "data-part", "data-align", "width", "style").onElements("col")
      .allowAttributes("width", "style", "align", "colspan", "rowspan", "valign", "data-role").onElements("td","th")
      // img alloww width and height
      .allowAttributes("src", "data-uriid", "data-labels", "width", "height", "style", "alt").onElements("img")
      .toFactory();

  /**
   * Used to convert html to email for emails
   */
  private static final PolicyFactory EMAIL_POLICY = Sanitizers.BLOCKS
      .and(Sanitizers.STYLES)
      .and(Sanitizers.TABLES)
      .and(Sanitizers.FORMATTING)
      .and(Sanitizers.LINKS)
      .and(Sanitizers.IMAGES)
      .and(new HtmlPolicyBuilder().allowElements("html", "body", "head", "meta", "title")
          .allowAttributes("name", "content").onElements("meta")
      .toFactory());

  /**
   * Sanitize (clean up) the html for comments.
   *
   * @param html [nonnull] the html string to sanitise
   * @return [nonnull] a sanitised html
   */
  public static String sanitizeForComments(String html) {
    return COMMENT_POLICY.sanitize(html).trim();
  }

  /**
   * Sanitize (clean up) the html for PSML.
   *
   * @param html [nonnull] the html string to sanitise
   * @return [nonnull] a sanitised html
   */
  public static String sanitizeForPSML(String html) {
    return PSML_POLICY.sanitize(html).trim();
  }

  /**
   * Sanitize (clean up) the html for Emails.
   * Ideally emails themselves should not be too complicated. However, the default string is very
   * permissive.
   *
   * @param html [nonnull] the html string to sanitise
   * @return [nonnull] a sanitised html
   */
  public static String sanitizeForEmails(String html) {
    return EMAIL_POLICY.sanitize(html).trim();
  }
}
