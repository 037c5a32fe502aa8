package com.obvavik.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroupPropertiesTest {

  private static Database db;

  private static Group project;

  private static Group sub;

  @BeforeAll
  static void setup() throws Exception {
    Path config = TestWebapp.setup().toPath().resolve("WEB-INF/config/template/gpp/config");
    Files.createDirectories(config);
    Files.writeString(config.resolve("project.properties"), "documentStatusReviewer=Initial,Complete\nlogo=gpp.png\n");
    db = Database.open();
    project = group("gpp", "f", "gpp");
    sub = group("gpp-sub", null, "gpp");
  }

  private static Group group(String name, String flags, String template) throws Exception {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags(flags);
    g.setOwnerDirectory(template);
    return g.insert(db);
  }

  private static Properties props(String... pairs) {
    Properties p = new Properties();
    for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
    return p;
  }

  @Test
  void effectivePropertiesInLayers() throws Exception {
    Properties p = GroupProperties.get(db, sub);
    assertEquals("true", p.getProperty("acceptInvitationRequired"));
    assertEquals("Initial,Complete", p.getProperty("documentStatusReviewer"));
    assertEquals("gpp.png", p.getProperty("logo"));
    assertEquals("Initial,In Progress,Complete", GroupProperties.get(db, null).getProperty("documentStatusContributor"));

    // The global template group's own properties apply to every group
    Group global = group("gpptpl", "v", null);
    GroupProperties.set(db, global, props("acceptInvitationRequired", "false"));
    TestWebapp.setGlobal("globalTemplate", "gpptpl");
    try {
      GroupProperties.clearCache();
      assertEquals("false", GroupProperties.get(db, project).getProperty("acceptInvitationRequired"));
    } finally {
      TestWebapp.setGlobal("globalTemplate", null);
      GroupProperties.clearCache();
    }
  }

  @Test
  void storeAndClearLocalProperties() throws Exception {
    Group g = group("gpp-local", "v", "gpp");
    GroupProperties.set(db, g, props("documentStatusManager", "Initial", "documentStatusReviewer", "None", "x", "1"));
    GroupProperties.set(db, g, props("documentStatusManager", "Complete", "documentStatusReviewer", "None"));
    Properties p = GroupProperties.get(db, g);
    assertEquals("Complete", p.getProperty("documentStatusManager"));
    // Only keys of the group settings that the project does not set are kept
    assertEquals("Initial,Complete", p.getProperty("documentStatusReviewer"));
    assertNull(p.getProperty("x"));

    GroupProperties.remove(db, g);
    assertFalse(g.hasFlag('v'));
    assertEquals("Initial,In Progress,Complete,Suspended", GroupProperties.get(db, g).getProperty("documentStatusManager"));
  }

  @Test
  void listWithSources() throws Exception {
    Group g = group("gpp-list", "v", "gpp");
    GroupProperties.set(db, g, props("documentStatusApprover", "Approved"));
    XMLOutputPrinter out = new XMLOutputPrinter();
    GroupProperties.print(g, db, out);
    String xml = out.toString();
    assertTrue(xml.startsWith("<properties>"), xml);
    assertTrue(xml.contains("<property name=\"documentStatusApprover\" value=\"Approved\" source=\"local\" "
        + "inherit=\"Initial,In Progress,Complete,Approved,Suspended\"/>"), xml);
    assertTrue(xml.contains("<property name=\"logo\" value=\"gpp.png\" source=\"project\" inherit=\"gpp.png\"/>"), xml);
    assertTrue(xml.contains("name=\"acceptInvitationRequired\" value=\"true\" source=\"inherit\""), xml);
  }
}
