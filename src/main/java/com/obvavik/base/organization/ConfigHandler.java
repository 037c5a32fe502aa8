package com.obvavik.base.organization;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler {

  private static final String ACCOUNT_HOME_ELEMENT = "account-home";

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigHandler.class);

  private final EmailConfig.Builder emailBuilder;
  private final UIConfig.Builder uiBuilder;
  private final SecurityConfig.Builder securityBuilder;

  private final XMLWriter accountHomeXML = new XMLStringWriter(XML.NamespaceAware.No, true);
  private final XMLWriter notificationXML = new XMLStringWriter(XML.NamespaceAware.No, true);

  private final Deque<String> elements = new ArrayDeque<>();

  public ConfigHandler(EmailConfig.Builder emailBuilder, UIConfig.Builder uiBuilder, SecurityConfig.Builder securityBuilder) {
    this.emailBuilder = emailBuilder;
    this.uiBuilder = uiBuilder;
    this.securityBuilder = securityBuilder;
  }

  /**
   * {@inheritDoc}
   *
   * @param uri The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
   * @param localName The local name (without prefix), or the empty string if namespace processing is not being performed.
   * @param qName The qualified name (with prefix), or the empty string if qualified names are not available.
   * @param atts The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    try {
      String parent = elements.peek();

      // Serialise account home content
      if (ACCOUNT_HOME_ELEMENT.equals(localName) || elements.contains(ACCOUNT_HOME_ELEMENT)) {
        outputStartElement(this.accountHomeXML, localName, atts);

      } else if ("email".equals(parent)) {
        if ("dkim".equals(localName)) {
          this.emailBuilder.setDKIMDomain(atts.getValue("domain"));
          this.emailBuilder.setDKIMSelector(atts.getValue("selector"));
          if (atts.getValue("disabled") != null) {
            this.emailBuilder.setDKIMSelector(Boolean.valueOf(atts.getValue("disabled")));
          }
        } else if ("emails".equals(localName)) {
          this.emailBuilder.setEmailDomain(atts.getValue("domain"));
        } else {
          if ("sender".equals(localName)) {
            this.emailBuilder.setSenderName(atts.getValue("name"));
            this.emailBuilder.setSenderEmail(atts.getValue("email"));
          }
          outputStartElement(this.notificationXML, localName, atts);
        }
      } else if ("style".equals(parent)) {
        outputStartElement(this.notificationXML, localName, atts);

      } else if ("ui".equals(parent)) {
        if ("style".equals(localName)) {
          this.uiBuilder.setTheme(UIConfig.Theme.fromString(atts.getValue("theme")));
        } else if ("images".equals(localName)) {
          this.uiBuilder.setLogoAndIcon(atts.getValue("logo-filename"), atts.getValue("icon-filename"));
        }
      } else if ("legal".equals(parent) && "document".equals(localName)) {
        this.uiBuilder.addLegalDocument(atts.getValue("name"), atts.getValue("title"), atts.getValue("agree-on"));

      } else if ("security".equals(parent)) {
        if ("login".equals(localName)) {
          String groups = atts.getValue("groups");
          if (groups != null) {
            String[] gs = Strings.split(groups, ',');
            for (String g : gs) this.securityBuilder.addLoginGroup(g);
          }
          String projects = atts.getValue("projects");
          if (projects != null) {
            String[] ps = Strings.split(projects, ',');
            for (String p : ps) this.securityBuilder.addLoginProject(p);
          }
        } else if ("token".equals(localName)) {
          this.securityBuilder.putTokenExpiration(SecurityConfig.TokenType.fromString(atts.getValue("type")), Duration.parse(atts.getValue("expiration")));
        }
      } else if ("members".equals(parent)) {
        if ("email".equals(localName)) {
          this.securityBuilder.addEmailDomain(atts.getValue("domain"));
        }
      }

    } catch (IOException ex) {
      LOGGER.error("Unable to parse organization XML element start: {}", localName);
    }

    // Keep track of the open elements to know the parent of nested elements
    this.elements.push(localName);
  }

  /**
   * {@inheritDoc}
   *
   * @param uri The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
   * @param localName The local name (without prefix), or the empty string if namespace processing is not being performed.
   * @param qName The qualified name (with prefix), or the empty string if qualified names are not available.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    try {
      // Remove the current element from the stack
      this.elements.pop();
      String parent = this.elements.peek();

      // Close serialised elements within the account home, including the account-home element itself
      if (ACCOUNT_HOME_ELEMENT.equals(localName) || this.elements.contains(ACCOUNT_HOME_ELEMENT)) {
        this.accountHomeXML.closeElement();
        if (ACCOUNT_HOME_ELEMENT.equals(localName)) {
          this.uiBuilder.setAccountHome(this.accountHomeXML.toString());
        }
      }

      if ("email".equals(parent)) {
        if (!"dkim".equals(localName) && !"emails".equals(localName)) {
          this.notificationXML.closeElement();
        }
      } else if ("style".equals(parent)) {
        this.notificationXML.closeElement();
      } else if ("security".equals(parent) || "members".equals(parent)) {
        // Ignore and don't close elements for security
      } else if ("organization-config".equals(parent)) {
        if ("email".equals(localName)) {
          this.emailBuilder.setNotificationXML(this.notificationXML.toString());
        }
      }

    } catch (IOException ex) {
      LOGGER.error("Unable to parse organization XML element end: {}", localName);
    }
  }

  private void outputStartElement(XMLWriter xml, String localName, Attributes atts) throws IOException {
    xml.openElement(localName, true);
    for (int i = 0; i < atts.getLength(); i++) {
      xml.attribute(atts.getLocalName(i), atts.getValue(i));
    }
  }

}
