package com.obvavik.base.organization;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Holds the UI settings for an organization.
 *
 */
public final class UIConfig {

  /**
   * The theme to use in UI.
   *
   */
  public enum Theme {

    /**
     * Any colour.
     */
    ANY,

    /**
     * Blue.
     */
    BLUE,

    /**
     * Purple.
     */
    PURPLE,

    /**
     * Green.
     */
    GREEN,

    /**
     * Steel.
     */
    STEEL,

    /**
     * Teal.
     */
    TEAL,

    /**
     * Contrast.
     */
    CONTRAST,

    /**
     * Yellow.
     */
    YELLOW,

    /**
     * Red.
     */
    RED;

    public static Theme fromString(String value) {
      for (Theme theme : Theme.values()) {
        if (value.equalsIgnoreCase(theme.name())) return theme;
      }
      return ANY;
    }

    @Override
    public String toString() {
      return this.name().toLowerCase();
    }
  }

  /**
   * XML snippet for the header logos.
   */
  private @Nullable String headerXML = null;

  /**
   * An XML snippet containing links to be added when logged in (e.g. logout and manage account link).
   */
  private @Nullable String accountHomeXML;

  /**
   * The logo filename.
   */
  private final @Nullable String headerLogo;

  /**
   * The icon filename.
   */
  private final @Nullable String headerIcon;

  /**
   * The theme to use.
   */
  private final Theme theme;

  /**
   * Terms/legal docs to agree on.
   */
  private final Collection<LegalDocument> legal = new ArrayList<>();

  /**
   * @return An XML snippet containing links to be added when logged in (e.g. "Logout" and
   * "Manage account" links).
   */
  public @Nullable String getAccountHomeXML() {
    return this.accountHomeXML;
  }

  /**
   * @return The theme to use.
   */
  public Theme getTheme() {
    return this.theme;
  }

  /**
   * @return The logo filename.
   */
  public @Nullable String getLogo() {
    return this.headerLogo;
  }

  /**
   * @return The legal documents to agree on.
   */
  public Collection<LegalDocument> getLegalDocuments() {
    return this.legal;
  }

  /**
   * @return the icon filename.
   */
  public @Nullable String getIcon() {
    return this.headerIcon;
  }

  /**
   * @return the XML snippet for the header
   */
  public String getHeaderXML() {
    if (this.headerXML == null) {
      if (this.headerIcon == null && this.headerLogo == null && this.legal.isEmpty()) {
        this.headerXML = "";
      } else {
        XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

        if (this.headerIcon != null || this.headerLogo != null) {
          xml.openElement("images");
          if (this.headerLogo != null) {
            xml.attribute("logo-filename", this.headerLogo);
          }
          if (this.headerIcon != null) {
            xml.attribute("icon-filename", this.headerIcon);
          }
          xml.closeElement();
        }

        if (!this.legal.isEmpty()) {
          xml.openElement("legal");
          for (LegalDocument doc : this.legal) {
            xml.openElement("document");
            if (doc.name != null) {
              xml.attribute("name", doc.name);
            }
            if (doc.title != null) {
              xml.attribute("title", doc.title);
            }
            if (doc.agreeOn != null) {
              xml.attribute("agree-on", doc.agreeOn);
            }
            xml.closeElement();
          }
          xml.closeElement();
        }

        this.headerXML = xml.toString();
      }
    }

    return this.headerXML;
  }

  private UIConfig(Theme theme, @Nullable String logo, @Nullable String icon,
      @Nullable Collection<LegalDocument> docs, @Nullable String accountHomeXML) {
    this.theme = theme;
    this.headerLogo = logo;
    this.headerIcon = icon;
    if (docs != null) {
      this.legal.addAll(docs);
    }
    this.accountHomeXML = accountHomeXML;
  }

  public static final class Builder {

    private @Nullable String accountHomeXML = null;
    private @Nullable String headerLogo = null;
    private @Nullable String headerIcon = null;
    private @Nullable Collection<LegalDocument> legal = null;
    private Theme theme = Theme.ANY;

    public void setAccountHome(String xml) {
      this.accountHomeXML = xml;
    }

    public void setTheme(Theme theme) {
      this.theme = theme;
    }

    void setLogoAndIcon(String logo, String icon) {
      this.headerLogo = logo;
      this.headerIcon = icon;
    }

    void addLegalDocument(String name, String title, String agreeOn) {
      if (this.legal == null) {
        this.legal = new ArrayList<>();
      }
      LegalDocument doc = new LegalDocument();
      doc.name = name;
      doc.title = title;
      doc.agreeOn = agreeOn;

      this.legal.add(doc);
    }

    public UIConfig build() {
      return new UIConfig(this.theme, this.headerLogo, this.headerIcon, this.legal, this.accountHomeXML);
    }
  }

  public static class LegalDocument {

    private @Nullable String name;
    private @Nullable String title;
    private @Nullable String agreeOn;

    public @Nullable String getAgreeOn() {
      return this.agreeOn;
    }

    public @Nullable String getName() {
      return this.name;
    }

    public @Nullable String getTitle() {
      return this.title;
    }
  }
}
