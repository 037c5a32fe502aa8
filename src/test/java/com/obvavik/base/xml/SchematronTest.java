package com.obvavik.base.xml;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.Validator;

class SchematronTest {

  private static final String SCHEMA = "<schema xmlns='http://purl.oclc.org/dsdl/schematron'>"
      + "<ns prefix='p' uri='urn:p'/><pattern><rule context='p:doc'>"
      + "<assert test='p:title'>A document needs a title</assert>"
      + "<report test='count(p:para) &gt; 1'>Paragraphs: <value-of select='string-join(p:para, \"+\")'/></report>"
      + "</rule></pattern></schema>";

  private static StreamSource xml(String text) {
    return new StreamSource(new StringReader(text));
  }

  @Test
  void buildsAndValidates() throws Exception {
    Validator validator = Schematron.newValidator(xml(SCHEMA));
    String svrl = validator.validate(xml("<doc xmlns='urn:p'><para>a</para><para>b</para></doc>"));
    assertTrue(svrl.startsWith("<svrl:schematron-output"), svrl);
    assertTrue(svrl.contains("location=\"/p:doc[1]\""), svrl);
    assertTrue(svrl.contains("A document needs a title"), svrl);
    assertTrue(svrl.contains("Paragraphs: a+b"), svrl);
    svrl = validator.validate(xml("<doc xmlns='urn:p'><title/></doc>"));
    assertFalse(svrl.contains("svrl:failed-assert") || svrl.contains("svrl:successful-report"), svrl);
    assertThrows(SchematronException.class, () -> Schematron.newValidator(xml("<schema")));
  }
}
