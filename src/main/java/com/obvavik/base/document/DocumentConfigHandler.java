/*
 * Reads a document configuration XML through SAX callbacks and writes it back out with toXML, with
 * publish targets filtered by role. While the xml field is non-null, startElement, characters and
 * endElement copy the parsed markup into it, so whole creation, editor, role and target elements
 * are kept as XML strings; endElement then stores each string in its field and clears the writer.
 * Labels and publish actions are built as objects instead. startDocument only resets creation, so
 * editors, actions, roles, labels and override targets from an earlier parse with the same handler
 * are kept, and an override="true" attribute clears what was gathered before.
 */
package com.obvavik.base.document;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentConfigHandler extends DefaultHandler {

  private static final String CREATION_ELEMENT      = "creation";

  private static final String DISABLED_ATTRIBUTE    = "disabled";

  private static final String EDITING_ELEMENT       = "editing";

  private static final String EDITOR_ELEMENT        = "editor";

  private static final String LABELING_ELEMENT      = "labeling";
  private static final String LABELS_ELEMENT        = "labels";
  private static final String LABEL_ELEMENT         = "label";
  private static final String ROLES_ELEMENT         = "roles";
  private static final String ROLE_ELEMENT          = "role";

  private static final String DESCRIPTION_ATTRIBUTE = "description";
  private static final String FRAG_TYPES_ATTRIBUTE  = "fragmenttypes";
  private static final String TYPE_ATTRIBUTE        = "type";

  private static final String PUBLISHING_ELEMENT    = "publishing";

  private static final String OVERRIDE_ATTRIBUTE    = "override";
  private static final String ACTION_ELEMENT        = "action";
  private static final String TARGET_ELEMENT        = "target";
  private static final String NAME_ATTRIBUTE        = "name";
  private static final String SOURCE_ELEMENT        = "source";
  private static final String EXTENSION_ATTRIBUTE   = "extension";
  private static final String DOCUMENT_TYPE_ATTRIBUTE = "document-type";

  private static final String COLOR_ATTRIBUTE = "color";

  /**
   * Set once a document-config element is seen; then actions get a default psml source, and toXML
   * wraps its output in document-config and adds the creation, editing and labeling sections.
   */
  private boolean isDocumentConfig = false;

  /**
   * XMLWriter
   */
  private XMLWriter xml = null;

  /* Start Publishing */
  private boolean inPublishing = true;

  /**
   * True whenever a creation element was seen, including a disabled one.
   */
  private boolean creationFound = false;

  /**
   * Flag for use by caller
   */
  private boolean overrideLabeling = false;

  /**
   * Flag for use by caller
   */
  private boolean overridePublishing = false;
  /**
   * Read from the editing element's override attribute and written back by toXML.
   */
  private boolean overrideEditing = false;

  /**
   * Targets marked as overriding, as "type:name"
   */
  private List<String> overrideTargets = new ArrayList<String>();

  /**
   * Non-null only between an action's start and end tags; target and source elements are handled
   * only while it is set.
   */
  private PublishAction currentAction = null;
  /* End Publishing */

  private LabelType currentLabelType = null;

  /**
   * PublishTargets
   */
  private List<PublishAction> actions;

  /**
   * Labels gathered inside the current labeling element; reset at each labeling start and merged
   * into labelConfig at its end.
   */
  private LabelConfig myLabels = null;

  /**
   * Creation XML
   */
  private String creation;

  /**
   * Role of the current target
   */
  private String currentTargetRole = null;

  /**
   * Editors
   */
  private List<String> editing;

  /**
   * Roles
   */
  private List<String> roles = new ArrayList<String>();

  /**
   * Labels
   */
  private LabelConfig labelConfig;

  /**
   * Used as the document-type of the default source of each action, with "default" in its place
   * when empty.
   */
  private final String doctype;

  DocumentConfigHandler() {
    this(null, null, null);
  }

  DocumentConfigHandler(List<String> overrideTargets) {
    this(null, null, overrideTargets);
  }

  public DocumentConfigHandler(final LabelConfig labels, final String documenttype) {
    this(labels, documenttype, null);
  }

  DocumentConfigHandler(final LabelConfig labels, final String documenttype, List<String> overrideTargets) {
    this.doctype = documenttype;
    this.creation    = null;
    this.editing     = new ArrayList<String>();
    this.actions     = new ArrayList<PublishAction>();
    // A new LabelConfig is built from the given one rather than keeping the caller's object.
    this.labelConfig = labels == null? null : new LabelConfig(labels);
    // Copied into a new list, so targets added while parsing do not change the caller's list.
    this.overrideTargets = overrideTargets == null ? new ArrayList<String>() : new ArrayList<String>(overrideTargets);
  }

  @Override
  public void startDocument() {
    // Only creation is reset; the other collected values stay from any earlier parse with this
    // handler.
    this.creation = null;
  }

  boolean creationWasFound() {
    return this.creationFound;
  }

  boolean overridePublishing() {
    return this.overridePublishing;
  }

  boolean overrideLabeling() {
    return this.overrideLabeling;
  }

  /**
   * Returns the live list, so targets marked as overriding during parsing show up in it.
   */
  public List<String> overrideTargets() {
    return this.overrideTargets;
  }

  void setOverrideTargets(List<String> targets) {
    this.overrideTargets = new ArrayList<String>(targets);
  }

  public String getCreation() {
    return this.creation;
  }

  List<PublishAction> getPublishActions() {
    return this.actions;
  }

  public List<String> getEditing() {
    return this.editing;
  }

  public List<String> getRoles() {
    return this.roles;
  }

  LabelConfig getLabelConfig() {
    return this.labelConfig;
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {

    if ("document-config".equals(lName)) {
      this.isDocumentConfig = true;
    }

    if (CREATION_ELEMENT.equals(lName)) {

      // creation
      this.creationFound = true;
      // A disabled creation is stored as an empty string rather than captured, so getCreation can
      // tell it apart from no creation element, which leaves null.
      if (!"true".equals(atts.getValue(DISABLED_ATTRIBUTE))) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else {
        this.creation = "";
      }
    } else if (EDITING_ELEMENT.equals(lName)) {

      // editors
      this.overrideEditing = "true".equals(atts.getValue(OVERRIDE_ATTRIBUTE));
      // An overriding editing element drops the editors gathered from earlier parses.
      if (this.overrideEditing) {
        this.editing.clear();
      }
    } else if (EDITOR_ELEMENT.equals(lName)) {

      // Starts a capture; the opening tag itself is written by the block at the end of this
      // method, so the stored string holds the whole editor element.
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else if (PUBLISHING_ELEMENT.equals(lName)) {

      // Start Publishing
      this.inPublishing = true;
      // An overriding publishing element drops the actions gathered before it.
      this.overridePublishing = "true".equals(atts.getValue(OVERRIDE_ATTRIBUTE));
      if (this.overridePublishing) {
        this.actions.clear();
      }

    } else if (this.inPublishing && ACTION_ELEMENT.equals(lName)) {

      this.currentAction = new PublishAction();
      this.currentAction.type = atts.getValue(TYPE_ATTRIBUTE);
      // If looking at document-config defaults, set source to psml
      if (this.isDocumentConfig) {
        // Default source for actions under document-config: type "document", extension "psml", and
        // the handler's doctype; with a null doctype the document-type is "default". A later
        // source element can overwrite these keys.
        currentAction.setSource("document", "psml", Strings.isEmpty(this.doctype)? "default" : this.doctype);
      }

    } else if (this.currentAction != null && TARGET_ELEMENT.equals(lName)) {

      String name = atts.getValue(NAME_ATTRIBUTE);
      // Key is "type:name", e.g. action "publish" with target "web" gives "publish:web". A key
      // already listed is skipped: no capture starts, so endElement, which needs xml to be
      // non-null, adds no target.
      if (!this.overrideTargets.contains(this.currentAction.type+":"+name)) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
        this.currentTargetRole = atts.getValue("role");
        String override = atts.getValue(OVERRIDE_ATTRIBUTE);
        // The key is added after the capture starts, so the overriding target itself is kept and
        // only later targets with the same key are skipped.
        if ("true".equals(override)) this.overrideTargets.add(this.currentAction.type+":"+name);
      }

    } else if (this.currentAction != null && SOURCE_ELEMENT.equals(lName)) {

      this.currentAction.setSource(atts.getValue(TYPE_ATTRIBUTE), atts.getValue(EXTENSION_ATTRIBUTE), atts.getValue(DOCUMENT_TYPE_ATTRIBUTE));

    } else if (LABELING_ELEMENT.equals(lName)) {

      // Start Labelling
      this.overrideLabeling = "true".equals(atts.getValue(OVERRIDE_ATTRIBUTE));
      this.myLabels = null;
      // A new empty LabelConfig is used when none was given or when labeling overrides, which
      // discards the earlier labels.
      if (this.labelConfig == null || this.overrideLabeling) {
        // If override, delete all existing labels
        this.labelConfig = new LabelConfig("");
      }

    } else if (LABELS_ELEMENT.equals(lName)) {

      // The type attribute becomes an enum constant name, e.g. "some-type" gives "SOME_TYPE"; a
      // missing attribute throws NullPointerException and an unknown name throws
      // IllegalArgumentException.
      this.currentLabelType = LabelType.valueOf(atts.getValue(TYPE_ATTRIBUTE).toUpperCase().replace('-',  '_'));

    } else if (this.labelConfig != null && this.currentLabelType != null && LABEL_ELEMENT.equals(lName)) {

      String name = atts.getValue(NAME_ATTRIBUTE);
      String description = atts.getValue(DESCRIPTION_ATTRIBUTE);
      String color = atts.getValue(COLOR_ATTRIBUTE);
      String fragmenttypes = atts.getValue(FRAG_TYPES_ATTRIBUTE);
      LabelInfo label = new LabelInfo(name, description, fragmenttypes);
      label.setColor(color);
      if (this.myLabels == null) {
        this.myLabels = new LabelConfig("");
      }
      this.myLabels.add(this.currentLabelType, label, false);

    } else if (ROLES_ELEMENT.equals(lName)) {

      // A roles element replaces any roles gathered before it.
      this.roles.clear();

    } else if (ROLE_ELEMENT.equals(lName)) {

      this.xml = new XMLStringWriter(XML.NamespaceAware.No);

    }

    // While capturing, every element is copied with its attributes under their local names,
    // including the element that started the capture.
    if (this.xml != null) {
      try {
        this.xml.openElement(lName);
        // write attribute
        for (int i = 0; i < atts.getLength(); i++) {
          this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + lName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    if (this.xml != null) {
      try {
        // Closed before the string is taken below, so the captured XML includes the end tag of the
        // element that started the capture.
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element " + lName, ex);
      }
    }

    if (CREATION_ELEMENT.equals(lName)) {

      if (this.xml != null) {
        // Only set when capturing; for a disabled creation the empty string set at start stays.
        this.creation = this.xml.toString();
      }

      this.xml = null;

    } else if (PUBLISHING_ELEMENT.equals(lName)) {

      this.inPublishing = false;

    } else if (LABELING_ELEMENT.equals(lName)) {

      // Merged only at the end of labeling, after any override has already replaced labelConfig.
      if (this.myLabels != null) {
        this.labelConfig.addAll(this.myLabels);
      }

    } else if (EDITOR_ELEMENT.equals(lName)) {

      if (this.xml != null)
        this.editing.add(this.xml.toString());

      this.xml = null;

    } else if (ROLE_ELEMENT.equals(lName)) {

      if (this.xml != null)
        this.roles.add(this.xml.toString());

      this.xml = null;

    } else if (this.currentAction != null && ACTION_ELEMENT.equals(lName)) {

      // An action is added even with no targets; PublishAction.toXML then writes nothing for it.
      this.actions.add(this.currentAction);
      this.currentAction = null;

    } else if (this.currentAction != null && TARGET_ELEMENT.equals(lName) && this.xml != null) {

      // A skipped target never started a capture, so xml is null here and the branch is not taken.
      this.currentAction.addTarget(this.xml.toString(),this.currentTargetRole);
      this.xml = null;
      this.currentTargetRole = null;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text is kept only during a capture; text elsewhere is ignored.
    if (this.xml != null)
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
  }

  /**
   * Write config as XML.
   *
   * @param xml    The XMLWriter
   * @param role   The role used to filter publish targets
   *
   * @throws IOException
   */
  public void toXML(XMLWriter xml, com.obvavik.db.model.Role role) throws IOException {

    // The creation, editing and labeling sections are written only for a document-config; roles
    // and publishing are always written.
    if (this.isDocumentConfig) {

      xml.openElement("document-config");

      // Captured strings are written back as raw XML.
      if (this.creation != null)
        xml.writeXML(this.creation);

      // Start Editors
      xml.openElement(EDITING_ELEMENT);
      if (this.overrideEditing) {
        xml.attribute(OVERRIDE_ATTRIBUTE, "true");
      }
      for (String editor : this.editing) {

        xml.writeXML(editor);
      }
      xml.closeElement();

      xml.openElement(LABELING_ELEMENT);
      if (this.overrideLabeling) {
        xml.attribute(OVERRIDE_ATTRIBUTE, "true");
      }
      // Start Labels
      if (this.labelConfig != null)
      for (LabelType type : this.labelConfig.getTypes()) {
        xml.openElement(LABELS_ELEMENT);
        xml.attribute(TYPE_ATTRIBUTE, type.key());

        for (LabelInfo info : this.labelConfig.getLabelInfos(type)) {
          xml.openElement(LABEL_ELEMENT);
          xml.attribute(NAME_ATTRIBUTE, info.name());
          if (info.description() != null)
            xml.attribute(DESCRIPTION_ATTRIBUTE, info.description());
          if (info.fragmenttypes() != null)
            xml.attribute(FRAG_TYPES_ATTRIBUTE, info.fragmenttypes());
          if (info.getColor() != null) {
            xml.attribute(COLOR_ATTRIBUTE, info.getColor());
          }
          xml.closeElement();
        }
        xml.closeElement();
      }
      xml.closeElement();
    }

    // Write out roles
    xml.openElement("roles");
    for (String r : this.roles) {
      xml.writeXML(r);
    }
    xml.closeElement();

    xml.openElement("publishing");
    if (this.overridePublishing) {
      xml.attribute(OVERRIDE_ATTRIBUTE, "true");
    }
    // Each action filters its own targets against the given role and may write nothing.
    for (PublishAction action : this.actions) {
      action.toXML(xml, role);
    }
    xml.closeElement();

    if (this.isDocumentConfig) {
      xml.closeElement();
    }

  }

  /**
   * One publish action: its type, optional source attributes, the captured target XML strings, and
   * an optional role for each target.
   */
  public static class PublishAction {

    private String type;
    private Map<String, String> source = new HashMap<String, String>();
    private List<String> targets = new ArrayList<String>();
    /**
     * Keyed by the target's XML string, so two identical targets share one role entry.
     */
    private Map<String, Role>targetRoles = new HashMap<String, Role>();

    @Override
    public String toString() {
      return this.type;
    }

    public String getType() {
      return this.type;
    }

    void addTarget(String xml, String role) {
      targets.add(xml);
      // Only these three role names restrict a target; any other or missing role leaves it open to
      // all.
      Role r = "manager".equals(role) ? Role.MANAGER:
         "contributor".equals(role) ? Role.CONTRIBUTOR:
         "approver".equals(role) ? Role.APPROVER:
            null;
      if (r != null)
       targetRoles.put(xml, r);
    }

    void setSource(String stype, String extension, String doctype) {
      // Nothing is stored without a source type. Keys are overwritten but never removed, so a
      // source element with only type="x" after the default keeps extension "psml".
      if (!Strings.isEmpty(stype)) {
        this.source.put("type", stype);
        if (!Strings.isEmpty(extension))
          this.source.put("extension", extension);
        if (!Strings.isEmpty(doctype))
          this.source.put("document-type", doctype);
          
      }
    }

    public void toXML(XMLWriter xml, com.obvavik.db.model.Role role) throws IOException {

      // A target is kept when it has no role, when no role is given, or when the given role equals
      // or outranks it. E.g. a manager target viewed as contributor:
      // firstHigherOrEquals(CONTRIBUTOR, MANAGER) is false, so it is skipped.
      List<String>tempTargets = new ArrayList<String>();
      for (String target : targets) {
        Role targetRole = this.targetRoles.get(target);
        if (targetRole != null && role != null) {
          if (targetRole != role && !firstHigherOrEquals(role, targetRole)) {
            continue;
          }
        }
        tempTargets.add(target);
      }

      // No action element is written when every target was filtered out.
      if (tempTargets.isEmpty())
        return;

      xml.openElement(ACTION_ELEMENT);
      xml.attribute(TYPE_ATTRIBUTE, this.type);

      if (this.source.containsKey("type")) {
        xml.openElement(SOURCE_ELEMENT);
        xml.attribute(TYPE_ATTRIBUTE, this.source.get("type"));
        if (this.source.containsKey("extension"))
          xml.attribute(EXTENSION_ATTRIBUTE, this.source.get("extension"));
        if (this.source.containsKey("document-type"))
          xml.attribute(DOCUMENT_TYPE_ATTRIBUTE, this.source.get("document-type"));
        xml.closeElement();
      }

      for (String target : tempTargets) {
        xml.writeXML(target);
      }
      xml.closeElement();
    }

    private boolean firstHigherOrEquals(Role first, Role second) {
      // Ranks APPROVER above MANAGER above CONTRIBUTOR; e.g. (MANAGER, CONTRIBUTOR) gives true. A
      // first role outside these three always gives false.
      if (first == Role.APPROVER) return true;
      else if (first == Role.MANAGER && second != Role.APPROVER) return true;
      else if (first == Role.CONTRIBUTOR && second != Role.APPROVER && second != Role.MANAGER) return true;
      return false;
    }

    /**
     * A null type matches every action, a null ext skips the extension check, and a null dtype
     * skips the document-type check. E.g. source {document, psml, default} with ("document",
     * "psml", "report") gives false.
     */
    boolean matchesSource(String type, String ext, String dtype) {

      // rule applies to everything
      if (type == null)
        return true;

      // An action whose source has no type fails every non-null type.
      if (!type.equals(source.get("type")))
        return false;

      if (ext != null) {
        String extension = source.get("extension");
        if (!ext.equals(extension))
          return false;
      }

      if (dtype != null) {
        String documenttype = source.get("document-type");

        // If document type not set, it is assumed to apply to any
        if (documenttype == null)
          return true;

        // If document type set, it must match the fragment type
        return documenttype.equals(dtype);

      }

      return true;
    }

  }

}
