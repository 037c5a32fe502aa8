package com.obvavik.base.util;

import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class resolves entities with a <code>ps://</code> system ID from the classpath.
 *
 */
public final class ValidationEntityResolver implements EntityResolver {

  @Override
  @SuppressWarnings("null")
  public @Nullable InputSource resolveEntity(String publicId, String systemId) {
    if (systemId.startsWith("ps://")) {
      return new InputSource(ValidationEntityResolver.class.getResourceAsStream('/'+systemId.substring(5)));
    }
    return null;
  }

}
