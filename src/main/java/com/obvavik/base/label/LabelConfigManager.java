package com.obvavik.base.label;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class LabelConfigManager {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LabelConfigManager.class);

  private LabelConfigManager() {
    // avoid instantiation
  }

  /**
   * Returns the label config for a specific group.
   *
   * <p>If no config is found in the group, the config from the server is returned.
   * The returned configuration is a new instance so it can be modified freely.
   *
   * @param group The group for which to load the labels.
   *
   * @return The corresponding label config.
   *
   * @throws IOException  If thrown while reading configuration file.
   * @throws SAXException If thrown while parsing configuration file.
   */
  public static LabelConfig getLabelConfig(@Nullable Group group) throws IOException, SAXException {
    String owner = group == null? null : group.getOwnerDirectory();
    return getLabelConfig(owner);
  }

  /**
   * Returns the label config for a specific template.
   *
   * <p>If no config is found for a specific template, this returns only the config from the
   * server. The returned configuration is a new instance so it can be modified freely.
   *
   * @param template The template to use.
   *
   * @return The corresponding label config.
   *
   * @throws IOException  If thrown while reading configuration file.
   * @throws SAXException If thrown while parsing configuration file.
   */
  public static LabelConfig getLabelConfig(@Nullable String template) throws IOException, SAXException {
    File f = findConfigFile(template);
    LabelConfig config = null;
    if (f != null && f.exists()) {
      config = load(f);
      config.setScope(LabelConfig.Scope.PROJECT);
    } else {
      config = new LabelConfig("default");
      config.setScope(LabelConfig.Scope.SERVER);
    }
    return config;
  }

  /**
   * Return the file containing the labels for a given project.
   *
   * <p>The file may not exist if no labels are defined.

   * @param group The group to use.
   * @return the first config file found or null.
   */
  public static @Nullable File findConfigFile(Group group) {
    return findConfigFile(group.getOwnerDirectory());
  }

  /**
   * Return the file containing the labels for a given project.
   *
   * <p>The file may not exist if no labels are defined.

   * @param group The group to use.
   * @return the file for writing to
   */
  public static @Nullable File getConfigFile(Group group) {
    return getConfigFile(group.getOwnerDirectory());
  }

  /**
   * Return the file containing the labels for a given template.
   *
   * <p>The file may not exist if no labels are defined.

   * @param template The template to use.
   * @return the first config file found or null.
   */
  private static @Nullable File findConfigFile(@Nullable String template) {
    Template kit = toEffectiveTemplate(template);
    return TemplateFiles.findFile(kit, new File(Settings.getContextPath()), "label/label-config.xml");
  }

  /**
   * Return the file containing the labels for a given template.
   *
   * <p>The file may not exist if no labels are defined.

   * @param template The template to use.
   * @return the file for writing to
   */
  private static @Nullable File getConfigFile(@Nullable String template) {
    Template kit = toEffectiveTemplate(template);
    return TemplateFiles.getFile(kit, new File(Settings.getContextPath()), "label/label-config.xml");
  }

  /**
   * Loads configuration file.
   *
   * @param f the path to the configuration file.
   *
   * @return The corresponding label config.
   *
   * @throws SAXException if thrown while parsing configuration file.
   * @throws IOException  if thrown while reading configuration file.
   */
  public static synchronized LabelConfig load(File f) throws SAXException, IOException {
    try {
      XMLReader parser = XMLHelpers.safeXMLReader();
      String owner;
      if ("Document".equals(f.getParentFile().getName()))
        owner = f.getParentFile().getParentFile().getParentFile().getName();
      else
        owner = f.getParentFile().getParentFile().getName();
      Handler handler = new Handler(owner);
      parser.setContentHandler(handler);
      parser.parse(new InputSource(f.toURI().toString()));
      LabelConfig config = handler.getConfig();
      config.setUpdated(f.lastModified());
      return config;
    } catch (SAXException ex) {
      LOGGER.warn("Error occurred while parsing label configuration.", ex);
      throw ex;
    }
  }

  /**
   * Save label config to file.
   *
   * @param f      the path to the configuration file.
   * @param config the label config to serialise.
   *
   * @throws IOException if thrown while writing configuration file.
   */
  public static synchronized void save(File f, LabelConfig config) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, true);
    config.toXML(xml, true);
    File dir = f.getParentFile();
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("Unable to create label config folder");
    FileUtils.writeStringToFile(f, xml.toString(), StandardCharsets.UTF_8);

    // Backup label-config
    try {
      File contextDir = new File(Settings.getContextPath());
      String location = Files.path(contextDir, f);
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles files = new TemplateFiles(template, contextDir);
      TemplateHistory history = new TemplateHistory(files);
      // Save a copy in the current version history
      history.backup(TemplateFiles.Zone.TEMPLATE, "/"+ Files.path(files.get(TemplateFiles.Zone.TEMPLATE), f));
    } catch (IOException ex) {
      LOGGER.error("Unable to save a backup copy of the project labels", ex);
    }
  }

  /**
   * Convert a possible null argument into a valid non null Template
   *
   * @param template A template (can be null)
   *
   * @return A valid template
   */
  private static Template toEffectiveTemplate(@Nullable String template) {
    String t = template;
    if (t == null)
      t = GlobalSettings.getGlobalTemplate();
    if (t == null)
      t = "default";
    return new Template(t);
  }

  /**
   * A basic SAX handler that builds a label config.
   */
  private static final class Handler extends DefaultHandler {

    /**
     * The label config.
     */
    private final LabelConfig config;

    /**
     * The current type of label.
     */
    private @Nullable LabelType type;

    /**
     * A handler to build the label config.
     */
    public Handler(String owner) {
      this.config = new LabelConfig(owner);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if ("label".equals(qName) && this.type != null) {
        LabelInfo label = new LabelInfo(atts.getValue("name"), atts.getValue("description"), atts.getValue("fragmenttypes"));
        label.setColor(atts.getValue("color"));
        this.config.add(this.type, label);
      } else if ("labels".equals(qName)) {
        String name = atts.getValue("type");
        // Labels under a missing or unknown type are ignored
        this.type = null;
        try {
          if (name != null) {
            this.type = LabelType.valueOf(name.toUpperCase().replace('-', '_'));
          }
        } catch (IllegalArgumentException ex) {
          LOGGER.warn("Unknown label type {} in project {}", name, this.config.getOwner());
        }
      }
    }

    public LabelConfig getConfig() {
      return this.config;
    }

  }

}
