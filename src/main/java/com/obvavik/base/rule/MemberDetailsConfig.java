package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Contains the configuration of the custom fields associated with a group.
 *
 * <p>There are 15 (numbered 1 to 15) custom fields that are associated with a member.
 * Each field can have a different visibility: group, member or manager.
 *
 * <p>This class can be used to ensure unauthorized fields cannot be edited or retrieved.
 *
 */
public final class MemberDetailsConfig implements XMLWritable {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDetailsConfig.class);

  /**
   * The maximum number of fields.
   */
  public static final int MAX_FIELDS_COUNT = 15;

  /**
   * The different levels of visibility for the custom fields
   */
  public static enum Visibility {
    GROUP,
    MEMBER,
    MANAGER;
    @Override
    public String toString() {
      return this.name().toLowerCase();
    }
  }

  /**
   * The fields configurations
   */
  private final @Nullable FieldConfig[] fields = new FieldConfig[MAX_FIELDS_COUNT];

  /**
   * Shared flag
   */
  private boolean shared = false;

  public @Nullable FieldConfig getFieldConfig(int i) {
    return fields[i - 1];
  }

  public boolean isShared() {
    return this.shared;
  }

  /**
   * @param i           The position of the field to check.
   *
   * @return <code>true</code> if the field is defined;
   *         <code>false</code> otherwise.
   */
  public boolean isDefined(int i) {
    return fields[i - 1] != null;
  }

  /**
   * @param i           The position of the field to check.
   *
   * @return <code>true</code> if the field is editable;
   *         <code>false</code> otherwise.
   */
  public boolean isEditable(int i) {
    FieldConfig field = fields[i - 1];
    return (field != null) && field.isEditable();
  }

  /**
   * @param i           The position of the field to check.
   * @param visibility  The visibility level to check against.
   *
   * @return <code>true</code> if the field is visible;
   *         <code>false</code> otherwise.
   */
  public boolean isVisibleTo(int i, @Nullable Visibility visibility) {
    if (visibility == null) return false;
    FieldConfig field = fields[i - 1];
    return (field != null) && field.isVisibleTo(visibility);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("member-details", true);
    xml.attribute("shared", Boolean.toString(this.shared));
    for (FieldConfig field : this.fields) {
      if (field != null) {
        field.toXML(xml);
      }
    }
    xml.closeElement();
  }

  public void toXML(XMLWriter xml, int p, String value) throws IOException {
    FieldConfig field = this.fields[p - 1];
    if (field != null) {
      field.toXML(xml, value);
    }
  }

  /**
   * Parse this file as XML.
   *
   * @param file The XML file to parse.
   *
   * @return The configuration for that group.
   *
   * @throws FoundationException If thrown while parsing.
   */
  public static MemberDetailsConfig parse(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    LOGGER.debug("Parsing XML {}", file.getPath());
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      Handler handler = new Handler(config);
      parser.parse(file, handler);
    } catch (ParserConfigurationException | IOException | SAXException ex) {
      throw new FoundationException("Unable to parse member details configuration", ex);

    }
    return config;
  }

  /**
   * Load the configuration from a properties file.
   *
   * @param file The properties file to load.
   *
   * @return The configuration for that group.
   *
   * @throws FoundationException If thrown while loading.
   */
  public static MemberDetailsConfig loadProperties(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    Properties properties = new Properties();
    LOGGER.debug("Parsing properties {}", file.getPath());
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
      config.shared = "true".equals(properties.getProperty("shared"));
      int position = 0;

      int listed = Integer.parseInt(properties.getProperty("listed", "0"));
      for (int j = 0; j < listed; j++) {
        FieldConfig field = new FieldConfig(++position);
        field.setEditable(true);
        field.setVisibility(Visibility.GROUP);
        config.fields[field.position() - 1] = field;
      }
      int writable = Integer.parseInt(properties.getProperty("writable", "0"));
      for (int j = 0; j < writable; j++) {
        FieldConfig field = new FieldConfig(++position);
        field.setEditable(true);
        field.setVisibility(Visibility.MEMBER);
        config.fields[field.position() - 1] = field;
      }
      int readonly = Integer.parseInt(properties.getProperty("readonly", "0"));
      for (int j = 0; j < readonly; j++) {
        FieldConfig field = new FieldConfig(++position);
        field.setVisibility(Visibility.MEMBER);
        config.fields[field.position() - 1] = field;
      }
      int hidden = Integer.parseInt(properties.getProperty("hidden", "0"));
      for (int j = 0; j < hidden; j++) {
        FieldConfig field = new FieldConfig(++position);
        field.setVisibility(Visibility.MANAGER);
        config.fields[field.position() - 1] = field;
      }
    } catch (NumberFormatException | IOException ex) {
      throw new FoundationException("Unable to load properties file", ex);
    }
    return config;
  }

  /**
   * The configuration for each individual field.
   */
  public static final class FieldConfig implements XMLWritable {
    // fields
    private final int p;
    private final String name;
    private @Nullable String title;
    private @Nullable String type;
    private boolean editable = false;
    private MemberDetailsConfig.Visibility visibility = MemberDetailsConfig.Visibility.MANAGER;

    FieldConfig(int i) {
      this(i, null);
    }

    /** Field precondition 1 <= p <= 15. */
    FieldConfig(int p, @Nullable String name) {
      if (p < 1 || p > MAX_FIELDS_COUNT)
        throw new IllegalArgumentException("field position must be between 1 and "+MAX_FIELDS_COUNT);
      this.p = p;
      this.name = (name != null) ? name : "field"+p;
    }

    public String name() {
      return this.name;
    }

    public int position() {
      return this.p;
    }

    public boolean isEditable() {
      return this.editable;
    }

    public MemberDetailsConfig.Visibility getVisibility() {
      return this.visibility;
    }

    public boolean isVisibleTo(MemberDetailsConfig.Visibility visibility) {
      return visibility.ordinal() >= this.visibility.ordinal();
    }

    public @Nullable String getTitle() {
      return this.title;
    }

    public @Nullable String getType() {
      return this.type;
    }

    protected void setEditable(boolean editable) {
      this.editable = editable;
    }

    protected void setVisibility(MemberDetailsConfig.Visibility visibility) {
      this.visibility = visibility;
    }

    protected void setTitle(String title) {
      this.title = title;
    }

    protected void setType(String type) {
      this.type = type;
    }

    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("field");
      xml.attribute("position", this.p);
      xml.attribute("name", this.name);
      xml.attribute("editable", Boolean.toString(this.editable));
      xml.attribute("visibility", this.visibility.toString());
      if (this.title != null) xml.attribute("title", this.title);
      if (this.type != null) xml.attribute("type", this.type);
      xml.closeElement();
    }

    public void toXML(XMLWriter xml, @Nullable String value) throws IOException {
      xml.openElement("field");
      xml.attribute("position", this.p);
      xml.attribute("name", this.name);
      xml.attribute("editable", Boolean.toString(this.editable));
      if (this.title != null) xml.attribute("title", this.title);
      if (this.type != null) xml.attribute("type", this.type);
      if (value != null) xml.writeText(value);
      xml.closeElement();
    }
  }

  /**
   * Handler used to parse the MemberDetails XML file.
   */
  private static class Handler extends DefaultHandler {

    private final MemberDetailsConfig config;
    protected Handler(MemberDetailsConfig config) {
      this.config = config;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("field".equals(qName)) {
        int position = toPosition(attributes.getValue("position"));
        if (position > 0) {
          String name = toName(attributes.getValue("name"), position);
          MemberDetailsConfig.FieldConfig field = new MemberDetailsConfig.FieldConfig(position, name);
          String title = attributes.getValue("title");
          if (title != null && !title.isEmpty()) {
            field.setTitle(title);
          }
          String type = attributes.getValue("type");
          if (type != null && !type.isEmpty()) {
            field.setType(type);
          }
          field.setEditable(toBoolean(attributes.getValue("editable")));
          MemberDetailsConfig.Visibility visibility = toVisibility(attributes.getValue("visibility"));
          if (visibility != null) {
            field.setVisibility(visibility);
          }
          if (this.config.fields[position - 1] != null) {
            MemberDetailsConfig.LOGGER.warn("Field was {} was defined twice", position);
          }
          this.config.fields[position - 1] = field;
        }
      } else if ("member-details".equals(qName)) {
        this.config.shared = "true".equals(attributes.getValue("shared"));
      }
    }

    /**
     * @param position The position of the field.
     * @return The position or -1 if it cannot be parsed
     */
    private static int toPosition(String position) {
      int i = -1;
      try {
        i = Integer.parseInt(position);
        if (i < 1 || i > MemberDetailsConfig.MAX_FIELDS_COUNT) {
          MemberDetailsConfig.LOGGER.warn("Field position out of range: got '{}' expected number between 1 and {}", position, MemberDetailsConfig.MAX_FIELDS_COUNT);
          i = -1;
        }
      } catch (IllegalArgumentException ex) {
        MemberDetailsConfig.LOGGER.warn("Unable to parse position of field: got '{}' expected number between 1 and {}", position, MemberDetailsConfig.MAX_FIELDS_COUNT);
      }
      return i;
    }

    private static @Nullable String toName(@Nullable String value, int position) {
      String name = null;
      if (value != null) {
        if (value.isEmpty()) {
          MemberDetailsConfig.LOGGER.warn("The name of field #{} is an empty string", position);
        } else if (!value.matches("\\w+")) {
          MemberDetailsConfig.LOGGER.warn("The name of field #{} is invalid: '{}'", position, value);
        } else {
          name = value;
        }
      }
      return name;
    }

    /**
     * Convert value to boolean, logs a warning if invalid value.
     * @param value The boolean value.
     * @return The boolean corresponding
     */
    private static boolean toBoolean(@Nullable String value) {
      if (value == null) return false;
      boolean yes = "true".equals(value);
      if (!yes && !"false".equals(value)) {
        MemberDetailsConfig.LOGGER.warn("Invalid boolean value '{}' expected 'true' or 'false'", value);
      }
      return yes;
    }

    /**
     * @param value The visiblity value.
     * @return The corresponding visibility value, <code>null</code> if invalid value.
     */
    private static MemberDetailsConfig.@Nullable Visibility toVisibility(@Nullable String value) {
      if (value == null) return null;
      String upper = value.toUpperCase();
      for (MemberDetailsConfig.Visibility v : MemberDetailsConfig.Visibility.values()) {
        if (v.name().equals(upper)) return v;
      }
      MemberDetailsConfig.LOGGER.warn("Invalid visibility value '{}' expected 'group', 'member' or 'manager'", value);
      return null;
    }
  }

}
