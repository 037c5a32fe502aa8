package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The generator response made by {@link DefaultBerliozAdaptor}: everything written goes to the Berlioz XML writer.
 */
@NonNullByDefault
public final class BerliozGeneratorResponse extends GeneratorResponseBase {

  private final XMLWriter xml;

  /**
   * @param xml the XML writer of the Berlioz content
   */
  public BerliozGeneratorResponse(XMLWriter xml) {
    this.xml = xml;
  }

  /**
   * @return a writer whose text is added to the XML content as XML
   */
  @Override
  @Deprecated
  public PrintWriter getPrinter() {
    return new PrintWriter(new Writer() {
      @Override
      public void write(char[] buf, int off, int len) throws IOException {
        BerliozGeneratorResponse.this.xml.writeXML(new String(buf, off, len));
      }

      @Override
      public void flush() throws IOException {
        BerliozGeneratorResponse.this.xml.flush();
      }

      @Override
      public void close() {
      }
    });
  }

  @Override
  public XMLWriter getXMLWriter() {
    return this.xml;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    return new UniversalPrinter(new XMLOutputPrinter(this.xml));
  }

}
