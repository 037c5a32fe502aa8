/*
 * Holds the configuration for one URL type (owner, title, update time, scope, domains, media
 * types, labels and publish actions) and writes it out through an OutputPrinter. The lists are
 * filled by add methods that ignore null, and all but addLabels also skip duplicates; the clear
 * methods let URLConfigHandler reset a part before reloading it. print writes a "url-config"
 * object with a "creation" section, an optional "labeling" section and the publishing block from
 * printPublishing. That block passes the caller's role to each PublishAction, which uses it to
 * filter its targets.
 */
package com.obvavik.base.url;

import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.Attributes;

/**
 * The object giving base information and configuration on a url.
 */
public final class URLConfig implements UniversallyPrintable {

  /**
   * Only written out as the lowercased "scope" field; every new config starts as SERVER and the
   * copy constructor carries the value over.
   */
  protected static enum Scope {
    SERVER,
    PROJECT,
    GROUP,
    DOCUMENT;
  }

  /**
   * Normally one would expect a template here, this set the ownership of where the config is from
   */
  private final @Nullable String owner;
  
  /**
   * Also becomes the source "url-type" of each PublishAction that URLConfigHandler creates for
   * this config.
   */
  private final @Nullable String urlType;
  
  private @Nullable String title;

  /**
   * -1 means never set, and print then leaves out "updated"; getUpdated would still return a Date
   * one millisecond before the epoch.
   */
  private long updated = -1;
  
  private Scope scope = Scope.SERVER;

  private final List<String> domains = new ArrayList<>();
  private final List<String> mediatypes = new ArrayList<>();
  private final List<LabelInfo> labels = new ArrayList<>();
  private final List<URLConfig.PublishAction> publishing = new ArrayList<>();
  /**
   * Only written, as "override", when true.
   */
  private boolean publishingOverride = false;

  public URLConfig(String owner, String type) {
    this.owner = owner;
    this.urlType = type;
  }
  
  /**
   * The four lists are copied into this object's own lists, so adding to or clearing the copy
   * leaves the source alone, but the LabelInfo and PublishAction elements are shared between both.
   */
  public URLConfig(URLConfig config) { 
    Objects.requireNonNull(config, "Cannot copy a null URL Config");
    this.owner = config.owner;
    this.scope = config.scope;
    this.urlType = config.urlType;
    this.updated = config.updated;
    this.title = config.title;
    this.labels.addAll(config.labels);
    this.domains.addAll(config.domains);
    this.mediatypes.addAll(config.mediatypes);
    this.publishing.addAll(config.publishing);
    this.publishingOverride = config.publishingOverride;
  }

  public @Nullable String getURLType() {
    return this.urlType;
  }

  /**
   * Unlike addLabel, this adds every entry without a duplicate check; a null list adds nothing.
   */
  public void addLabels(@Nullable List<LabelInfo> labels) {
    if (labels != null)
      this.labels.addAll(labels);
  }

  public void addLabel(@Nullable LabelInfo label) {
    // The duplicate check relies on LabelInfo's equals.
    if (label != null && !this.labels.contains(label)) {
      this.labels.add(label);
    }
  }

  public void clearLabels() {
    this.labels.clear();
  }

  public void clearActions() {
    this.publishing.clear();
  }

  public void clearDomains() {
    this.domains.clear();
  }

  public void clearMediatypes() {
    this.mediatypes.clear();
  }

  public void addDomain(@Nullable String domain) {
    if (domain != null && !this.domains.contains(domain))
      this.domains.add(domain);
  }

  public void addMediatype(@Nullable String mediatype) {
    if (mediatype != null && !this.mediatypes.contains(mediatype))
      this.mediatypes.add(mediatype);
  }

  /**
   * PublishAction does not override equals, so contains only rejects the very same instance, not
   * an action with the same type.
   */
  public void addPublishAction(URLConfig.@Nullable PublishAction action) {
    if (action != null && !this.publishing.contains(action))
      this.publishing.add(action);
  }

  public void setPublishingOverride(boolean override) {
    this.publishingOverride = override;
  }

  /**
   * Returns a read-only view, so callers see later additions and clears of the underlying list.
   */
  public List<String> getDomains() {
    return Collections.unmodifiableList(this.domains);
  }

  public List<String> getMediatypes() {
    return Collections.unmodifiableList(this.mediatypes);
  }

