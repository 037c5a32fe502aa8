/*
 * Builds Schematron validators from one shared factory, which defaults the query binding to
 * "xslt2", and applies one shared set of output options to each validator it returns.
 */
package com.obvavik.base.xml;

import javax.xml.transform.Source;

import org.obvavik.schematron.CompileOptions;
import org.obvavik.schematron.OutputOptions;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.ValidatorFactory;

/**
 * A class to help use Schematron validation.
 *
 */
public final class Schematron {

  // private constructor
  private Schematron() {
  }

  private static final ValidatorFactory SCHEMATRON_FACTORY =
      new ValidatorFactory(CompileOptions.defaults().defaultQueryBinding("xslt2"));

  /**
   * Report locations use namespace prefixes and output omits the XML declaration.
   */
  private static final OutputOptions OUTPUT_OPTIONS =
      OutputOptions.defaults().usePrefixInLocation(true).omitXmlDeclaration(true);

  /**
   * Errors from building the validator from the schema surface as SchematronException.
   */
  public static Validator newValidator(Source schema) throws SchematronException {
    return SCHEMATRON_FACTORY.newValidator(schema).options(OUTPUT_OPTIONS);
  }
}
