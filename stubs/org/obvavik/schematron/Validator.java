// Stand-in for org.obvavik.schematron.Validator from the maker's Schematron library.
package org.obvavik.schematron;

import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A compiled Schematron schema, made by {@link ValidatorFactory}; immutable and thread-safe.
 */
@NonNullByDefault
public final class Validator {

  private static final Pattern LOCATION = Pattern.compile("location=\"([^\"]*)\"");

  private static final Pattern STEP = Pattern.compile("Q\\{([^}]*)\\}");

  private final Templates templates;

  private final OutputOptions options;

  private final Map<String, String> prefixes;

  Validator(Templates templates, OutputOptions options, Map<String, String> prefixes) {
    this.templates = templates;
    this.options = options;
    this.prefixes = prefixes;
  }

  /**
   * @param options How reports are written.
   * @return a validator for the same schema writing reports with these options.
   */
  public Validator options(OutputOptions options) {
    return new Validator(this.templates, options, this.prefixes);
  }

  /**
   * Validates a document.
   *
   * @param document The XML document.
   * @return the SVRL report: each failed assert and successful report is an error.
   * @throws SchematronException If the document cannot be read or the schema fails on it.
   */
  public String validate(Source document) throws SchematronException {
    StringWriter out = new StringWriter();
    try {
      Transformer t = this.templates.newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, this.options.omitXmlDeclaration() ? "yes" : "no");
      t.transform(document, new StreamResult(out));
    } catch (TransformerException ex) {
      throw new SchematronException("Unable to validate document: " + ex.getMessage(), ex);
    }
    if (!this.options.usePrefixInLocation()) return out.toString();
    Matcher m = LOCATION.matcher(out.toString());
    StringBuilder svrl = new StringBuilder();
    while (m.find()) {
      Matcher step = STEP.matcher(m.group(1));
      StringBuilder location = new StringBuilder();
      while (step.find()) {
        String prefix = step.group(1).isEmpty() ? "" : this.prefixes.get(step.group(1));
        step.appendReplacement(location, Matcher.quoteReplacement(prefix == null ? step.group()
            : prefix.isEmpty() ? "" : prefix + ":"));
      }
      step.appendTail(location);
      m.appendReplacement(svrl, Matcher.quoteReplacement("location=\"" + location + "\""));
    }
    m.appendTail(svrl);
    return svrl.toString();
  }
}
