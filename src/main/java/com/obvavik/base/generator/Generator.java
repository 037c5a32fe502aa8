package com.obvavik.base.generator;

import com.obvavik.base.generator.spi.BerliozAdaptor;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The public working knowledge of a generator.
 *
 * <p>A generator is an object which can respond to the <code>process</code> method.</p>
 *
 */
public interface Generator extends ContentGenerator {

  /**
   * Generates the common output required, use the response to
   * indicate the error code and message.
   *
   * @param req   the generator request.
   * @param resp  the generator response.
   *
   * @throws GeneratorException  Any error raised by a generator class (reflection, error in code, etc.).
   * @throws IOException   Only used if the method needs to be able to write content
   *                       directly to the client AND if the exception should result
   *                       in a 'server error' response.
   * @throws DatabaseException if there is a database issue when running the generator
   */
  void process(GeneratorRequest req, GeneratorResponse resp) throws GeneratorException, DatabaseException, IOException;

  /**
   * Process for Berlioz. Uses the service loader to find the appropriate adaptor
   * to convert the request and response, then processes the request.
   */
  @Override
  @SuppressWarnings("null") // GeneratorStatus cannot be null!!!
  default void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    final ServiceLoader<BerliozAdaptor> loader = java.util.ServiceLoader.load(BerliozAdaptor.class);
    Iterator<BerliozAdaptor> adaptors = loader.iterator();
    if (adaptors.hasNext()) {
      BerliozAdaptor adaptor = adaptors.next();

      // Convert request
      GeneratorRequest request = adaptor.toRequest(req);
      GeneratorResponse response = adaptor.toResponse(xml);

      // Check required parameters (if missing, report an error and do not process)
      ErrorID error = RequireErrorID.check(this, request);
      if (error != null) {
        xml.openElement("error");
        xml.attribute("id", GeneratorErrors.format(error.id()));
        xml.element("message", error.message());
        xml.closeElement();
        req.setStatus(ContentStatus.BAD_REQUEST);
        return;
      }

      try {
        boolean hasPermission = adaptor.hasPermission(this, request);
        if (!hasPermission) {
          req.setStatus(ContentStatus.FORBIDDEN);
          return;
        }

        // Process request
        process(request, response);

        GeneratorStatus status = response.getStatus();
        if (status == GeneratorStatus.ACCEPTED) {
          req.setStatus(ContentStatus.ACCEPTED);
        } else if (status == GeneratorStatus.CREATED) {
          req.setStatus(ContentStatus.CREATED);
        } else if (status == GeneratorStatus.BAD_REQUEST) {
          req.setStatus(ContentStatus.BAD_REQUEST);
        } else if (status == GeneratorStatus.SERVER_ERROR) {
          req.setStatus(ContentStatus.INTERNAL_SERVER_ERROR);
        }

        error = response.getErrorID();
        if (error != null) {
          xml.openElement("error");
          xml.attribute("id", GeneratorErrors.format(error.id()));
          xml.element("message", response.getMessage());
          xml.closeElement();
        }
      } catch (GeneratorException | DatabaseException ex) {
        throw new BerliozException("A generator or database exception occurred", ex);
      } catch (Exception ex) {
        req.setAttribute("javax.servlet.error.exception", ex);
        req.setAttribute("javax.servlet.error.exception_type", ex.getClass());
        throw ex;
      }
    }
  }

}
