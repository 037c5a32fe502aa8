// Stand-in for org.obvavik.psml.template.Processor from the maker's PSML library.
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.xml.sax.InputSource;

/**
 * Fills a PSML template's placeholders with parameter values (see {@link TemplateFactory}).
 */
@NonNullByDefault
public final class Processor {

  private final Charset charset;

  private boolean failOnError = false;

  /**
   * @param charset The encoding of the output, declared in its XML declaration.
   */
  public Processor(Charset charset) {
    this.charset = charset;
  }

  /**
   * @param fail Whether a placeholder for a parameter the template does not declare is an error, rather than
   *             left empty.
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Parses a template and writes it with its placeholders filled.
   *
   * @param template The PSML template.
   * @param out      Where the result is written.
   * @param params   The parameter values by name; a missing one takes the parameter's default.
   * @throws IOException If the template cannot be read or the result cannot be written.
   * @throws TemplateException If the template is invalid.
   */
  public void process(InputSource template, PrintWriter out, Map<String, String> params)
      throws IOException, TemplateException {
    new TemplateFactory(this.charset).parse(template).process(out, params, this.failOnError);
    out.flush();
    if (out.checkError()) throw new IOException("Failed to write the filled template");
  }
}
