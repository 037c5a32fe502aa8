// Stand-in for org.obvavik.psml.template.TemplateFactory from the maker's PSML library.
package org.obvavik.psml.template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses PSML templates. In the namespace {@code https://www.obvavik.org/psml/template},
 * {@code <t:param name default>} declares a parameter, {@code <t:value name>} is replaced by its value,
 * as is {@code {$name}} in an attribute, and {@code <t:fragment type>} holds the template of a fragment type.
 */
@NonNullByDefault
public final class TemplateFactory {

  private static final String NAMESPACE = "https://www.obvavik.org/psml/template";

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\$([\\w.:-]+)\\}");

  private final Charset charset;

  private @Nullable String fragment;

  /**
   * @param charset The encoding of the template files and of the output.
   */
  public TemplateFactory(Charset charset) {
    this.charset = charset;
  }

  /**
   * Keeps only the template of one fragment type instead of the whole document.
   *
   * @param type The fragment type.
   */
  public void setFragment(String type) {
    this.fragment = type;
  }

  /**
   * Parses a template file.
   *
   * @param file The template file.
   * @return the template.
   * @throws IOException If the file cannot be read.
   * @throws TemplateException If the template is not well-formed or invalid.
   */
  public Template parse(File file) throws IOException, TemplateException {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      InputSource source = new InputSource(in);
      source.setEncoding(this.charset.name());
      source.setSystemId(file.toURI().toString());
      return parse(source);
    }
  }

  /** Parses a template. */
  Template parse(InputSource source) throws IOException, TemplateException {
    Builder builder = new Builder();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.newSAXParser().parse(source, builder);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new TemplateException("Invalid PSML template: " + ex.getMessage());
    }
    if (this.fragment != null && !builder.found)
      throw new TemplateException("No template for fragment type " + this.fragment);
    builder.flush();
    return new Template(this.charset.name(), builder.parts, builder.defaults, builder.declared);
  }

  /** Turns the SAX events of a template into literal XML and placeholders. */
  private final class Builder extends DefaultHandler {
    final List<Object> parts = new ArrayList<>();
    final Map<String, String> defaults = new HashMap<>();
    final Set<String> declared = new HashSet<>();
    final StringBuilder xml = new StringBuilder();
    final StringBuilder namespaces = new StringBuilder();
    boolean found;
    int depth;
    int skipDepth;
    int fragmentDepth;

    boolean writing() {
      return this.skipDepth == 0 && (TemplateFactory.this.fragment == null || this.fragmentDepth > 0);
    }

    void flush() {
      if (this.xml.length() > 0) this.parts.add(this.xml.toString());
      this.xml.setLength(0);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      if (!NAMESPACE.equals(uri))
        this.namespaces.append(prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix).append("=\"").append(uri).append('"');
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      this.depth++;
      if (NAMESPACE.equals(uri)) {
        String name = atts.getValue("name");
        if ("param".equals(localName) && name != null) {
          this.declared.add(name);
          String def = atts.getValue("default");
          if (def != null) this.defaults.put(name, def);
        } else if ("value".equals(localName) && name != null) {
          if (writing()) {
            flush();
            this.parts.add(new Template.Value(name, false));
          }
        } else if ("fragment".equals(localName)) {
          if (this.fragmentDepth == 0 && this.skipDepth == 0 && atts.getValue("type") != null
              && atts.getValue("type").equals(TemplateFactory.this.fragment)) {
            this.fragmentDepth = this.depth;
            this.found = true;
            return;
          }
        } else {
          throw new SAXException("Unknown or incomplete template element " + qName);
        }
        if (this.skipDepth == 0) this.skipDepth = this.depth;
        return;
      }
      if (!writing()) {
        this.namespaces.setLength(0);
        return;
      }
      this.xml.append('<').append(qName).append(this.namespaces);
      this.namespaces.setLength(0);
      for (int i = 0; i < atts.getLength(); i++) {
        if (NAMESPACE.equals(atts.getURI(i))) continue;
        this.xml.append(' ').append(atts.getQName(i)).append("=\"");
        Matcher m = PLACEHOLDER.matcher(atts.getValue(i));
        int last = 0;
        while (m.find()) {
          this.xml.append(Template.escape(atts.getValue(i).substring(last, m.start()), true));
          flush();
          this.parts.add(new Template.Value(m.group(1), true));
          last = m.end();
        }
        this.xml.append(Template.escape(atts.getValue(i).substring(last), true)).append('"');
      }
      this.xml.append('>');
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (this.depth == this.skipDepth) {
        this.skipDepth = 0;
      } else if (this.depth == this.fragmentDepth) {
        this.fragmentDepth = -1;
      } else if (writing()) {
        this.xml.append("</").append(qName).append('>');
      }
      this.depth--;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (writing()) this.xml.append(Template.escape(new String(ch, start, length), false));
    }
  }
}
