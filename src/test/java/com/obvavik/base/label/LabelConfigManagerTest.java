/*
 * Exercises LabelConfigManager and LabelConfig against the test webapp, which is prepared once
 * before all tests. The tests cover loading a group's config, saving it with a history copy,
 * reading a file that holds an unknown label type, and merging, copying and printing configs in
 * memory. Files are written under the webapp's WEB-INF folders, so all tests share that directory.
 * The xml helper renders a config through its own toXML so that attributes the getters do not
 * expose can be checked.
 */
package com.obvavik.base.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Tests the label configuration jobs: load, save with history, hold/merge/print.
 */
@NonNullByDefault
public class LabelConfigManagerTest {

  /**
   * Holds the current directory only until setup replaces it with the prepared webapp root.
   */
  private static File webapp = new File(".");

  @BeforeAll
  static void setup() throws Exception {
    webapp = TestWebapp.setup();
  }

  private static String xml(LabelConfig config) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    config.toXML(xml);
    return xml.toString();
  }

  @Test
  void loadsTheShippedConfig() throws Exception {
    Group group = Group.create(Database.open());
    // The assertions below expect the config owned by "default", with its project scope, rather
    // than one owned by this group's directory.
    group.setOwnerDirectory("label-none");
    LabelConfig config = LabelConfigManager.getLabelConfig(group);
    assertEquals("default", config.getOwner());
    assertEquals("draft", config.getLabelInfos(LabelType.DOCUMENT).get(0).name());
    assertEquals("external", config.getLabelInfos(LabelType.URL).get(0).name());
    assertTrue(xml(config).contains("scope=\"project\""), xml(config));
  }

  @Test
  void savesWithHistoryAndReloads() throws Exception {
    Group group = Group.create(Database.open());
    group.setOwnerDirectory("label-l");
    File file = LabelConfigManager.getConfigFile(group);
    LabelConfig config = new LabelConfig("label-l");
    config.add(LabelType.EDIT_NOTE, new LabelInfo("typo", "Typo fixed", "para"));
    // Besides writing the file, saving leaves exactly one copy named label-config.xml.* in the
    // history folder for this owner.
    LabelConfigManager.save(file, config);
    String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // Unlike the shipped config, the saved file carries no scope attribute.
    assertTrue(saved.contains("<labels type=\"edit-note\">") && !saved.contains("scope="), saved);
    File[] history = new File(webapp, "WEB-INF/state/history/label-l/template/label").listFiles();
    assertEquals(1, history.length);
    assertTrue(history[0].getName().startsWith("label-config.xml."));

    LabelConfig loaded = LabelConfigManager.getLabelConfig(group);
    assertEquals("label-l", loaded.getOwner());
    assertEquals("Typo fixed", loaded.getLabelInfos(LabelType.EDIT_NOTE).get(0).description());
    assertEquals("para", loaded.getLabelInfos(LabelType.EDIT_NOTE).get(0).fragmenttypes());
    // A type that was never added comes back as null, not as an empty list.
    assertNull(loaded.getLabelInfos(LabelType.DOCUMENT));
  }

  @Test
  void unknownLabelTypeIsSkipped() throws Exception {
    // The owner is read from the directory two levels above the file, which is label-bad here.
    File file = new File(webapp, "WEB-INF/config/template/label-bad/label/label-config.xml");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("<label-config><labels type=\"nosuch\"><label name=\"x\"/></labels>"
        + "<labels type=\"workflow\"><label name=\"ok\"/></labels></label-config>").getBytes(StandardCharsets.UTF_8));
    LabelConfig config = LabelConfigManager.load(file);
    assertEquals("label-bad", config.getOwner());
    // The unknown type nosuch is dropped rather than failing the load, so only the workflow labels
    // remain.
    assertEquals(List.of(LabelType.WORKFLOW), List.copyOf(config.getTypes()));
  }

  @Test
  void holdsMergesAndPrints() throws Exception {
    LabelConfig config = new LabelConfig("p");
    config.add(LabelType.COMMENT, new LabelInfo("a", "first"));
    config.add(LabelType.COMMENT, new LabelInfo("b", null));
    // A second "a" is added here; after the remove below, the copy holds no "a" at all.
    config.add(LabelType.COMMENT, new LabelInfo("a", "second"));
    LabelConfig other = new LabelConfig("q");
    other.add(LabelType.COMMENT, new LabelInfo("b", "merged"));
    other.add(LabelType.GENERAL, new LabelInfo("g", null));
    // Merging brings in b with description "merged" in place of the null-description b, as the
    // single "merged" description checked below shows.
    config.addAll(other);
    config.remove(LabelType.COMMENT, "a");
    LabelConfig copy = new LabelConfig(config);
    // Removing from the original after copying still leaves one general label in the copy, so the
    // copy does not share its lists with the original.
    config.remove(LabelType.GENERAL, "g");
    assertEquals(1, copy.getLabelInfos(LabelType.GENERAL).size());
    assertEquals(List.of("merged"), copy.getLabelInfos(LabelType.COMMENT).stream().map(LabelInfo::description).toList());
    // Passing false adds a second b instead of replacing the first, which gives two comment
    // labels.
    copy.add(LabelType.COMMENT, new LabelInfo("b", "kept"), false);
    assertEquals(2, copy.getLabelInfos(LabelType.COMMENT).size());

    XMLOutputPrinter xml = new XMLOutputPrinter();
    // Only the listed types are printed, and the root carries scope server with the owner as its
    // template.
    copy.print(xml, List.of(LabelType.GENERAL));
    assertEquals("<label-config scope=\"server\" template=\"p\"><labels type=\"general\"><label name=\"g\"/></labels>"
        + "</label-config>", xml.toString());
    StringWriter json = new StringWriter();
    JSONOutputPrinter printer = new JSONOutputPrinter(json);
    copy.print(printer);
    printer.close();
    assertTrue(json.toString().contains("\"labelTypes\":[{\"type\":\"comment\",\"labels\":[{\"name\":\"b\",\"description\":\"merged\"}"), json.toString());
  }
}
