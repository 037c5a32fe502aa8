/*
 * Collects, in document order, the id attribute values of fragment-ref and fragment elements as a
 * SAX parse feeds start-element events; callers read the list once parsing ends.
 */
package com.obvavik.base.util;

import com.obvavik.base.document.PSMLContentUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FragmentIDsLoader extends DefaultHandler {

  /**
   * The name of the <code>id</code> attribute.
   */
  private static final String ID_ATTRIBUTE = "id";

  /**
   * All the fragment IDs found
   */
  private final List<String> fragmentIDs = new ArrayList<>();

  @Override
  public void startElement(String uri, @Nullable String localName, String qName, Attributes atts) throws SAXException {
    // Falls back to the qualified name when the parser reports no local name, as
    // non-namespace-aware parsers do.
    String element = localName != null && !localName.isEmpty()? localName : qName;
    if ("fragment-ref".equalsIgnoreCase(element) || PSMLContentUtils.isFragmentElement(element)) {
      String id = atts.getValue(ID_ATTRIBUTE);
      // Elements without an id are skipped; duplicate ids are kept.
      if (id != null)
        this.fragmentIDs.add(id);
    }
  }

  /**
   * Returns the same list that parsing appends to.
   */
  public List<String> getFragmentIDs(){
    return this.fragmentIDs;
  }
}
