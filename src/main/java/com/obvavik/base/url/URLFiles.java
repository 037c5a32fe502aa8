package com.obvavik.base.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class to help find and retrieve URL template and config files.
 */
public class URLFiles {

  /**
   * The folder containing urls
   */
  public static final String URL_FOLDER = "url";
  /**
   * The default URL config within the /url folder
   */
  public static final String URL_CONFIG = "url-config.xml";
  /**
   * The default URL template within the /url folder
   */
  public static final String URL_TEMPLATE = "url-template.psml";
  /**
   * The default folder for default urls
   */
  public static final String DEFAULT = "default";

  private URLFiles() {}

  public static Set<String> listAvailableTypes(@Nullable String template) {
    final Set<String> types = new HashSet<>();
    if (!Strings.isEmpty(template)) {
      addTypes(types, new Template(template));
    }

    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (!Strings.isEmpty(globalTemplate) && !globalTemplate.equals(template)) {
      addTypes(types, new Template(globalTemplate));
    }

    if (!DEFAULT.equals(template) && !DEFAULT.equals(globalTemplate))
      addTypes(types, Template.DEFAULT);

    return types;
  }

  /**
   * Returns the URL template for the specified URL type.
   *
   * @param type The URL type, specific template location
   * 
   * @return The file for the URL template
   */
  public static @Nullable File findURLTemplate(@Nullable String type) {
    return findURLFile(type, URL_TEMPLATE);
  }

  /**
   * Returns the URL config for the specified URL type.
   *
   * @param type The URL type, specific config location
   * 
   * @return The file for the URL config
   */
  public static @Nullable File findURLConfig(@Nullable String type) {
    return findURLFile(type, URL_CONFIG);
  }

  /**
   * Loads the URL config for the specified URL type.
   * 
   * @param urltype The URL type, specific config location
   * @param projectLabels The project label configuration, e.g. to add project level labels
   * 
   * @return The parsed URL config
   * 
   * @throws FoundationException When something goes wrong during parsing
   */
  public static @Nullable URLConfig loadURLConfig(@Nullable String urltype, @Nullable LabelConfig projectLabels) throws FoundationException {
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    String groupTemplate = globalTemplate != null ? globalTemplate : "default";
    String type = urltype == null ? "default" : urltype;
    File config = findURLConfig(type);
    if (config == null || !config.exists()) return null;
    List<LabelInfo> urlLabels = projectLabels == null ? null : projectLabels.getLabelInfos(LabelType.URL);
    URLConfigHandler handler = new URLConfigHandler(groupTemplate, urltype, urlLabels);
    TemplateFiles resources = new TemplateFiles(Template.DEFAULT);
    File defaultConfig = resources.findFile(URL_FOLDER + File.separator + type + File.separator + URL_CONFIG);
    parseDocumentConfig(defaultConfig, handler);
    resources = new TemplateFiles(groupTemplate);
    File cfg = resources.findFile(URL_FOLDER + File.separator + type + File.separator + URL_CONFIG);
    if (defaultConfig == null || !defaultConfig.equals(cfg)) {
      handler.startDocument(); // reset for different owner
      parseDocumentConfig(cfg, handler);
    }
    return handler.getConfig();
    
  }

  private static void addTypes (Set<String> types, Template template) {
    File webapp = new File(Settings.getContextPath());
    File dir = TemplateFiles.get(template, TemplateFiles.Zone.TEMPLATE, webapp, URL_FOLDER);
    File[] subs = dir == null ? null : dir.listFiles();
    if (subs == null) return;
    for (File sub : subs) {
      if (sub != null && sub.exists() && sub.isDirectory() && !sub.getName().startsWith(".")) {
        types.add(sub.getName());
      }
    }
  }

  private static @Nullable File findURLFile(@Nullable String type, String filename) {
    String globalTemplate = GlobalSettings.getGlobalTemplate(DEFAULT);
    String urltype = type == null ? DEFAULT : type;
    TemplateFiles resources = new TemplateFiles(globalTemplate);
    return resources.findFile(URL_FOLDER + File.separator + urltype + File.separator + filename);
  }

  private static void parseDocumentConfig(@Nullable File config, URLConfigHandler handler) throws FoundationException {
    if  (config == null || !config.exists() || !config.isFile()) return; // nothing to load
    List<String> errors = new ArrayList<>();
    try (FileInputStream in = new FileInputStream(config)){
      XMLHelpers.parse(in, handler, errors, null);
    } catch (IOException ex) {
      throw new FoundationException("Failed to load URL config: " + ex.getMessage());
    }
    if (!errors.isEmpty()) {
      throw new FoundationException("Failed to parse URL config: " + errors.get(0));
    }
  }

}
