package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentConfigHandler.PublishAction;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Locations;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XML.NamespaceAware;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Methods to search for files, used by different modules.
 */
public final class PSMLFiles {

  /**
   * PSML folder
   */
  public static final String PSML_FOLDER = "psml";

  /**
   * Document folder
   */
  public static final String DOCUMENT_FOLDER = "document";

  /**
   * Publication folder
   */
  public static final String PUBLICATION_FOLDER = "publication";

  /**
   * Default folder
   */
  public static final String DEFAULT_FOLDER = "default";

  /**
   * Name of the default doctype
   */
  public static final String DEFAULT_DOCTYPE = DEFAULT_FOLDER;

  /**
   * Media template
   */
  public static final String MEDIA_TEMPLATE = "media-template.psml";

  /**
   * Document template
   */
  public static final String DOCUMENT_TEMPLATE = "document-template.psml";

  /**
   * Document config
   */
  public static final String DOCUMENT_CONFIG = "document-config.xml";

  /**
   * Publication config
   */
  public static final String PUBLICATION_CONFIG = "publication-config.xml";

  /**
   * Publish config
   */
  public static final String PUBLISH_CONFIG = "publish-config.xml";

  /**
   * Schedule config
   */
  public static final String SCHEDULE_CONFIG = "schedule-config.xml";

  /**
   * Publish folder
   */
  public static final String PUBLISH_FOLDER = "publish";

  /**
   * Editor cross-references config
   */
  public static final String XREF_CONFIG = "xref-config.xml";

  /**
   * Editor config
   */
  public static final String EDITOR_CONFIG = "editor-config.xml";

  /**
   * Location of Word export template
   */
  public static final String WORD_EXPORT_TEMPLATE = "word-export-template.docx";

  /**
   * Location of Word export template path
   */
  public static final String WORD_EXPORT_TEMPLATE_PATH = "/"+ "export" +"/"+ WORD_EXPORT_TEMPLATE;

  /**
   * Location of Word import config
   */
  public static final String WORD_IMPORT_CONFIG = "word-import-config.xml";

  /**
   * Location of PSML Split config
   */
  public static final String PSML_SPLIT_CONFIG = "psml-split-config.xml";

  /**
   * Location of Word export config
   */
  public static final String WORD_EXPORT_CONFIG = "word-export-config.xml";

  /**
   * Location of Word export config path
   */
  public static final String WORD_EXPORT_CONFIG_PATH = "/"+ "export" +"/"+ WORD_EXPORT_CONFIG;

  /**
   * Location of PDF export config
   */
  public static final String PDF_EXPORT_CONFIG = "pdf-export-config.xml";

  /**
   * Location of PDF export config path
   */
  public static final String PDF_EXPORT_CONFIG_PATH = "/"+ "export" +"/"+ PDF_EXPORT_CONFIG;

