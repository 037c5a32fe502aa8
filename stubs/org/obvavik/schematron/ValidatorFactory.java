// Stand-in for org.obvavik.schematron.ValidatorFactory from the maker's Schematron library.
package org.obvavik.schematron;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Compiles ISO Schematron schemas into validators with SchXslt's XSLT compiler (from Maven Central,
 * {@code name.dmaus.schxslt:schxslt}) run by Saxon-HE; both must be on the class path.
 */
@NonNullByDefault
public final class ValidatorFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorFactory.class);

  private static final String SCH_NS = "http://purl.oclc.org/dsdl/schematron";

  private static final String PIPELINE = "/xslt/2.0/pipeline-for-svrl.xsl";

  private final CompileOptions options;

  private @Nullable Templates compiler;

  /**
   * @param options How schemas are compiled.
   */
  public ValidatorFactory(CompileOptions options) {
    this.options = options;
  }

  /**
   * Compiles a Schematron schema.
   *
   * @param schema The schema.
   * @return a validator for the schema, writing reports with the default output options.
   * @throws SchematronException If the schema is invalid or the XSLT compiler is missing.
   */
  public Validator newValidator(Source schema) throws SchematronException {
    try {
      TransformerFactory factory = saxon();
      DOMResult dom = new DOMResult();
      factory.newTransformer().transform(schema, dom);
      Node root = dom.getNode();
      Map<String, String> prefixes = new HashMap<>();
      NodeList ns = ((Document) root).getElementsByTagNameNS(SCH_NS, "ns");
      for (int i = 0; i < ns.getLength(); i++) {
        Element e = (Element) ns.item(i);
        prefixes.put(e.getAttribute("uri"), e.getAttribute("prefix"));
      }
      Transformer compile = compiler(factory).newTransformer();
      compile.setParameter("schxslt.compile.default-query-binding", this.options.getDefaultQueryBinding());
      StringWriter xslt = new StringWriter();
      compile.transform(new DOMSource(root, schema.getSystemId()), new StreamResult(xslt));
      StreamSource compiled = new StreamSource(new StringReader(xslt.toString()), schema.getSystemId());
      return new Validator(factory.newTemplates(compiled), OutputOptions.defaults(), prefixes);
    } catch (TransformerException ex) {
      throw new SchematronException("Unable to compile Schematron schema: " + ex.getMessage(), ex);
    }
  }

  private static TransformerFactory saxon() throws SchematronException {
    try {
      TransformerFactory factory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl",
          ValidatorFactory.class.getClassLoader());
      factory.setErrorListener(new ErrorListener() {
        @Override
        public void warning(TransformerException ex) {
          LOGGER.warn("Schematron: {}", ex.getMessageAndLocation());
        }
        @Override
        public void error(TransformerException ex) throws TransformerException {
          throw ex;
        }
        @Override
        public void fatalError(TransformerException ex) throws TransformerException {
          throw ex;
        }
      });
      return factory;
    } catch (TransformerFactoryConfigurationError ex) {
      throw new SchematronException("Schematron needs Saxon-HE on the class path", ex);
    }
  }

  private synchronized Templates compiler(TransformerFactory factory) throws SchematronException,
      TransformerException {
    Templates c = this.compiler;
    if (c != null) return c;
    URL pipeline = ValidatorFactory.class.getResource(PIPELINE);
    if (pipeline == null) throw new SchematronException("Schematron needs SchXslt on the class path", null);
    try (InputStream in = pipeline.openStream()) {
      c = factory.newTemplates(new StreamSource(in, pipeline.toExternalForm()));
    } catch (IOException ex) {
      throw new SchematronException("Unable to read SchXslt", ex);
    }
    this.compiler = c;
    return c;
  }
}
