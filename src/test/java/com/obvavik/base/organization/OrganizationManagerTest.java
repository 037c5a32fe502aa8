package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The organization configuration, behind the product-key check, its DKIM keys and login restrictions.
 */
class OrganizationManagerTest {

  private static Path acme;

  @BeforeAll
  static void setup() throws Exception {
    acme = TestWebapp.setup().toPath().resolve("WEB-INF/config/template/acme-org/organization");
  }

  @AfterAll
  static void reset() throws Exception {
    FileUtils.deleteDirectory(acme.getParent().toFile());
    OrganizationManager.instance().load();
  }

  @Test
  void loadOrganizationConfig() throws Exception {
    OrganizationManager loaded = OrganizationManager.instance().load();
    assertFalse(loaded.isDisabled());
    assertFalse(loaded.hasError());
    assertTrue(loaded.getEmailConfigTemplates().isEmpty());
    // a template's organization config needs a product key: none is set, so it is disabled
    Files.createDirectories(acme);
    Files.writeString(acme.resolve("organization-config.xml"),
        "<organization-config><security><login groups=\"acme-staff\"/></security></organization-config>");
    loaded = OrganizationManager.instance().load();
    assertTrue(loaded.isDisabled());
    assertFalse(loaded.hasError());
    assertNull(loaded.getEmailConfig("acme-org"));
    assertTrue(loaded.getSecurityConfig().getLoginGroups().isEmpty());
    assertTrue(loaded == OrganizationManager.instance());
  }

  @Test
  void schemaValidatesOrganizationConfig() throws Exception {
    String config = "<organization-config><email><dkim domain=\"acme.example\" selector=\"mail\" disabled=\"false\"/>"
        + "<emails domain=\"acme.example\"/><sender name=\"Acme\" email=\"news@acme.example\"/>"
        + "<style><colour value=\"#336699\"/><font family=\"serif\"/></style></email>"
        + "<ui><style theme=\"teal\"/><images logo-filename=\"logo.png\" icon-filename=\"icon.png\"/>"
        + "<account-home><p>Welcome <b>home</b></p><p>Again</p></account-home><legal>"
        + "<document name=\"terms\" title=\"Terms\" agree-on=\"login\"/><document name=\"privacy\" title=\"Privacy\"/></legal></ui>"
        + "<security><login groups=\"staff,board\" projects=\"acme\"/><login groups=\"guests\"/>"
        + "<token type=\"reset-password\" expiration=\"PT1H\"/><token type=\"remember-me\" expiration=\"P30D\"/>"
        + "<members><email domain=\"acme.example\"/><email domain=\"acme.test\"/></members></security></organization-config>";
    assertEquals(List.of(), validate(config));
    assertFalse(validate(config.replace("<ui>", "<ui><colour/>")).isEmpty());
  }

  private static List<String> validate(String xml) throws Exception {
    return XMLHelpers.validateXmlFileWithSchemaReturnErrors(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
        OrganizationManager.ORGANIZATION_CONFIG_SCHEMA, null);
  }

  @Test
  void dkimPrivateKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair pair = generator.generateKeyPair();
    Files.createDirectories(acme);
    Files.write(acme.resolve("email-private-key.der"), pair.getPrivate().getEncoded());
    assertEquals(pair.getPrivate(), OrganizationManager.getDKIMPrivateKey("acme-org"));
    assertEquals(2048, OrganizationManager.getDKIMPrivateKey("default").getModulus().bitLength());
    EmailConfig.Builder signed = new EmailConfig.Builder();
    signed.setDKIMDomain("acme.example");
    signed.setDKIMSelector("mail");
    OrganizationManager.validateDKIMPrivateKeys(Map.of("acme-org", signed.build(), "plain", new EmailConfig.Builder().build()));
    // refusals: no key, not a key
    assertThrows(IOException.class, () -> OrganizationManager.validateDKIMPrivateKeys(Map.of("plain", signed.build())));
    Files.write(acme.resolve("email-private-key.der"), new byte[] {48, 3, 2, 1, 0});
    assertThrows(IOException.class, () -> OrganizationManager.getDKIMPrivateKey("acme-org"));
  }

  @Test
  void canLogin() {
    OrganizationManager organization = OrganizationManager.instance();
    assertTrue(organization.canLogin(new UserDetails.Builder().setFlags("admin", "").build()));
    assertTrue(organization.canLogin(new UserDetails.Builder().build()));
  }
}
