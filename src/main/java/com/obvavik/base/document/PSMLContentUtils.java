/*
 * Recognises PSML fragment element names and reads or writes a "ps-type" entry in an XLink's
 * property text. Reading scans the raw properties string directly, while writing goes through
 * ObjectProperties.
 */
package com.obvavik.base.document;

import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PSMLContentUtils {

  private PSMLContentUtils() {}

  public static final String STRUCTURE_FRAGMENT_ELEMENT_NAME = "fragment-ref";
  /**
   * Anchored to the start of the text, so it only matches when the text begins with "<" and one of
   * the four fragment names.
   */
  public static final Pattern FRAGMENT_PATTERN = Pattern.compile("^<(fragment|media-fragment|xref-fragment|properties-fragment)");

  public static boolean isMediaFragmentElement(String name) {
    return "media-fragment".equals(name);
  }

  public static boolean isFragmentElement(String name) {
    return "fragment".equals(name) ||
            "xref-fragment".equals(name) ||
    		"properties-fragment".equals(name) ||
    		isMediaFragmentElement(name);
  }

  public static String getFragmentType(XLink edit) {
    String props = edit == null ? null : edit.getProperties();
    if (props == null) return null;
    // The lazy group stops at the first "|", so "ps-type=note|x=1|" yields "note"; without a
    // closing "|" nothing is found and null is returned.
    Pattern p = Pattern.compile("ps-type=(.*?)\\|");
    Matcher m = p.matcher(props);
    if (!m.find()) return null;
    return m.group(1);
  }

  public static void setFragmentType(XLink edit, String type) {
    // A null link or type leaves the properties unchanged.
    if (edit == null || type == null) return;
    ObjectProperties.setXLinkProperty(edit, "ps-type", Collections.singletonList(type));
  }
}
