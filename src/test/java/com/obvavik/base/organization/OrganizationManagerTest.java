package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.web.UserDetails;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
