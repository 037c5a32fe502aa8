/*
 * Reads an image's metadata with the metadata-extractor library and turns chosen IPTC, GPS and
 * EXIF tag descriptions into a flat map of "meta."-prefixed strings. inspect walks the IPTC, then
 * the GPS, then the EXIF directories, calling addValue for each wanted tag. A tag is taken from
 * the first directory that yields it and is then dropped from a per-call copy of the static tag
 * table. Width and height names are swapped when isRotated reports an orientation above 4, and GPS
 * and EXIF dates are merged into two ISO 8601 values. An ImageProcessingException is logged and
 * gives an empty map, while an IOException propagates.
 */
package com.obvavik.base.inspect;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a map that contains the meta properties of an image file (EXIF and IPTC).
 *
 * <p>For example, the following file:
 *
 * <pre>performers-woods.jpg</pre>
 *
 * <p>Can have the following properties:
 *
 * <pre>{@code
 *   meta.exif-artist                 = Jane Sample
 *   meta.exif-color-space            = sRGB
 *   meta.exif-copyright              = All rights reserved
 *   meta.exif-exposure-time          = 1/250 sec
 *   meta.exif-f-number               = 2.8
 *   meta.exif-focal-length           = 35
 *   meta.exif-gps-latitude           = 22deg 18' 34.09" S
 *   meta.exif-gps-latitude-ref       = S
 *   meta.exif-gps-longitude          = 148deg 55' 33.62" W
 *   meta.exif-gps-longitude-ref      = W
 *   meta.exif-image-height           = 3372
 *   meta.exif-image-width            = 4496
 *   meta.exif-iso-speed-ratings      = 400
 *   meta.exif-make                   = Apple
 *   meta.exif-model                  = iPhone 13
 *   meta.exif-user-comment           = Community meeting
 *   meta.exif-x-resolution           = 72
 *   meta.exif-y-resolution           = 72
 *   meta.iptc-keywords               = Census;Community
 * }</pre>
 *
 */