  /**
   * Finds file and returns it as a CSS file.
   *
   * @param template  The template
   * @param type the document type (or null if default one)
   * @return css file found (i.e. /psml/doc/style/document.css)
   */
  public static String findCSS(String template, String type) {
    File webapp = new File(Settings.getContextPath());
    String folder = type == null ? DEFAULT_FOLDER : type;
    String filepath = PSML_FOLDER + File.separator + folder + File.separator + "style" + File.separator + "document.css";
    String webpath  = PSML_FOLDER + File.separator + folder + File.separator + "document.css";
    // Find the CSS file in the following order
    // 1. template/psml-template-01/psml/{doctype}/style/document.css
    // 2. template/psml-template-01/web/psml/{doctype}/document.css
    // 3. content/global-template/psml/{doctype}/style/document.css
    // 4. content/global-template/web/psml/{doctype}/document.css
    // 5. content/default-template/document/css/psml-content.css
    Template kit = new Template(template);
    File cssfile = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, filepath);
    File css     = TemplateFiles.get(kit, Zone.WEB, webapp, webpath);
    if (!cssfile.exists()) {
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      if (!Strings.isEmpty(globalTemplate)) {
        kit = new Template(globalTemplate);
        cssfile = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, filepath);
        css     = TemplateFiles.get(kit, Zone.WEB, webapp, webpath);
      }
      // 5. try in the default template instance: document/css/psml-content.css
      if (!cssfile.exists()) {
        // Finally find the default file: document/css/psml-content.css
        css = TemplateFiles.get(Template.DEFAULT, Zone.WEB, webapp, "document/css/psml-content.css");
      }
    }
    return Locations.toLocation(webapp, css);
  }

  /**
   * Finds files defining available document types.
   *
   * <p>The file system is scanned to find out which document templates are available.
   * Each folder under the specified folder (in a template instance) is assumed to be a document type,
   * unless its name starts with a dot.
   *
   * @param template The template.
   * @param folder the folder where the documents-types are stored.
   * @return The document types found.
   */
  public static Set<String> listAvailableTypes(String template, String folder) {
    Set<String> types = new HashSet<>();
    File webapp = new File(Settings.getContextPath());
    FileFilter collector = new TypeCollector(types);
    if (!Strings.isEmpty(template)) {
      Template kit = new Template(template);
      File dir   = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, folder);
      if (dir.exists()) dir.listFiles(collector);
    }
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (!Strings.isEmpty(globalTemplate)) {
      Template kit = new Template(globalTemplate);
      File dir   = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, folder);
      if (dir.exists()) dir.listFiles(collector);
    }
    Template kit = Template.DEFAULT;
    File dir   = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, folder);
    if (dir.exists()) dir.listFiles(collector);
    return types;
  }

  /**
   * Finds out which templates defined this file.
   *
   * <p>Checks the template, the global template and the default template and returns
   * those in which the file exists.
   *
   * @param template The template
   * @param path The relative path of the file
   * @return The templates found.
   */
  public static Set<String> listDefinedBy(String template, String path) {
    Set<String> templates = new HashSet<>();
    File webapp = new File(Settings.getContextPath());
    if (!Strings.isEmpty(template)) {
      Template kit = new Template(template);
      File dir   = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, path);
      if (dir.exists()) templates.add(template);
    }
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (!Strings.isEmpty(globalTemplate)) {
      Template kit = new Template(globalTemplate);
      File dir   = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, path);
      if (dir.exists()) templates.add(globalTemplate);
    }
    Template kit = Template.DEFAULT;
    File dir   = TemplateFiles.get(kit, Zone.TEMPLATE, webapp, path);
    if (dir.exists()) templates.add(DEFAULT_DOCTYPE);
    return templates;
  }

  /**
   * Finds the appropriate media template file based on the document's type.
   *
   * @param template  The symbolic template.
   * @param extension The extension of the media (should of course be one that can be paired with a media template).
   *
   * @return the media template file (ie. /document/<extension>/media-template.psml)
   */
  public static File findExtensionMediaTemplate(String template, String extension) {
    TemplateFiles resources = new TemplateFiles(template);
    return resources.findFile(DOCUMENT_FOLDER + File.separator + extension + File.separator + MEDIA_TEMPLATE);
  }

  /**
   * Finds the appropriate general template file to be used in the construction of the document.
   *
   * @param template The symbolic template or template
   * @param doctype  The document type.
   * @return the document template file (i.e. /psml/test/document-template.psml) or null if not found
   */
  public static @Nullable File findDocumentTemplate(String template, String doctype) {
    String documenttype = Strings.isEmpty(doctype) ? DEFAULT_FOLDER : doctype;
    TemplateFiles resources = new TemplateFiles(template);
    return resources.findFile(PSML_FOLDER + File.separator + documenttype + File.separator + DOCUMENT_TEMPLATE);
  }

  /**
   * Finds the template for a specific fragment.
   *
   * @param template the symbolic template
   * @param doctype  the document type
   * @param fragmentType the fragment type
   * 
   * @return the psml template or <code>null</code> if not found
   * @throws IOException          problem when parsing the PSML template
   * @throws TemplateException    problem when parsing the PSML template
   */
  public static org.obvavik.psml.template.Template findFragmentTemplate(String template, String doctype, String fragmentType)
      throws IOException, TemplateException {

    if (Strings.isEmpty(fragmentType)) return null;

    // find the template for the type of document
    File config = findDocumentTemplate(template, doctype);
    if (config != null && config.exists()) {
      TemplateFactory factory = new TemplateFactory(StandardCharsets.UTF_8);
      // Only processed the selected fragment type
      factory.setFragment(fragmentType);
      // Parse the template
      return factory.parse(config);
    }
    return null;
  }

  /**
   * Finds the appropriate document-config.xml file.
   *
   * <p>The default document-config.xml is loaded first, then the one for the document type
   * in the template if it is a different file.
   *
   * @param template       The symbolic template.
   * @param doctype        The document type.
   * @param projectLabels  The project labels.
   * @param role           The role.
   *
   * @return The XML document config.
   * @throws FoundationException in case of problems reading/parsing the document-config.xml file
   */
  public static String findDocumentConfig(String template, String doctype,
        LabelConfig projectLabels, Role role) throws FoundationException {

    // Find the config file in the following order
    // 1. Load the config from the config in context/include/psml/default/document-config.xml
    //      (but service specific config overrides default config)
    // 2. If different, load the config from context/template/psml-template-01/psml/{doctype}/document-config.xml

    String documentType = Strings.isEmpty(doctype) ? DEFAULT_FOLDER : doctype;
    // Retrieve the default document-config.xml
    TemplateFiles resources = new TemplateFiles(Template.DEFAULT);
    File defaultConfig = resources.findFile(PSML_FOLDER+File.separator+DEFAULT_FOLDER+File.separator+DOCUMENT_CONFIG);

    DocumentConfigHandler handler = new DocumentConfigHandler(projectLabels, documentType);
    parseDocumentConfig(defaultConfig, handler);

    // Now try to check if we can find a different one
    resources = new TemplateFiles(template);
    File cfg = resources.findFile(PSML_FOLDER+File.separator+documentType+File.separator+DOCUMENT_CONFIG);
    if (!defaultConfig.equals(cfg)) {
      handler.startDocument(); // reset as we process another document config
      parseDocumentConfig(cfg, handler);
    }

    // Write down the results
    XMLWriter xml = new XMLStringWriter(NamespaceAware.No);
    try {
      handler.toXML(xml, role);
    } catch (IOException ex) {
      throw new FoundationException("Failed to create XML document config: "+ex.getMessage(), ex);
    }
    return xml.toString();
  }

  /**
   * Finds the XML creation configuration for a specified document type.
   *
   * @param template     Symbolic template or template instance folder.
   * @param documentType Document type to consider.
   *
   * @return Creation XML, or null if not found.
   * @throws FoundationException in case of problems for loading/parsing the document-config.xml
   */
  public static String findCreationConfig(String template, String documentType) throws FoundationException {
    String creation = null;
    DocumentConfigHandler handler = new DocumentConfigHandler();

    // First try to load config from template
    TemplateFiles resources = new TemplateFiles(template);
    File cfg = resources.findFile(PSML_FOLDER+File.separator+documentType+File.separator+DOCUMENT_CONFIG);
    if (parseDocumentConfig(cfg, handler) && handler.creationWasFound()) {
      creation = handler.getCreation();
    }

    // Now try to load config from default
    if (creation == null) {
      resources = new TemplateFiles(Template.DEFAULT);
      cfg = resources.findFile(PSML_FOLDER+File.separator+documentType+File.separator+DOCUMENT_CONFIG);
      if (parseDocumentConfig(cfg, handler) && creation == null && handler.creationWasFound()) {
        creation = handler.getCreation();
      }
    }

    // Now write down results if we found something
    if (creation == null) return null;
    XMLWriter xml = new XMLStringWriter(NamespaceAware.No);
    try {
      xml.openElement("document-config");
      xml.attribute("type", documentType);
      xml.writeXML(creation);
      xml.closeElement();
    } catch (IOException ex) {
      throw new FoundationException("Failed to create XML ouptut: "+ex.getMessage(), ex);
    }
    return xml.toString();
  }

  /**
   * Finds the labeling configuration for a specified document type.
   *
   * @param template       The symbolic template or template instance folder.
   * @param documentType   The document type to consider.
   * @param projectLabels  The project labels.
   *
   * @return The labeling configuration if any.
   * @throws FoundationException in case of problem while reading/parsing document-config.xml
   */
  public static LabelConfig findLabelingConfig(String template, String documentType,
        LabelConfig projectLabels) throws FoundationException {

    LabelConfig labeling = null;
    boolean overrideLabels = false;

    // Find the config file in the following order
    // 1. labeling section in context/template/psml-template-01/psml/{doctype}/document-config.xml
    // 2. labeling section in context/include/psml/default/document-config.xml

    DocumentConfigHandler handler = new DocumentConfigHandler();

    // 1. first try to load the config from the template
    TemplateFiles resources = new TemplateFiles(new Template(template));
    File config = resources.findFile(PSML_FOLDER+File.separator+documentType+File.separator+DOCUMENT_CONFIG);
    if (!parseDocumentConfig(config, handler) || handler.getLabelConfig() == null) {
      // 2. try in the default instance
      resources = new TemplateFiles(Template.DEFAULT);
      config = resources.findFile(PSML_FOLDER+File.separator+documentType+File.separator+DOCUMENT_CONFIG);
      if (parseDocumentConfig(config, handler) && handler.getLabelConfig() != null) {
        labeling = handler.getLabelConfig();
      }
    } else {
      labeling = handler.getLabelConfig();
      overrideLabels = handler.overrideLabeling();
    }

    // If service config specify not to override with project labels, merge with default project labels
    if (labeling != null && !overrideLabels && projectLabels != null) {
      LabelConfig cfg = projectLabels;
      for (LabelType type : labeling.getTypes()) {
        List<LabelInfo> labels = labeling.getLabelInfos(type);
        if (labels != null) {
          for (LabelInfo label : labels) {
            cfg.add(type, label);
          }
        }
      }
      labeling = cfg;
    }

    return labeling;
  }

  /**
   * Finds the publishing configuration for a specified document type.
   *
   * <p>Will also load publishing configuration for the global template, and for the
   * default template if {@code includeDefault} is true or the document type is the default one.
   *
   * @param template       Symbolic template or template instance folder.
   * @param doctype        Document type to consider.
   * @param actionTypes Comma-separated list of action types to consider (or null if all should be considered).
   * @param sourceTypes   Comma-separated list of source types to consider.
   * @param includeDefault True if publishing config in default should be included.
   * @param role        Role for formatting output.
   * @param handler     The handler to use to read the document-config.xml file
   * 
   * @return Publishing XML, or an empty string if not found.
   * @throws FoundationException in case of problem while loading/writing to document-config.xml
   */
  public static String findDocumentPublishConfig(String template, String doctype,
      String actionTypes, String sourceTypes, boolean includeDefault, Role role, DocumentConfigHandler handler)
          throws FoundationException {

    // Find the config file from different locations
    // 1. context/template/psml-template-01/psml/{doctype}/document-config.xml
    // 2. context/content/global-template/psml/{doctype}/document-config.xml
    // 3. context/include/psml/default/document-config.xml

    String documentType = Strings.isEmpty(doctype)? DEFAULT_FOLDER : doctype;
    File webapp   = new File(Settings.getContextPath());

    // 1. try to load the config from the template
    String project = null;
    String path = PSML_FOLDER + File.separator + documentType + File.separator + DOCUMENT_CONFIG;
    Template kit = new Template(template);
    File     config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    parseDocumentConfig(config, handler);
    project = config.getParentFile().getParentFile().getParentFile().getName();

    // 2. check the global template
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    DocumentConfigHandler customHandler = new DocumentConfigHandler(null, doctype, handler.overrideTargets());
    String customProject = null;
    if (!Strings.isEmpty(globalTemplate) && !handler.overridePublishing() && !globalTemplate.equals(template)) {
      kit = new Template(globalTemplate);
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, customHandler);
      customProject = config.getParentFile().getParentFile().getParentFile().getName();
    }

    DocumentConfigHandler defaultHandler = new DocumentConfigHandler(null, DEFAULT_FOLDER, customHandler.overrideTargets());
    // 3. try in the default instance if allowed
    if (!handler.overridePublishing() && (includeDefault || DEFAULT_FOLDER.equals(doctype))) {
      kit = Template.DEFAULT;
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, defaultHandler);
    }

    handler.setOverrideTargets(defaultHandler.overrideTargets());
    return outputPublishActions(handler, project, customHandler, customProject, defaultHandler, actionTypes,
        sourceTypes, null, null, role);

  }

  /**
   * Finds the publishing configuration for groups of documents.
   *
   * @param template            Symbolic template.
   * @param actionTypes         One of a comma-separated list of action types to consider
   *                              (or null if all should be considered).
   * @param sourceTypes         Comma-separated list of source types to consider.
   * @param extension           The extension of the files
   *                            (leave null if all types of files should be considered, not just non-PSML content)
   * @param documentType        The document types to consider.
   * @param role                The user role.
   * @param overrideTargets     Publishing targets to override with.
   *
   * @return the actions
   * @throws FoundationException in case of problem when reading/writing to publish-config.xml
   */
  public static String findGroupPublishConfig(String template, String actionTypes, String sourceTypes,
          String extension, String documentType, Role role, List<String> overrideTargets)
          throws FoundationException {

    // Find the config file from 3 different locations
    // 1. publish section from context/template/psml-template-01/publish/publish-config.xml
    // 2. publish section from context/global-template/publish/publish-config.xml
    // 3. publish section from context/include/psml/default/publish/publish-config.xml

    File webapp = new File(Settings.getContextPath());
    DocumentConfigHandler handler = new DocumentConfigHandler(overrideTargets);

    // 1. first try to load the config from the template
    String project = null;
    String path = PUBLISH_FOLDER + File.separator + PUBLISH_CONFIG;
    Template kit = new Template(template);
    File     config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    parseDocumentConfig(config, handler);
    project = config.getParentFile().getParentFile().getName();

    // 2. check the global template
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    DocumentConfigHandler customHandler = new DocumentConfigHandler(handler.overrideTargets());
    String customProject = null;
    if (!Strings.isEmpty(globalTemplate) && !handler.overridePublishing() && !globalTemplate.equals(template)) {
      kit = new Template(globalTemplate);
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, customHandler);
      customProject = config.getParentFile().getParentFile().getName();
    }

    // 3. try in the default instance
    DocumentConfigHandler defaultHandler = new DocumentConfigHandler(customHandler.overrideTargets());
    if (!handler.overridePublishing()) {
      kit = Template.DEFAULT;
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, defaultHandler);
    }

    return outputPublishActions(handler, project, customHandler, customProject, defaultHandler, actionTypes, sourceTypes,
            extension, documentType, role);
  }

  /**
   * Finds the publication file for the specified project and doctype.
   *
   * @param template        The symbolic template.
   * @param documentType    The document type.
   *
   * @return The publication config file or null if not found.
   */
  public static @Nullable File findPublicationConfigFile(String template, String documentType) {
    File webapp = new File(Settings.getContextPath());
    Template kit = new Template(template);
    File config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp,
        PUBLICATION_FOLDER+File.separator+documentType+File.separator+PUBLICATION_CONFIG);
    return config.exists() ? config : null;
  }

  // PRIVATE ///////////////////////////////////////////////////////////////////////////////////////

  /**
   * Parses the file with the specified handler.
   * 
   * <p>This may provide results in the handler; the files is not "re-written".
   * 
   * @param config   The document config to parse.
   * @param handler  The handler for the SAX parser.
   * 
   * @return <code>true</code> if the file parsed ok;
   *         <code>false</code> if the file does not exist
   *         
   * @throws FoundationException if there is a problem during loading/parsing of the file  
   */
  private static boolean parseDocumentConfig(File config, DocumentConfigHandler handler) throws FoundationException {
    if (config != null && config.exists() && config.isFile()) {
      List<String> errors = new ArrayList<>();
      try (FileInputStream in = new FileInputStream(config)) {
        XMLHelpers.parse(in, handler, errors, null);
      } catch (FileNotFoundException ex) {
        throw new FoundationException("Failed to load document config: "+ex.getMessage());
      } catch (IOException ex) {
        throw new FoundationException("Failed to open/close document config stream: "+ex.getMessage());
      }
      if (!errors.isEmpty()) {
        throw new FoundationException("Failed to parse document config: "+errors.get(0));
      }
      return true;
    }
    return false;
  }

  /**
   * Outputs publishing actions from specified handlers to XML.
   *
   * @param handler           The handler to get actions from.
   * @param project           The project for the document-config.
   * @param customHandler     The customHandler to get actions from.
   * @param customProject     The project for the custom document-config.
   * @param defaultHandler    The default handler to get actions from.
   * @param actiontypes       Comma-separated list of action type to consider.
   * @param sourcetypes       Comma-separated list of content types.
   * @param extension         The document extension to consider.
   * @param doctype           The document type to consider.
   * @param role              The role to use to format output.
   * 
   * @return XML string.
   */
  private static String outputPublishActions(DocumentConfigHandler handler, @Nullable String project,
                            DocumentConfigHandler customHandler, @Nullable String customProject,
                            DocumentConfigHandler defaultHandler,
                            String actiontypes, String sourcetypes, String extension,
                            String doctype, Role role)
                            throws FoundationException {

    List<String> actionTypes = Strings.isEmpty(actiontypes) ? null : Arrays.asList(actiontypes.split(","));
    if (extension != null) {
      extension = extension.toLowerCase();
    }

    // Output each publish actions found
    boolean hasValidAction = false;
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    if (handler != null) {
      xml.openElement("publishing");
      if (handler.overridePublishing()) {
        xml.attribute("override", "true");
        hasValidAction = true;
      }
      xml.attribute("project", project);
      for (PublishAction action : handler.getPublishActions()) {
        if (actionTypes == null || actionTypes.contains(action.getType())) {
          for (String sourcetype : sourcetypes.split(",")) {
            if (action.matchesSource(sourcetype, extension, doctype)) {
              try {
                action.toXML(xml, role);
                hasValidAction = true;
              } catch (IOException ex) {
                throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
              }
            }
          }
        }
      }

      xml.closeElement();
    }

    // Now custom actions
    boolean hasValidCustomAction = false;
    XMLStringWriter customXml = new XMLStringWriter(XML.NamespaceAware.No);
    if (!handler.overridePublishing()) {
      customXml.openElement("publishing");
      if (customHandler.overridePublishing()) {
        customXml.attribute("override", "true");
        hasValidCustomAction = true;
      }
      customXml.attribute("project", customProject);
      for (PublishAction action : customHandler.getPublishActions()) {
        if (actionTypes == null || actionTypes.contains(action.getType())) {
          for (String sourcetype : sourcetypes.split(",")) {
            if (action.matchesSource(sourcetype, extension, doctype)) {
              try {
                action.toXML(customXml, role);
                hasValidCustomAction = true;
              } catch (IOException ex) {
                throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
              }
            }
          }
        }
      }
      customXml.closeElement();
    }

    // Now default actions
    boolean hasValidDefaultAction = false;
    XMLStringWriter defaultXml = new XMLStringWriter(XML.NamespaceAware.No);
    if (!handler.overridePublishing() && !customHandler.overridePublishing()) {
      defaultXml.openElement("publishing");
      if (defaultHandler.overridePublishing()) {
        defaultXml.attribute("override", "true");
        hasValidDefaultAction = true;
      }
      defaultXml.attribute("project", DEFAULT_FOLDER);
      for (PublishAction action : defaultHandler.getPublishActions()) {
        if (actionTypes == null || actionTypes.contains(action.getType())) {
          for (String sourcetype : sourcetypes.split(",")) {
            if (action.matchesSource(sourcetype, extension, doctype)) {
              try {
                action.toXML(defaultXml, role);
                hasValidDefaultAction = true;
              } catch (IOException ex) {
                throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
              }
            }
          }
        }
      }
      defaultXml.closeElement();
    }

    return (hasValidAction ? xml.toString() : "") + (hasValidCustomAction ? customXml.toString() : "")
        + (hasValidDefaultAction ? defaultXml.toString() : "");
  }

  /**
   * A fileFilter used to find the document types
   */
  private static class TypeCollector implements FileFilter {
    private final Set<String> _types;
    public TypeCollector(Set<String> types) { _types = types ; }
    @Override
    public boolean accept(File file) {
      if (file.isDirectory() && !file.getName().startsWith(".")) {
        _types.add(file.getName());
        return true;
      }
      return false;
    }
  }

}
