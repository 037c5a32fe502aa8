package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;

import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Convert ObvaVik objects to Berlioz ones and vice-versa.
 *
 */
public interface BerliozAdaptor {

  /**
   * Convert a Berlioz ContentRequest to a ObvaVik GeneratorRequest.
   *
   * @param request the Berlioz content request
   *
   * @return the corresponding ObvaVik generator request
   */
  GeneratorRequest toRequest(ContentRequest request);

  /**
   * Convert an XMLWriter into a GeneratorResponse.
   *
   * @param xml the XML writer
   *
   * @return the corresponding ObvaVik generator response
   */
  GeneratorResponse toResponse(XMLWriter xml);

  /**
   * Return whether the user requesting the generator has permission to use it.
   *
   * @param generator the generator
   * @param request   the request to the generator
   *
   * @return {@code true} if the user has permission; {@code false} otherwise
   */
  boolean hasPermission(Generator generator, GeneratorRequest request);

}