  void setTitle(@Nullable String title) {
    this.title = title;
  }

  Scope getScope() {
    return this.scope;
  }

  void setScope(Scope scope) {
    this.scope = scope;
  }

  public void setUpdated(long updated) {
    this.updated = updated;
  }

  /**
   * Retrieves the date and time at which this config
   * was last updated.
   *
   * @return The date and time of the last update of the config.
   */
  public Date getUpdated() {
    return new Date(this.updated);
  }

  /**
   * Builds a new list holding only the label names, in insertion order.
   */
  public List<String> getLabels() {
    return this.labels.stream().map(LabelInfo::name).collect(Collectors.toList());
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, null);
  }
  
  /**
   * A null role disables the target filtering in PublishAction.print, so every target is written.
   */
  public void print(OutputPrinter out, @Nullable Role role) {
    out.startObject("url-config");
    out.field("scope", this.scope.name().toLowerCase());
    if (this.owner != null)
      out.field("template", this.owner);
    if (this.urlType != null)
      out.field("urltype", this.urlType);
    if (this.updated != -1)
      out.field("updated", ISO8601.format(this.updated, ISO8601.DATETIME));
    // The "creation" object is always written, even when it has no title, domains or media types.
    out.startObject("creation");

    if (this.title != null)
      out.field("title", this.title, OutputPrinter.FieldOption.XML_ELEMENT);

    if (!this.domains.isEmpty()) {
      out.startCollection("domains", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String domain : this.domains) {
        out.startObject("domain");
        out.field("name", domain);
        out.endObject();
      }
      out.endCollection();
    }
    
    if (!this.mediatypes.isEmpty()) {
      out.startCollection("mediatypes", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String mediatype : this.mediatypes) {
        out.startObject("media");
        out.field("type", mediatype);
        out.endObject();
      }
      out.endCollection();
    }

    out.endObject(); // creation
    
    if (!this.labels.isEmpty()) {
      out.startObject("labeling");
      // The inner "labels" object carries type "url" because URLConfigHandler only loads labels
      // from a labels element with type="url", so printed output can be read back.
      out.startObject("labels");
      out.field("type", "url");
      out.startCollection("labels", OutputPrinter.CollectionOption.JSON_ONLY);
      for (final LabelInfo label : this.labels) {
        label.print(out);
      }
      out.endCollection();
      out.endObject();
      out.endObject(); // labeling
    }

    printPublishing(out, role);

    out.endObject(); // url-config
  }

  /**
   * Writes the block whenever any action exists, even if every action then writes nothing because
   * the role filter removed all its targets.
   */
  public void printPublishing(OutputPrinter out, @Nullable Role role) {
    if (!this.publishing.isEmpty()) {
      out.startObject("publishing");
      out.field("project", this.owner);
      if (this.publishingOverride)
        out.field("override", true);
      out.startCollection("actions", OutputPrinter.CollectionOption.JSON_ONLY);
      for (final PublishAction action : this.publishing) {
        action.print(out, role);
      }
      out.endCollection();
      out.endObject();
    }
  }

  /**
   * One publish action, filled by URLConfigHandler from SAX attributes; all per-target data is
   * kept in maps keyed by target name.
   */
  public static class PublishAction {

    private final String type;
    private final String urlType;
    /**
     * Target name to every attribute of its target element, including "name" and "role".
     */
    private final Map<String, Map<String, String>> targets = new HashMap<>();
    private final Map<String, String> targetDescriptions = new HashMap<>();
    /**
     * Parameters of each target in the order they were added.
     */
    private final Map<String, List<Map<String, String>>> targetParams = new HashMap<>();
    /**
     * Keyed by parameter name only, so two targets with a parameter of the same name share the
     * last autosuggest set for that name.
     */
    private final Map<String, Map<String, String>> paramAutosuggests = new HashMap<>();

    @Override
    public String toString() {
      return this.type;
    }

    public String getType() {
      return this.type;
    }

    PublishAction(String thetype, @Nullable String urltype) {
      this.type = thetype;
      // When Strings.isEmpty reports the url type empty, "default" is used instead.
      this.urlType = Strings.isEmpty(urltype) ? "default" : urltype;
    }

    void addTarget(String name, Map<String, String> attributes) {
      this.targets.put(name, attributes);
    }

    void addTarget(String name, Attributes attributes) {
      addTarget(name, mapFromAttributes(attributes));
    }

    void addTargetDescription(String name, String desc) {
      this.targetDescriptions.put(name, desc);
    }

    void addTargetParam(String name, Map<String, String> param) {
      this.targetParams.computeIfAbsent(name, (String k) -> new ArrayList<>()).add(param);
    }

    void addTargetParam(String name, Attributes attributes) {
      addTargetParam(name, mapFromAttributes(attributes));
    }

    void setParamAutosuggest(String name, Attributes attributes) {
      setParamAutosuggest(name, mapFromAttributes(attributes));
    }

    void setParamAutosuggest(String name, Map<String, String> param) {
      this.paramAutosuggests.put(name, param);
    }

    /**
     * First picks the targets the role may see; when none remain, nothing at all is written for
     * this action. Targets come out in HashMap order, not in the order they were added.
     */
    public void print(OutputPrinter out, @Nullable Role role) {
      final List<String> tempTargets = new ArrayList<>();

      for (Map.Entry<String, Map<String,String>> target : this.targets.entrySet()) {
        // A target without a role attribute is treated as "contributor".
        Role targetRole = Role.forAttribute(target.getValue().getOrDefault("role", "contributor"));
        // Example: role MANAGER and a target needing APPROVER are not equal and
        // firstHigherOrEquals(MANAGER, APPROVER) is false, so that target is skipped.
        if (role != null && targetRole != role && !firstHigherOrEquals(role, targetRole)) continue;
        tempTargets.add(target.getKey());
      }

      if (tempTargets.isEmpty()) return;

      out.startObject("action");
      out.field("type", this.type);
      out.startObject("source");
      out.field("type", "url");
      out.field("url-type", this.urlType);
      out.endObject();
      out.startCollection("targets", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String target : tempTargets) {
        out.startObject("target");
        out.field("name", target);
        Map<String, String> atts = this.targets.get(target);
        if (atts != null)
          for (String name : atts.keySet()) {
            // "name" is skipped here because it was already written as the first field of the
            // target.
            if (!"name".equals(name)) {
              out.field(name, atts.getOrDefault(name, ""));
            }
          }
        String desc = this.targetDescriptions.getOrDefault(target, "");
        if (!desc.isEmpty())
          out.field("description", desc, OutputPrinter.FieldOption.XML_ELEMENT);
        List<Map<String, String>> params = this.targetParams.get(target);
        if (params != null) {
          out.startCollection("params", OutputPrinter.CollectionOption.JSON_ONLY);
          for (Map<String, String> param : params) {
            out.startObject("param");
            for (String name : param.keySet()) { 
              out.field(name, param.getOrDefault(name, ""));
            }
            // The autosuggest is found through the parameter's own "name" attribute, matching how
            // URLConfigHandler stored it.
            Map<String, String> autosuggest = this.paramAutosuggests.get(param.get("name"));
            if (autosuggest != null && !autosuggest.isEmpty()) {
              out.startObject("autosuggest");
              for (String name : autosuggest.keySet()) { 
                out.field(name, autosuggest.getOrDefault(name, ""));
              }
              out.endObject();
            }
            out.endObject();
          }
          out.endCollection();
        }
        out.endObject();
      }
      out.endCollection();
      out.endObject();
    }

    /**
     * Ranks APPROVER over MANAGER over CONTRIBUTOR. Any other first role only matches itself,
     * while CONTRIBUTOR also passes against roles outside these three. Example: CONTRIBUTOR
     * against MANAGER gives false.
     */
    private boolean firstHigherOrEquals(Role first, @Nullable Role second) {
      if (first == second || first == Role.APPROVER) return true;
      if (first == Role.MANAGER && second != Role.APPROVER ) return true;
      if (first == Role.CONTRIBUTOR && second != Role.APPROVER && second != Role.MANAGER ) return true;
      return false;
    }
  
    private static Map<String, String> mapFromAttributes(Attributes attributes) {
      Map<String, String> all = new HashMap<>();
      for (int i = 0; i < attributes.getLength(); i++) {
        // Falls back to the qualified name when the parser supplies no local name.
        String name = attributes.getLocalName(i) == null ? attributes.getQName(i) : attributes.getLocalName(i);
        all.put(name, attributes.getValue(i));
      }
      return all;
    }
  }

}
