/*
 * Implements the fragment details loader with no fragment data: every per-fragment lookup and the
 * structure modified date return null, and getFragments returns a new empty list each call, so the
 * loader reports no fragments.
 */
package com.obvavik.base.document;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A simple fragment loader that only provides metadata information.
 *
 */
public class MetadataFragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {

  @Override
  public String getModifiedDate(String fragmentId) {
    return null;
  }

  @Override
  public String getStructureModifiedDate() {
    return null;
  }

  @Override
  public String getFragmentContent(String fragmentId) {
    return null;
  }

  @Override
  public String getLocatorContent(String fragmentId) {
    return null;
  }

  @Override
  public Collection<String> getFragments() {
    return new ArrayList<>();
  }

  @Override
  public String getLabels(String fragmentId) {
    return null;
  }

}
