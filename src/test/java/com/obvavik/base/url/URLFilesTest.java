package com.obvavik.base.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.model.Role;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests the URL type jobs: list types, find files, load a merged config and print it by role.
 */
@NonNullByDefault
public class URLFilesTest {

  private static File webapp = new File(".");

  @BeforeAll
  static void setup() throws Exception {
    webapp = TestWebapp.setup();
    TestWebapp.setGlobal("globalTemplate", null);
    write("url-l/url/bookmark/url-config.xml", "<url-config/>");
    new File(webapp, "WEB-INF/config/template/url-l/url/.hidden").mkdirs();
  }

  @AfterAll
  static void reset() throws Exception {
    TestWebapp.setGlobal("globalTemplate", null);
  }

  private static File write(String path, String xml) throws Exception {
    File file = new File(webapp, "WEB-INF/config/template/" + path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  void listsTypes() {
    assertEquals(Set.of("bookmark", "default"), URLFiles.listAvailableTypes("url-l"));
    assertEquals(Set.of("default"), URLFiles.listAvailableTypes(null));
  }

  @Test
  void findsFiles() {
    File config = URLFiles.findURLConfig(null);
    assertEquals(new File(webapp, "WEB-INF/config/template/default/url/default/url-config.xml").getAbsoluteFile(),
        config.getAbsoluteFile());
    assertTrue(URLFiles.findURLTemplate("default").isFile());
    assertNull(URLFiles.findURLTemplate("nosuch"));
  }

  @Test
  void loadsAndPrintsMergedConfig() throws Exception {
    LabelConfig project = new LabelConfig("p");
    project.add(LabelType.URL, new LabelInfo("reference", "From the project"));
    URLConfig config = URLFiles.loadURLConfig(null, project);
    assertEquals(List.of("reference"), config.getLabels());
    assertEquals(List.of("example.org"), config.getDomains());
    assertNull(URLFiles.loadURLConfig("nosuch", null));

    XMLOutputPrinter manager = new XMLOutputPrinter();
    config.print(manager, Role.MANAGER);
    assertEquals("<url-config scope=\"server\" template=\"default\"><creation><title>Web link</title>"
        + "<domain name=\"example.org\"/><media type=\"text/html\"/></creation><labeling><labels type=\"url\">"
        + "<label name=\"reference\" description=\"From the project\"/></labels></labeling>"
        + "<publishing project=\"default\"><action type=\"export\"><source type=\"url\" url-type=\"default\"/>"
        + "<target name=\"site\" role=\"manager\"><description>Publish to the site</description></target></action>"
        + "</publishing></url-config>", manager.toString());
    XMLOutputPrinter contributor = new XMLOutputPrinter();
    config.printPublishing(contributor, Role.CONTRIBUTOR);
    assertEquals("<publishing project=\"default\"/>", contributor.toString());
  }

  @Test
  void globalTemplateOverridesDefault() throws Exception {
    write("url-g/url/default/url-config.xml", "<url-config><creation><domain name=\"example.com\"/></creation>"
        + "<labeling override=\"true\"><labels type=\"url\"><label name=\"news\"/></labels></labeling>"
        + "<publishing override=\"true\"/></url-config>");
    TestWebapp.setGlobal("globalTemplate", "url-g");
    try {
      URLConfig config = URLFiles.loadURLConfig("default", null);
      assertEquals(List.of("example.com"), config.getDomains());
      assertEquals(List.of("news"), config.getLabels());
      XMLOutputPrinter out = new XMLOutputPrinter();
      config.printPublishing(out, null);
      assertEquals("", out.toString());
      write("url-g/url/default/url-config.xml", "<url-config><creation>");
      assertThrows(FoundationException.class, () -> URLFiles.loadURLConfig("default", null));
    } finally {
      TestWebapp.setGlobal("globalTemplate", null);
    }
  }

  @Test
  void printsRepeatedItemsAsJsonArrays() throws Exception {
    write("url-j/url/default/url-config.xml", "<url-config><labeling override=\"true\"><labels type=\"url\">"
        + "<label name=\"news\"/><label name=\"memo\"/></labels></labeling><publishing override=\"true\">"
        + "<action type=\"export\"><target name=\"site\" role=\"approver\"/><target name=\"archive\" role=\"approver\"/>"
        + "<target name=\"preview\" role=\"approver\"/></action><action type=\"copy\"><target name=\"backup\"/></action>"
        + "</publishing></url-config>");
    TestWebapp.setGlobal("globalTemplate", "url-j");
    try {
      StringWriter json = new StringWriter();
      JSONOutputPrinter out = new JSONOutputPrinter(json);
      URLFiles.loadURLConfig("default", null).print(out, Role.APPROVER);
      out.close();
      JsonObject config = Json.createReader(new StringReader(json.toString())).readObject();
      assertEquals(List.of("news", "memo"), names(config.getJsonObject("labeling").getJsonObject("labels").get("labels"), "name"));
      assertEquals(List.of("export", "copy"), names(config.getJsonObject("publishing").get("actions"), "type"));
      JsonValue export = config.getJsonObject("publishing").getJsonArray("actions").get(0);
      assertEquals(Set.of("site", "archive", "preview"), Set.copyOf(names(export.asJsonObject().get("targets"), "name")));
    } finally {
      TestWebapp.setGlobal("globalTemplate", null);
    }
  }

  private static List<String> names(JsonValue array, String key) {
    assertTrue(array instanceof JsonArray, "not an array: " + array);
    return array.asJsonArray().stream().map(v -> v.asJsonObject().getString(key)).collect(Collectors.toList());
  }
}
