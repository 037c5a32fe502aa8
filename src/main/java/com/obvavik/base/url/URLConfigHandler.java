/*
 * Builds a URLConfig from a SAX parse of an XML document, starting from the project labels given
 * to the constructor. startElement uses flags for the open creation, labeling and publishing
 * sections, plus the current action, target and param, to decide where each element's attributes
 * go. characters buffers text only while a title or description is open, and endElement commits
 * that text and clears the matching state. Call getConfig once parsing has finished to get the
 * filled config.
 */
package com.obvavik.base.url;

import com.obvavik.base.label.LabelInfo;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class URLConfigHandler extends DefaultHandler {

  private boolean inCreation = false;
  private boolean inLabeling = false;
  private boolean inPublishing = false;
  private boolean loadLabels = false;
  
  /**
   * The action being built; it only reaches the config when its end tag is seen.
   */
  private URLConfig.@Nullable PublishAction action = null;
  private @Nullable String currentTarget = null;
  private @Nullable String currentParam = null;
  
  private final URLConfig config;

  /**
   * Non-null only while a title or description element is open.
   */
  private @Nullable StringBuilder text = null;

  /**
   * Project labels are added before parsing and survive startDocument; a labeling element with
   * override="true" removes them.
   */
  protected URLConfigHandler(String owner, String type, @Nullable List<LabelInfo> projectLabels) {
    this.config = new URLConfig(owner, type);
    this.config.addLabels(projectLabels);
  }

  public URLConfig getConfig() {
    return this.config;
  }

  /**
   * Resets title, domains and media types, but leaves labels and publish actions as they are.
   */
  @Override
  public void startDocument() {
    this.config.setTitle(null);
    this.config.clearDomains();
    this.config.clearMediatypes();
    // don't clear labels as project labels should have been added
  }

  @Override
  public void startElement(String uri, @Nullable String localName, String qName, Attributes attributes) throws SAXException {
    String element = localName == null ? qName : localName;
    // A creation element with disabled="true" leaves inCreation false, so its title, domains and
    // media are ignored.
    if ("creation".equals(element) && !"true".equals(attributes.getValue("disabled"))) {
      this.inCreation = true;
    } else if ("title".equals(element) && this.inCreation) {
      this.text = new StringBuilder();
    } else if ("domain".equals(element) && this.inCreation) {
      this.config.addDomain(attributes.getValue("name"));
    } else if ("media".equals(element) && this.inCreation) {
      this.config.addMediatype(attributes.getValue("type"));
    } else if ("labeling".equals(element)) {
      this.inLabeling = true;
      if ("true".equals(attributes.getValue("override"))) {
        this.config.clearLabels();
      }
    } else if ("labels".equals(element) && this.inLabeling) {
      // Any labels type other than "url" turns label loading off until the labels element closes.
      this.loadLabels = "url".equals(attributes.getValue("type"));
    } else if ("label".equals(element) && this.loadLabels) {
      String name = attributes.getValue("name");
      String description = attributes.getValue("description");
      String color = attributes.getValue("color");
      LabelInfo label = new LabelInfo(name, description, null);
      label.setColor(color);
      this.config.addLabel(label);
    } else if ("publishing".equals(element)) {
      this.inPublishing = true;
      if ("true".equals(attributes.getValue("override"))) {
        this.config.clearActions();
      }
    } else if ("action".equals(element) && this.inPublishing) {
      // The PublishAction constructor turns an empty config url type into "default".
      this.action = new URLConfig.PublishAction(attributes.getValue("type"), this.config.getURLType());
    } else if ("target".equals(element) && this.action != null) {
      this.currentTarget = attributes.getValue("name");
      // The whole attribute set is stored, including "name" and "role", which PublishAction.print
      // later uses for filtering.
      this.action.addTarget(this.currentTarget, attributes);
    } else if ("description".equals(element) && this.currentTarget != null) {
      this.text = new StringBuilder();
    } else if ("param".equals(element) && this.action != null && this.currentTarget != null) {
      this.action.addTargetParam(this.currentTarget, attributes);
      // Remembered so that an autosuggest element nested in this param is attached to it.
      this.currentParam = attributes.getValue("name");
    } else if ("autosuggest".equals(element) && this.action != null && this.currentParam != null) {
      this.action.setParamAutosuggest(this.currentParam, attributes);
    }
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    if (this.text != null)
      this.text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, @Nullable String localName, String qName) throws SAXException {
    String element = localName == null ? qName : localName;
    if ("creation".equals(element)) {
      this.inCreation = false;
    } else if ("title".equals(element) && this.text != null) {
      this.config.setTitle(this.text.toString());
      this.text = null;
    } else if ("labeling".equals(element)) {
      this.inLabeling = false;
    } else if ("labels".equals(element)) {
      this.loadLabels = false;
    } else if ("publishing".equals(element)) {
      this.inPublishing = false;
    } else if ("action".equals(element) && this.inPublishing) {
      // Only an action closed inside a publishing section is added; the field is then reset so
      // later targets are not attached to it.
      this.config.addPublishAction(this.action);
      this.action = null;
    } else if ("target".equals(element)) {
      this.currentTarget = null;
    } else if ("param".equals(element)) {
      this.currentParam = null;
    } else if ("description".equals(element) && this.action != null && this.currentTarget != null) {
      if (this.text != null) {
        this.action.addTargetDescription(this.currentTarget, this.text.toString());
      }
      this.text = null;
    }
  }

}
