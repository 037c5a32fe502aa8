// Stand-in for org.obvavik.psml.template.Template from the maker's PSML library.
package org.obvavik.psml.template;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A parsed PSML template: XML with placeholders for parameter values, made by {@link TemplateFactory}.
 */
@NonNullByDefault
public final class Template {

  /** A placeholder for a parameter value, in an attribute or in text. */
  static final class Value {
    final String name;
    final boolean attribute;
    Value(String name, boolean attribute) {
      this.name = name;
      this.attribute = attribute;
    }
  }

  private final String encoding;

  private final List<Object> parts;

  private final Map<String, String> defaults;

  private final Set<String> declared;

  Template(String encoding, List<Object> parts, Map<String, String> defaults, Set<String> declared) {
    this.encoding = encoding;
    this.parts = parts;
    this.defaults = defaults;
    this.declared = declared;
  }

  /** Writes the template with its placeholders filled from the values, or the parameters' defaults. */
  void process(PrintWriter out, Map<String, String> values, boolean failOnError) throws TemplateException {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + this.encoding + "\"?>\n");
    for (Object part : this.parts) {
      if (part instanceof Value) {
        Value v = (Value) part;
        String value = values.get(v.name);
        if (value == null) value = this.defaults.get(v.name);
        if (value == null && failOnError && !this.declared.contains(v.name))
          throw new TemplateException("Undeclared template parameter: " + v.name);
        xml.append(escape(value == null ? "" : value, v.attribute));
      } else {
        xml.append((String) part);
      }
    }
    out.print(xml);
  }

  public static String escape(String s, boolean attribute) {
    String e = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return attribute ? e.replace("\"", "&quot;") : e;
  }
}