public class ImageInspector implements FileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImageInspector.class);

  /**
   * Prefix for meta attributes.
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * Attribute name, without the prefix, mapped to the tag id read from EXIF directories; it is
   * only read after static init, and inspect copies it so that per-call removals leave it intact.
   */
  private static final Map<String, Integer> EXIF_TAGS = new HashMap<>();

  private static final Map<String, Integer> GPS_TAGS = new HashMap<>();

  /**
   * Names whose description loses a leading minus in addValue, so a value such as "-22deg 18'
   * 34.09\"" is stored as "22deg 18' 34.09\""; the matching "-ref" tag still carries the
   * direction.
   */
  private static final Collection<String> GPS_TAGS_TO_CLEAN = new ArrayList<>();

  static {
    EXIF_TAGS.put("exif-artist", 0x013B);
    EXIF_TAGS.put("exif-color-space", 0xA001);
    EXIF_TAGS.put("exif-copyright", 0x8298);
    EXIF_TAGS.put("exif-exposure-time", 0x829A);
    EXIF_TAGS.put("exif-f-number", 0x829D);
    EXIF_TAGS.put("exif-focal-length", 0x920A);
    EXIF_TAGS.put("exif-image-description", 0x010E);
    EXIF_TAGS.put("exif-iso-speed-ratings", 0x8827);
    EXIF_TAGS.put("exif-make", 0x010F);
    EXIF_TAGS.put("exif-model", 0x0110);
    EXIF_TAGS.put("exif-user-comment", 0x9286);
    EXIF_TAGS.put("exif-x-resolution", 0x011A);
    EXIF_TAGS.put("exif-y-resolution", 0x011B);

    GPS_TAGS.put("exif-gps-altitude", 0x0006);
    GPS_TAGS.put("exif-gps-altitude-ref", 0x0005);
    GPS_TAGS.put("exif-gps-latitude", 0x0002);
    GPS_TAGS.put("exif-gps-latitude-ref", 0x0001);
    GPS_TAGS.put("exif-gps-longitude", 0x0004);
    GPS_TAGS.put("exif-gps-longitude-ref", 0x0003);
    GPS_TAGS.put("exif-gps-dest-latitude", 0x0014);
    GPS_TAGS.put("exif-gps-dest-latitude-ref", 0x0013);
    GPS_TAGS.put("exif-gps-dest-longitude", 0x0016);
    GPS_TAGS.put("exif-gps-dest-longitude-ref", 0x0015);

    GPS_TAGS_TO_CLEAN.add("exif-gps-latitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-longitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-dest-latitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-dest-longitude");
  }

  /**
   * Returns a map that contains the meta properties of an image file (EXIF and IPTC).
   *
   * @param file The file to inspect.
   *
   * @return The map with the properties
   *
   * @throws IOException If the files cannot be accessed
   */
  @Override
  public Map<String, String> inspect(File file) throws IOException {
    // Returned as is when metadata cannot be read, so callers get an empty map rather than null.
    Map<String, String> attributes = new HashMap<>();

    // read metadata
    Metadata metadata = null;
    try {
      metadata = ImageMetadataReader.readMetadata(file);
    } catch (ImageProcessingException ex) {
      LOGGER.error("Failed to parse metadata of image {}", file.getName(), ex);
    }

    // no metadata
    if (metadata == null) return attributes;

    // time zone for dates if not part of the data
    TimeZone tz = TimeZone.getTimeZone("GMT" + offsetAsString(TimeZone.getDefault().getRawOffset()));

    // IPTC values
    boolean keywordsDone = false;
    // Keywords come only from the first IPTC directory that has a description for the tag; later
    // directories are skipped once keywordsDone is true.
    for (Directory dir : metadata.getDirectoriesOfType(IptcDirectory.class)) {
      // do the IPTC values
      if (!keywordsDone) {
        keywordsDone = addValue(attributes, "iptc-keywords", dir, 0x0219);
      }
    }

    // get the exif GPS values
    Date gpsDateTimeOriginal = null;

    // Working copy, so that a tag already found in one GPS directory is not read again from a
    // later one and cannot overwrite the first value.
    Map<String, Integer> gpsTags = new HashMap<>(GPS_TAGS);
    Collection<String> done = new ArrayList<>();
    for (Directory dir : metadata.getDirectoriesOfType(GpsDirectory.class)) {
      for (String prop : gpsTags.keySet()) {
        if (addValue(attributes, prop, dir, gpsTags.get(prop))) {
          done.add(prop);
        }
      }
      // Removal happens after the keySet loop, because removing from the map while iterating its
      // keySet would throw ConcurrentModificationException.
      for (String d : done) {
        gpsTags.remove(d);
      }

      // Each GPS directory overwrites gpsDateTimeOriginal, so the last directory's date is kept,
      // even if it is null.
      if (dir instanceof GpsDirectory gpsDirectory) {
        gpsDateTimeOriginal = gpsDirectory.getGpsDate();
      }
    }

    Map<String, Integer> exifTags = new HashMap<>(EXIF_TAGS);
    // Cleared so the EXIF pass only removes the EXIF names it found itself.
    done.clear();
    boolean widthDone = false;
    boolean heightDone = false;

    Date exifDateTime = null;
    Date exifDateTimeOriginal = null;

    boolean rotated = isRotated(metadata);

    for (Directory dir : metadata.getDirectoriesOfType(ExifDirectoryBase.class)) {
      // do the EXIF values
      for (String prop : exifTags.keySet()) {
        if (addValue(attributes, prop, dir, exifTags.get(prop))) {
          done.add(prop);
        }
      }
      for (String d : done) {
        exifTags.remove(d);
      }

      // image width (stored as height if rotated)
      if (!widthDone) {
        // When rotated, the value under the width tag is stored as exif-image-height; an image
        // stored as 4496 by 3372 with orientation 6 is reported with width 3372 and height 4496.
        widthDone = addValue(attributes, "exif-image-" + (rotated ? "height" : "width"), dir, 0xA002);
      }

      // image width (stored as height if rotated)
      if (!widthDone) {
        // Fallback tag, tried only when neither this nor an earlier directory gave a description
        // for the first width tag.
        widthDone = addValue(attributes, "exif-image-" + (rotated ? "height" : "width"), dir, 0x0100);
      }

      // image height (stored as width if rotated)
      if (!heightDone) {
        heightDone = addValue(attributes, "exif-image-" + (rotated ? "width" : "height"), dir, 0xA003);
      }

      // image height (stored as width if rotated)
      if (!heightDone) {
        heightDone = addValue(attributes, "exif-image-" + (rotated ? "width" : "height"), dir, 0x0101);
      }

      // The first non-null date across EXIF directories wins; tz applies only when the stored
      // value has no zone of its own.
      if (exifDateTime == null) {
        exifDateTime = dir.getDate(0x0132, tz);
      }

      if (exifDateTimeOriginal == null) {
        exifDateTimeOriginal = dir.getDate(0x9003, tz);
      }
    }

    Date originalDateTime = null;
    Date dateTime = null;

    // The GPS date becomes the original date, and it also replaces dateTime only when the EXIF
    // dateTime equals the EXIF original. This covers the case where the two EXIF dates are
    // identical, for example both 10:00 local, so both outputs then use the GPS date.
    if (gpsDateTimeOriginal != null) {
      originalDateTime = gpsDateTimeOriginal;
      if (exifDateTime != null && exifDateTimeOriginal != null && exifDateTime.getTime() == exifDateTimeOriginal.getTime()) {
        dateTime = gpsDateTimeOriginal;
      }

    } else if (exifDateTimeOriginal != null) {
      originalDateTime = exifDateTimeOriginal;

    }

    // Any case not settled above keeps the EXIF dateTime, which may itself be null.
    if (dateTime == null) {
      dateTime = exifDateTime;
    }

    if (originalDateTime != null) {
      attributes.put(META_ATTRIBUTE_PREFIX + "exif-date-time-original", ISO8601.DATETIME.format(originalDateTime.getTime()));
    }

    if (dateTime != null) {
      attributes.put(META_ATTRIBUTE_PREFIX + "exif-date-time", ISO8601.DATETIME.format(dateTime.getTime()));
    }

    return attributes;
  }

  /**
   * Stores the tag's description under "meta." + name and returns true only when a description
   * exists; a false return lets callers try another tag or directory.
   */
  private static boolean addValue(Map<String, String> attributes, String name, Directory dir, int tag) {
    if (dir != null) {
      String val = dir.getDescription(tag);
      if (val != null) {

        // remove f/
        if ("exif-f-number".equals(name)) {
          val = val.replaceFirst("^f/", "");
        }

        // remove negation
        if (GPS_TAGS_TO_CLEAN.contains(name)) {
          val = val.replaceFirst("^-", "");
        }

        // Only one trailing unit is stripped, for every name: "35 mm" becomes "35" and "72 dots
        // per inch" becomes "72"; values like "1/250 sec" are left as they are.
        val = val.replaceFirst("( dots per inch$)|( pixels$)|( mm$)|( metres$)", "");

        attributes.put(META_ATTRIBUTE_PREFIX + name, val);

        return true;
      }
    }
    return false;
  }

  /**
   * Formats a millisecond offset as a signed hours-and-minutes string. For example, 19800000 ms is
   * 5.5 h, which gives "+05:30", and -12600000 ms gives "-03:30". The result is appended to "GMT"
   * for TimeZone.getTimeZone.
   */
  private String offsetAsString(int offsetinMS) {
    double offset = offsetinMS / (1000.0 * 60 * 60);
    double offsetAbs = Math.abs(offset);
    int minutes = (int) Math.round((offsetAbs - (int) offsetAbs) * 60);
    return (offset != offsetAbs ? "-" : "+")
        + (offsetAbs < 10 ? "0" : "") + (int) offsetAbs
        + ":"
        + ((minutes < 10) ? "0" : "") + minutes;
  }

  /**
   * Returns true as soon as any EXIF directory has an orientation value from 5 upward; a missing
   * value or a read error counts as not rotated.
   */
  private boolean isRotated(Metadata metadata) {
    try {
      for (Directory dir : metadata.getDirectoriesOfType(ExifDirectoryBase.class)) {
        Integer orientation = dir.getInteger(0x0112);
        if (orientation != null && orientation > 4) {
          return true;
        }
      }
    } catch (Exception ex) {
      // A failure here is only logged, so inspection goes on with width and height left unswapped.
      LOGGER.warn("Orientation error", ex);
    }
    return false;
  }

}
