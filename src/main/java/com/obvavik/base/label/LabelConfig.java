package com.obvavik.base.label;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A wrapper for content labels configuration.
 *
 */
public final class LabelConfig implements XMLWritable, UniversallyPrintable {

  protected enum Scope { SERVER, PROJECT, GROUP, DOCUMENT }

  /**
   * The labels organised by content expression type.
   */
  private final Map<LabelType, List<LabelInfo>> config = new LinkedHashMap<>();

  /**
   * The owner of these labels.
   */
  private final @Nullable String owner;

  /**
   * The type of document for which labels are defined.
   */
  private @Nullable String documenttype;

  /**
   * The when this configuration was last updated (all configurations).
   */
  private long updated = -1;

  /**
   * The scope of these labels.
   */
  private Scope scope = Scope.SERVER;

  /**
   * Creates a new empty label config.
   *
   * @param owner The path to the owner directory of the labels.
   */
  public LabelConfig(String owner) {
    this.owner = owner;
  }

  /**
   * Creates a new label config with a copy of all configurations available in {@code labels}.
   *
   * @param labels the source of labels to copy.
   */
  public LabelConfig(LabelConfig labels) {
    Objects.requireNonNull(labels, "Cannot copy a null Label Config");
    this.owner = labels.owner;
    this.scope = labels.scope;
    this.documenttype = labels.documenttype;
    this.updated = labels.updated;
    for (LabelType type : labels.config.keySet()) {
      Collection<LabelInfo> labs = labels.config.get(type);
      this.config.put(type, new ArrayList<>(labs));
    }
  }

  /**
   * Set (that is replace) the list of labels for the specified content type.
   *
   * @param type   The content type.
   * @param labels The list of labels for the specified content type.
   */
  public void set(LabelType type, Collection<LabelInfo> labels) {
    Objects.requireNonNull(type, "Label type is required");
    List<LabelInfo> current = this.config.get(type);
    if (current == null) {
      current = new ArrayList<>();
      this.config.put(type, current);
    } else {
      current.clear();
    }
    current.addAll(labels);
  }

  /**
   * Add label to the list of labels for the specified content type. If a label with the same name
   * is already defined, it is removed.
   *
   * @param type  The content type.
   * @param label The label to add.
   */
  public void add(LabelType type, LabelInfo label) {
    add(type, label, true);
  }

  /**
   * Add label to the list of labels for the specified content type.
   *
   * @param type      The content type.
   * @param label     The label to add.
   * @param overwrite Whether to remove an existing label with the same name first.
   */
  public void add(LabelType type, LabelInfo label, boolean overwrite) {
    Objects.requireNonNull(type, "Label type is required");
    List<LabelInfo> labels = this.config.get(type);
    if (labels == null) {
      labels = new ArrayList<>();
      this.config.put(type, labels);
    } else if (overwrite) {
      labels.remove(new LabelInfo(label.name(), null));
    }
    labels.add(label);
  }

  /**
   * Add all the labels from another config to this one.
   *
   * <p>If a label with same name is already defined, it is overwritten.
   *
   * @param config The label config to merge with this one.
   */
  public void addAll(LabelConfig config) {
    Objects.requireNonNull(config, "Label config is required");
    for (LabelType type : config.getTypes()) {
      List<LabelInfo> labels = this.config.get(type);
      if (labels == null) {
        labels = new ArrayList<>();
        this.config.put(type, labels);
      } else {
        for (LabelInfo label : config.getLabelInfos(type)) {
          labels.remove(new LabelInfo(label.name(), null));
        }
      }
      labels.addAll(config.getLabelInfos(type));
    }
  }

  /**
   * Remove label from the list of labels for the specified content type.
   *
   * @param type The content type.
   * @param name The name of label to remove.
   */
  public void remove(LabelType type, String name) {
    List<LabelInfo> labels = this.config.get(type);
    if (labels != null) {
      labels.remove(new LabelInfo(name, null));
    }
  }

  /**
   * @return the types of expression available in this configuration.
   */
  public Set<LabelType> getTypes() {
    return this.config.keySet();
  }

  /**
   * @return the list of labels for the specified content type.
   *
   * @param type The expression type
   */
  public List<LabelInfo> getLabelInfos(LabelType type) {
    return this.config.get(type);
  }

  /**
   * @return the owner of these labels ("default" is the server/default labels)
   */
  public @Nullable String getOwner() {
    return this.owner;
  }

  /**
   * @return the scope of these labels.
   */
  protected Scope getScope() {
    return this.scope;
  }

  /**
   * Update the scope of these labels.
   *
   * @param scope The new scope.
   */
  protected void setScope(Scope scope) {
    this.scope = scope;
  }

  /**
   * Define when this configuration was last updated.
   *
   * @param updated the time when this configuration was last updated.
   */
  public void setUpdated(long updated) {
    this.updated = updated;
  }

  /**
   * Return when this configuration was last updated.
   *
   * @return the time when this configuration was last updated.
   */
  public Date getUpdated() {
    return new Date(this.updated);
  }

  /**
   * @return <code>true</code> if there are no labels in this config;  <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return this.config.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    toXML(xml, false);
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, null);
  }

  /**
   * Serialises this label config as an XML fragment.
   *
   * <pre><code>
   * &lt;label-config scope=""&gt;
   *   &lt;labels type=""&gt;
   *     &lt;label name="" color="" description=""/&gt;
   *   &lt;/labels&gt;
   * &lt;/label-config&gt;
   * </code></pre>
   *
   * @param xml  the XML writer to use for serialisation
   * @param save Indicates wheter this content is meant to be saved to an XML file; if
   *             <code>true</code> the scope, template, documenttype and updated attributes
   *             are not serialised to the label-config element.
   *
   * @throws IOException If thrown by the XML writer.
   */
  public void toXML(XMLWriter xml, boolean save) throws IOException {
    xml.openElement("label-config", true);
    if (!save) {
      xml.attribute("scope", this.scope.name().toLowerCase());
      if (this.owner != null)
        xml.attribute("template", this.owner);
      if (this.documenttype != null)
        xml.attribute("documenttype", this.documenttype);
      if (this.updated != -1)
        xml.attribute("updated", ISO8601.format(this.updated, ISO8601.DATETIME));
    }
    for (Map.Entry<LabelType, List<LabelInfo>> entry : this.config.entrySet()) {
      xml.openElement("labels", true);
      xml.attribute("type", entry.getKey().key());
      for (LabelInfo info : entry.getValue()) {
        info.toXML(xml);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Prints this label config, limited to the specified label types if any are given.
   *
   * @param out   the output printer
   * @param types the label types to include, or <code>null</code> for all
   */
  public void print(OutputPrinter out, @Nullable Collection<LabelType> types) {
    out.startObject("label-config");
    out.field("scope", this.scope.name().toLowerCase());
    if (this.owner != null)
      out.field("template", this.owner);
    if (this.documenttype != null)
      out.field("documenttype", this.documenttype);
    if (this.updated != -1)
      out.field("updated", ISO8601.format(this.updated, ISO8601.DATETIME));

    out.startCollection("label-types", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<LabelType, List<LabelInfo>> entry : this.config.entrySet()) {
      if (types == null || types.contains(entry.getKey())) {
        out.startObject("labels");
        out.field("type", entry.getKey().key());
        out.startCollection("labels", OutputPrinter.CollectionOption.JSON_ONLY);
        for (LabelInfo info : entry.getValue()) {
          info.print(out);
        }
        out.endCollection();
        out.endObject();
      }
    }
    out.endCollection();

    out.endObject();
  }

}
