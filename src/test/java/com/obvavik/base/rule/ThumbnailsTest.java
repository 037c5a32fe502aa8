package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.TestWebapp;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The thumbnail cache: file names by document id, size and padding, and their deletion.
 */
class ThumbnailsTest {

  @Test
  void managesCacheFiles() throws Exception {
    File webapp = TestWebapp.setup();
    File root = new File(webapp, "WEB-INF/state/cache/thumbnail");
    File jpeg = Thumbnails.toThumbnailFile(1234, "image/jpeg", 200, false);
    File png = Thumbnails.toThumbnailFile(1234, "image/png", 0, false);
    File padded = Thumbnails.toThumbnailFile(1234, "image/jpeg", 0, true);
    File next = Thumbnails.toThumbnailFile(1235, "application/pdf", 0, false);
    // The folder is id / 1000 and the name id % 1000: 1234 gives "1/234", 7 gives "0/7". Size 0
    // adds no suffix. Padding adds "-padding". A PDF thumbnail is a JPEG.
    assertEquals(List.of("1/234-200.jpg", "1/234.png", "1/234-padding.png", "1/235.jpg", "0/7.svg"),
        List.of(jpeg, png, padded, next, Thumbnails.toThumbnailFile(7, "image/svg+xml", 0, false)).stream()
            .map(f -> root.toPath().relativize(f.toPath()).toString()).toList());
    for (File f : List.of(jpeg, png, next)) assertTrue(f.createNewFile());
    assertTrue(Thumbnails.hasThumbnail("application/pdf") && !Thumbnails.hasThumbnail("text/xml"));
    // A type without thumbnails deletes nothing.
    Thumbnails.deleteThumbnails(1234, "text/xml");
    assertTrue(jpeg.exists());
    // Every file of id 1234 goes, whatever its size or format. 1235 stays.
    Thumbnails.deleteThumbnails(1234, "image/jpeg");
    assertEquals(List.of(false, false, true), List.of(jpeg.exists(), png.exists(), next.exists()));
    Thumbnails.delete(next);
    assertFalse(next.exists());
    // the placeholder is never deleted
    assertEquals(new File(webapp, "weborganic/display/no-image.png"), Thumbnails.notAnImage());
    // Deleting the placeholder is ignored.
    Thumbnails.delete(Thumbnails.notAnImage());
    assertTrue(Thumbnails.notAnImage().isFile());
  }

}
