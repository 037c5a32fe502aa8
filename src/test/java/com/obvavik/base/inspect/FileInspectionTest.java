package com.obvavik.base.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extracts the metadata of images, Office files, PDF and PSML files made by the test.
 */
public class FileInspectionTest {

  @TempDir
  Path dir;

  /**
   * @return the file: a w x h JPEG whose EXIF says made by "Obva", turned (orientation 6), dated 2024-01-02 03:04:05
   * @throws IOException if it can't be written
   */
  public static File jpeg(File file, int w, int h) throws IOException {
    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpeg", jpg);
    byte[] image = jpg.toByteArray();
    ByteBuffer tiff = ByteBuffer.allocate(109).order(ByteOrder.LITTLE_ENDIAN);
    tiff.put("Exif\0\0II".getBytes()).putShort((short) 42).putInt(8).putShort((short) 5);
    int[][] entries = {{0x100, 4, 1, w}, {0x101, 4, 1, h}, {0x10F, 2, 5, 74}, {0x112, 3, 1, 6}, {0x132, 2, 20, 79}};
    for (int[] e : entries) tiff.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]).putInt(e[3]);
    tiff.putInt(0).put("Obva\0".getBytes()).put("2024:01:02 03:04:05\0".getBytes());
    int app0 = 4 + ((image[4] & 255) << 8 | image[5] & 255);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(image, 0, app0);
      out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, 111});
      out.write(tiff.array());
      out.write(image, app0, image.length - app0);
    }
    return file;
  }

  /**
   * @return the file: a one-page PDF, 400x200 points, by Jane, with a custom "Department" value
   * @throws IOException if it can't be written
   */
  public static File pdf(File file) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage(new PDRectangle(400, 200)));
      PDDocumentInformation info = doc.getDocumentInformation();
      info.setAuthor("Jane");
      info.setTitle(" Report ");
      info.setCustomMetadataValue("Department", "Sales");
      doc.save(file);
    }
    return file;
  }

  private File file(String name, String content) throws IOException {
    return Files.writeString(this.dir.resolve(name), content).toFile();
  }

  @Test
  void inspect() throws IOException {
    Map<String, String> image = FileInspection.inspect(jpeg(this.dir.resolve("photo.jpg").toFile(), 400, 200));
    assertEquals("Obva", image.get("meta.exif-make"));
    // turned a quarter: width and height swap
    assertEquals("200|400", image.get("meta.exif-image-width") + "|" + image.get("meta.exif-image-height"));
    assertTrue(image.get("meta.exif-date-time").startsWith("2024-01-02T03:04:05"));

    File docx = this.dir.resolve("plan.docx").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
      zip.putNextEntry(new ZipEntry("docProps/core.xml"));
      zip.write(("<cp:coreProperties xmlns:cp='http://schemas.openxmlformats.org/package/2006/metadata/core-properties'"
          + " xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:dcterms='http://purl.org/dc/terms/'><dc:title>Plan</dc:title>"
          + "<cp:title>Not dc</cp:title><dcterms:created>2023-05-09T00:36:00Z</dcterms:created><cp:revision>3</cp:revision>"
          + "</cp:coreProperties>").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(Map.of("meta.dc-title", "Plan", "meta.dcterms-created", "2023-05-09T00:36:00Z", "meta.cp-revision", "3"),
        FileInspection.inspect(docx));

    Map<String, String> pdf = FileInspection.inspect(pdf(this.dir.resolve("report.pdf").toFile()));
    assertEquals("JaneReportSales", pdf.get("meta.docinfo-author") + pdf.get("meta.docinfo-title") + pdf.get("meta.docinfo-Department"));
    // an upper-case extension finds the same inspector
    assertEquals("Jane", FileInspection.inspect(pdf(this.dir.resolve("SCAN.PDF").toFile())).get("meta.docinfo-author"));

    assertEquals(Map.of("level", "portable", "document-type", "report", "behavior", "psml-report-", "title", "T", "docid", "d1",
        "filename", "My doc", "extension", ".psml", "labels", "a,b", "description", "Desc", "has-metadata", "true"),
        FileInspection.inspect(file("doc.psml", "<document level='portable' type='report'><documentinfo>"
        + "<uri title='T' docid='d1' decodedpath='/ps/a/My doc.psml'><labels>,a,b,</labels><description>Desc</description></uri>"
        + "</documentinfo><metadata><properties><property name='p' value='v'/></properties></metadata></document>")));
  }

  @Test
  void descriptorsAndFailures() throws IOException {
    // an external URL's descriptor gives its address; the behaviour is dropped for a file that isn't PSML
    File descriptor = file("a.pdf.psml", "<document level='metadata'><documentinfo><uri title='A' external='true' scheme='https'"
        + " host='example.org' decodedpath='/a.pdf' size='12' urltype='report'/><publication id='p' type='canonical'/>"
        + "</documentinfo></document>");
    assertEquals(Map.of("level", "metadata", "title", "A", "url", "https://example.org:443/a.pdf", "size", "12",
        "publication-id", "p", "publication-type", "canonical"), FileInspection.inspectPSML(file("a.pdf", "x"), descriptor));
    // errors are logged, never thrown
    assertEquals(Map.of(), FileInspection.inspect(file("bad.pdf", "not a PDF")));
  }

}
