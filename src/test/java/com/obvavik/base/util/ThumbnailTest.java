package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.inspect.FileInspectionTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thumbnails of images and of the first page of PDF files.
 */
class ThumbnailTest {

  @TempDir
  Path dir;

  private static String size(BufferedImage image) {
    return image.getWidth() + "x" + image.getHeight() + (image.getColorModel().hasAlpha() ? "+alpha" : "");
  }

  @Test
  void image() throws Exception {
    File photo = FileInspectionTest.jpeg(this.dir.resolve("photo.jpg").toFile(), 400, 200);
    File thumb = this.dir.resolve("thumb.jpg").toFile();
    // the EXIF orientation turns it a quarter, then it fits the 120x120 box
    assertTrue(new ImageThumbnail().createThumbnail(photo, thumb));
    assertEquals("60x120", size(ImageIO.read(thumb)));
  }

  @Test
  void imageOptions() throws Exception {
    ImageThumbnail thumbnail = new ImageThumbnail();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(50, 300, BufferedImage.TYPE_INT_ARGB), "png", png);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    thumbnail.setWidth(100);
    thumbnail.setHeight(100);
    assertTrue(thumbnail.createThumbnail(new ByteArrayInputStream(png.toByteArray()), out));
    assertEquals("16x100+alpha", size(ImageIO.read(new ByteArrayInputStream(out.toByteArray()))));
    // squared: the image is centred on a transparent square
    thumbnail.setPreserveProportions(false);
    File square = this.dir.resolve("square.png").toFile();
    try (InputStream in = new FileInputStream(FileInspectionTest.jpeg(this.dir.resolve("p.jpg").toFile(), 400, 200))) {
      assertTrue(thumbnail.createThumbnail(in, square));
    }
    assertEquals("100x100+alpha", size(ImageIO.read(square)));
    assertFalse(thumbnail.createThumbnail(Files.writeString(this.dir.resolve("bad.png"), "x").toFile(), square));
  }

  @Test
  void pdf() throws IOException {
    File thumb = this.dir.resolve("report.jpg").toFile();
    assertTrue(new PDFThumbnail().createThumbnail(FileInspectionTest.pdf(this.dir.resolve("report.pdf").toFile()), thumb));
    assertEquals("200x100", size(ImageIO.read(thumb)));
    assertFalse(new PDFThumbnail().createThumbnail(Files.writeString(this.dir.resolve("bad.pdf"), "x").toFile(), thumb));
  }

}
