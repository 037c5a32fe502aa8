package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.model.Role;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Tests the configs and templates found on disk: the merged document config, the publish config,
 * the template resources, and the metadata document made for an uploaded file.
 */
@NonNullByDefault
public class PSMLFilesTest {

  @BeforeAll
  static void template() throws Exception {
    File acme = new File(TestWebapp.setup(), "WEB-INF/config/template/acme-k/psml/report");
    new File(acme, "style").mkdirs();
    Files.writeString(new File(acme, "style/document.css").toPath(), "p {}");
    Files.writeString(new File(acme, "document-template.psml").toPath(), "<document/>");
    Files.writeString(new File(acme, "document-config.xml").toPath(), "<document-config>"
        + "<labeling override=\"true\"><labels type=\"fragment\"><label name=\"legal\" description=\"Legal\"/></labels></labeling>"
        + "<publishing><action type=\"export\"><target name=\"html\"/></action></publishing></document-config>");
  }

  @Test
  void mergesDocumentConfigForRole() throws Exception {
    String config = PSMLFiles.findDocumentConfig("acme-k", "report", null, Role.CONTRIBUTOR);
    assertTrue(config.contains("<label name=\"legal\" description=\"Legal\"/>"), config);
    assertFalse(config.contains("review"), "the override drops the default labels: " + config);
    assertTrue(config.contains("<source type=\"document\" extension=\"psml\" document-type=\"report\"/>"
        + "<target name=\"pdf\"/></action><action type=\"export\">"), config);
    assertTrue(config.contains("<target name=\"html\"/>"), config);
    assertFalse(config.contains("docx"), "manager target hidden from a contributor: " + config);
    assertTrue(PSMLFiles.findDocumentConfig("acme-k", "report", null, Role.MANAGER).contains("<target name=\"docx\" role=\"manager\"/>"));
    // no config for the type: only the default one
    String plain = PSMLFiles.findDocumentConfig(null, null, null, Role.MANAGER);
    assertTrue(plain.contains("<label name=\"review\" description=\"To review\"/>"), plain);
    assertTrue(PSMLFiles.findCreationConfig("acme-k", "default").contains("<description>A PSML document</description>"));
    // a config without a labeling section, read with no project labels, writes an empty labeling
    DocumentConfigHandler bare = new DocumentConfigHandler(null, "report");
    XMLHelpers.parse(new ByteArrayInputStream("<document-config><editing/></document-config>".getBytes()), bare);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    bare.toXML(xml, Role.MANAGER);
    assertTrue(xml.toString().contains("<labeling/>"), xml.toString());
  }

  @Test
  void filtersPublishConfigByRole() throws Exception {
    assertEquals("<publishing project=\"default\"><action type=\"process\"><source type=\"document\" extension=\"psml\"/>"
        + "<target name=\"validate\"/></action></publishing>",
        PSMLFiles.findGroupPublishConfig("acme-k", null, "document", "psml", null, Role.CONTRIBUTOR, null));
    assertTrue(PSMLFiles.findGroupPublishConfig("acme-k", "process", "document", "PSML", null, Role.APPROVER, null)
        .contains("<target name=\"validate\"/><target name=\"publish\" role=\"approver\"/>"));
    assertEquals("", PSMLFiles.findGroupPublishConfig("acme-k", "export", "document", "psml", null, Role.APPROVER, null));
    assertEquals("", PSMLFiles.findGroupPublishConfig("acme-k", null, "document", "docx", null, Role.APPROVER, null));
  }

  @Test
  void findsTemplateResources() throws Exception {
    assertEquals("/template/acme-k/psml/report/document.css", PSMLFiles.findCSS("acme-k", "report"));
    assertEquals("/template/default/document/css/psml-content.css", PSMLFiles.findCSS("acme-k", "memo"));
    assertEquals(Set.of("default", "report"), PSMLFiles.listAvailableTypes("acme-k", "psml"));
    assertEquals(Set.of("acme-k", "default"), PSMLFiles.listDefinedBy("acme-k", "psml"));
    assertTrue(PSMLFiles.findDocumentTemplate("acme-k", "report").getPath().endsWith("acme-k/psml/report/document-template.psml"));
    assertNull(PSMLFiles.findDocumentTemplate("acme-k", "memo"));
  }

  @Test
  void makesMetadataForUpload() throws Exception {
    File pdf = new File(TestWebapp.documents(), "report-k.pdf");
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage());
      doc.getDocumentInformation().setTitle("Annual report");
      doc.getDocumentInformation().setKeywords("alpha ; beta,gamma delta");
      doc.save(pdf);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(PSMLMetadata.generateMetadataFile(pdf, "acme-k", "docsk", out));
    String psml = out.toString(StandardCharsets.UTF_8);
    assertTrue(psml.contains("<uri title=\"Annual report\"><displaytitle>report-k.pdf</displaytitle>"
        + "<labels>alpha,beta,gamma_delta</labels></uri>"), psml);
    assertTrue(psml.contains("<property name=\"group\" value=\"docsk\">"), psml);
    assertFalse(PSMLMetadata.generateMetadataFile(new File(pdf.getParentFile(), "x.odt"), "acme-k", "docsk", out));
  }

}
