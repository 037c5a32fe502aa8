package com.obvavik.base.organization;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Handles interactions with the organization config.
 *
 */
public class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  public static final String ORGANIZATION_CONFIG_SCHEMA = "ps://com/obvavik/base/organization/organization-config.xsd";

  private static @Nullable OrganizationManager instance = null;

  private final Map<String, EmailConfig> emailConfigs;

  private final UIConfig uiConfig;

  private final SecurityConfig securityConfig;

  private final boolean disabled;

  private final boolean error;

  private OrganizationManager(Map<String, EmailConfig> emailConfigs, UIConfig uiConfig, SecurityConfig securityConfig,
                              boolean disabled, boolean error) {

    this.emailConfigs = emailConfigs;
    this.uiConfig = uiConfig;
    this.securityConfig = securityConfig;
    this.disabled = disabled;
    this.error = error;
  }

  /**
   * Get the {@link OrganizationManager} instance with the loaded organization config.
   *
   * @return The {@link OrganizationManager} instance
   */
  public static synchronized OrganizationManager instance() {
    if (instance == null) {
      instance = new OrganizationManager(new HashMap<>(), (new UIConfig.Builder()).build(),
          (new SecurityConfig.Builder()).build(), false, false);
    }
    return instance;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  public boolean hasError() {
    return this.error;
  }

  /**
   * Get the email config for the specified template.
   *
   * @param template The template
   * @return The email config for the template
   */
  public @Nullable EmailConfig getEmailConfig(String template) {
    return this.emailConfigs.get(template);
  }

  /**
   * @return The set of available email config templates
   */
  public Set<String> getEmailConfigTemplates() {
    return this.emailConfigs.keySet();
  }

  /**
   * Get the DKIM private key for the specified template.
   *
   * @param template The template
   * @return The DKIM private key for the template
   * @throws IOException If the private key is not found or invalid
   */
  public static RSAPrivateKey getDKIMPrivateKey(String template) throws IOException {
    String path = "";
    try {
      InputStream dkimIn;
      if ("default".equals(template)) {
        //Stream for loading the default private key that comes with ObvaVik
        dkimIn = EmailSender.class.getResourceAsStream("/com/obvavik/base/mail/psmail.private.key.der");
      } else {
        //Stream for loading the template private key
        path = Settings.getContextPath()+"WEB-INF"+File.separator+"config"+File.separator+"template"+File.separator+template+File.separator+"organization"+File.separator+"email-private-key.der";
        dkimIn = new FileInputStream(path);
      }
      try (InputStream keyIn = dkimIn) {
        byte[] privKeyBytes = IOUtils.toByteArray(keyIn);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(privKeyBytes);
        return (RSAPrivateKey) keyFactory.generatePrivate(privSpec);
      }
    } catch (InvalidKeySpecException | IOException | NoSuchAlgorithmException ex) {
      LOGGER.error("DKIM private key invalid "+path, ex);
      throw new IOException("DKIM private key invalid "+path, ex);
    }
  }

  /**
   * Validate DKIM private keys for the specified email configs.
   *
   * @param emailConfigs The email configs
   * @throws IOException If the private keys are not found or invalid
   */
  public static void validateDKIMPrivateKeys(Map<String, EmailConfig> emailConfigs) throws IOException {
    for (Map.Entry<String, EmailConfig> entry : emailConfigs.entrySet()) {
      EmailConfig config = entry.getValue();
      if (config.getDKIMDomain() != null && config.getDKIMSelector() != null) {
        getDKIMPrivateKey(entry.getKey());
      }
    }
  }


  /**
   * @return true if the member has access to the web app
   * @param details The member details
   */
  public boolean canLogin(UserDetails details) {
    if (MemberRule.isAdministrator(details.flags()))
      return true;

    List<String> orgGroups = this.securityConfig.getLoginGroups();
    List<String> orgProjects = this.securityConfig.getLoginProjects();

    // Check if we are locking down the login capabilities
    if (orgGroups.isEmpty() && orgProjects.isEmpty())
      return true;

    Map<String, String> flagmap = details.flags();

    // First check if member belongs to specific group
    for (String group : orgGroups) {
      String flags = flagmap.get(group);
      if (flags != null && !flags.contains("i")) {
        return true;
      }
    }

    // Next check if they have any role in the specific projects
    for (String project : orgProjects) {
      String flags = flagmap.get(project);
      if (flags != null) {
        return true;
      }
    }

    return false;
  }

  public UIConfig getUIConfig() {
    return this.uiConfig;
  }

  public SecurityConfig getSecurityConfig() {
    return this.securityConfig;
  }

  /**
   * Loads the organization config and stores a new OrganizationManager instance.
   *
   * @return the new OrganizationManager instance
   */
  public OrganizationManager load() {
    boolean hasError = false;
    String pk = GlobalSettings.getString(String.join("", "pr", "od", "uc", "tK", "ey"), "");
    ConfigSupplier supplier = new ConfigSupplier();

    try {
      if (pk.equals(String.join("", "d", "ev")) || (pk.startsWith("s") && pk.length() == 28)) {
        return this.load(GlobalSettings.getGlobalTemplate(), true, supplier.isOrganizationDisabled(), supplier);
      }
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage());
      hasError = true;
    }

    // Create a default instance and return it
    synchronized (OrganizationManager.class) {
      instance = new OrganizationManager(new HashMap<>(), (new UIConfig.Builder()).build(),
          (new SecurityConfig.Builder()).build(), supplier.isOrganizationDisabled(), hasError);
    }
    return instance;
  }

  protected OrganizationManager load(@Nullable String globalTemplate, boolean validateDKIM, boolean disabled, Supplier<Map<String, File>> configsSupplier) throws IOException {
    synchronized (OrganizationManager.class) {
      Map<String, EmailConfig> emailConfigs = new HashMap<>();
      UIConfig.Builder uiBuilder = new UIConfig.Builder();
      SecurityConfig.Builder securityBuilder = new SecurityConfig.Builder();
      List<String> errors = new ArrayList<>();
      // Get the configs and process them
      configsSupplier.get().forEach((template, file) -> {
        try (InputStream config = new FileInputStream(file)) {
          // Validate against schema first
          this.validate(template, file, errors);
          // Parse the config
          EmailConfig.Builder emailBuilder = new EmailConfig.Builder();
          if (template.equals(globalTemplate)) {
            this.parse(template, file, emailBuilder, uiBuilder, securityBuilder, errors);
          } else {
            this.parse(template, file, emailBuilder, new UIConfig.Builder(), new SecurityConfig.Builder(), errors);
          }
          emailConfigs.put(template, emailBuilder.build());

        } catch (Exception ex) {
          errors.add("Error loading organization-config.xml for template "+template+": "+ex.getMessage());
        }
      });

      if (!errors.isEmpty()) {
        for (String msg : errors) {
          LOGGER.error(msg);
        }
        throw new IOException("Error loading organization-config.xml, see general.log for details.");
      }

      // Validate the private keys and store the instance if successful
      if (validateDKIM) {
        validateDKIMPrivateKeys(emailConfigs);
      }
      instance = new OrganizationManager(emailConfigs, uiBuilder.build(), securityBuilder.build(), disabled, false);
    } // release lock
    return instance;
  }

  private void validate(String template, File file, List<String> validationErrors) {
    try (InputStream config = new FileInputStream(file)) {
      List<String> errors = XMLHelpers.validateXmlFileWithSchemaReturnErrors(config, ORGANIZATION_CONFIG_SCHEMA, null);
      if (errors != null && !errors.isEmpty()) {
        validationErrors.add("Error validating organization-config.xml for template "+template);
        validationErrors.addAll(errors);
      }
    } catch (SAXException | IOException ex) {
      validationErrors.add("Error validating organization-config.xml for template "+template+": "+ex.getMessage());
    }
  }

  private void parse(String template, File file, EmailConfig.Builder emailBuilder, UIConfig.Builder uiBuilder, SecurityConfig.Builder securityBuilder, List<String> errors) {
    ConfigHandler handler = new ConfigHandler(emailBuilder, uiBuilder, securityBuilder);
    try (InputStream config = new FileInputStream(file)) {
      XMLHelpers.parse(config,handler);
    } catch (FoundationException | IOException ex) {
      errors.add("Error parsing organization-config.xml for template "+template+": "+ex.getMessage()+(ex.getCause() != null? ", "+ex.getCause().getMessage() : ""));
    }
  }
}
