package com.obvavik.db.util;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads and writes labels: those of an XLink are the values of its property "label", those of a URI
 * are a comma-separated list.
 */
@NonNullByDefault
public final class Labels {

  /** The name of the XLink property holding the labels. */
  private static final String LABEL = "label";

  private Labels() {}

  /**
   * Returns the labels of an XLink.
   *
   * @param xlink The XLink
   * @return the labels in stored order, empty if there are none
   */
  public static String[] getLabels(XLink xlink) {
    List<String> labels = ObjectProperties.toMap(xlink.getProperties()).get(LABEL);
    return labels == null ? new String[0] : labels.toArray(new String[0]);
  }

  /**
   * Replaces the labels of an XLink.
   *
   * @param xlink  The XLink
   * @param labels The labels; blank and repeated labels are left out
   */
  public static void setLabels(XLink xlink, String @Nullable [] labels) {
    ObjectProperties.setXLinkProperty(xlink, LABEL, clean(labels == null ? List.of() : Arrays.asList(labels)));
  }

  /**
   * Adds labels to those of an XLink.
   *
   * @param xlink  The XLink
   * @param labels The labels to add (may be <code>null</code>); labels already there are kept once
   */
  public static void addLabels(XLink xlink, String @Nullable [] labels) {
    if (labels == null) return;
    List<String> all = new ArrayList<>(Arrays.asList(getLabels(xlink)));
    all.addAll(Arrays.asList(labels));
    ObjectProperties.setXLinkProperty(xlink, LABEL, clean(all));
  }

  /**
   * Replaces the labels of a URI.
   *
   * @param uri    The URI
   * @param labels The labels; blank and repeated labels are left out
   */
  public static void setLabels(URI uri, String @Nullable [] labels) {
    List<String> cleaned = clean(labels == null ? List.of() : Arrays.asList(labels));
    uri.setLabels(cleaned.isEmpty() ? null : String.join(",", cleaned));
  }

  private static List<String> clean(Collection<@Nullable String> labels) {
    Set<String> cleaned = new LinkedHashSet<>();
    for (String label : labels) {
      if (label != null && !label.isBlank()) cleaned.add(label.trim());
    }
    return new ArrayList<>(cleaned);
  }

}
