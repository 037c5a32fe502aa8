package com.obvavik.base.util;

import java.io.File;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Store various attributes for a file.
 *
 */
public final class FileAttributes {

  /**
   * The Level (UUID) for PSML
   */
  public static final String PSML_LEVEL_ATTRIBUTE = "level";

  /**
   * The filename (without path)
   */
  public static final String FILENAME_ATTRIBUTE = "filename";

  /**
   * The file extension
   */
  public static final String EXTENSION_ATTRIBUTE = "extension";

  /**
   * The user title of the resource (if perhaps uploaded trough the options)
   */
  public static final String USERTITLE_ATTRIBUTE = "title";

  /**
   * The description of the resource (if perhaps uploaded trough the options)
   */
  public static final String DESCRIPTION_ATTRIBUTE = "description";

  /**
   * The resource type
   */
  public static final String TYPE_ATTRIBUTE = "type";

  /**
   * How the resource behaves
   */
  public static final String BEHAVIOR_ATTRIBUTE = "behavior";

  /**
   * Document ID (if exists)
   */
  public static final String DOCUMENTID_ATTRIBUTE = "docid";

  /**
   * Document Type (if exists)
   */
  public static final String DOCUMENTTYPE_ATTRIBUTE = "document-type";

  /**
   * Document labels (if exists)
   */
  public static final String LABELS_ATTRIBUTE = "labels";

  /**
   * The resource URL
   */
  public static final String URL_ATTRIBUTE = "url";

  /**
   * Whether the document has metadata (if exists)
   */
  public static final String HAS_METADATA_ATTRIBUTE = "has-metadata";

  /**
   * The ID of the Publication
   */
  public static final String PUBLICATION_ID = "publication-id";

  /**
   * The type of publication, ie: canonical, archive.
   */
  public static final String PUBLICATION_TYPE = "publication-type";

  /**
   * Flagged as harmful
   */
  public static final String MALWARE = "malware";

  private static final Cache cache;

  static {
    CacheManager manager = CacheManager.getInstance();
    cache = manager.getCache("file-inspection");
  }

  private FileAttributes() {
  }

  public static @Nullable Map<String, String> getAttributes(File file) {
    String key = getCacheKey(file);
    Element elem = cache.get(key);
    if (elem != null) {
      if (elem.getVersion() == file.lastModified())
        return (Map<String, String>) elem.getObjectValue();
      else {
        cache.remove(key);
        return null;
      }
    } else
      return null;
  }

  public static void putAttributes(File file, Map<String, String> attributes) {
    String key = getCacheKey(file);
    Element elem = new Element(key, attributes);
    elem.setVersion(file.lastModified());
    cache.put(elem);
  }

  public static void clear(File file) {
    cache.remove(getCacheKey(file));
  }

  private static String getCacheKey(File file) {
    return file.getAbsolutePath();
  }

}
