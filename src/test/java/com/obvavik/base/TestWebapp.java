package com.obvavik.base;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Test set-up shared by the tests: a copy of the shipped web-app folder in a temporary folder,
 * a document folder, and the settings pointed at both, once per test run.
 */
public final class TestWebapp {

  private static @Nullable Path webapp;

  private static @Nullable Path documents;

  private TestWebapp() {
  }

  /**
   * Points the settings at a copy of <code>src/main/webapp</code> and an empty document folder.
   *
   * @return the web-app folder
   * @throws IOException if the copy fails
   */
  public static synchronized File setup() throws IOException {
    Path root = webapp;
    if (root == null) {
      root = Files.createTempDirectory("webapp");
      Path source = Paths.get("src/main/webapp");
      if (Files.isDirectory(source)) {
        try (Stream<Path> paths = Files.walk(source)) {
          for (Path p : (Iterable<Path>) paths::iterator) {
            Path target = root.resolve(source.relativize(p).toString());
            if (Files.isDirectory(p)) Files.createDirectories(target);
            else Files.copy(p, target);
          }
        }
      }
      documents = Files.createTempDirectory("documents");
      Settings.setup(root.toFile(), documents.toFile());
      webapp = root;
    }
    return root.toFile();
  }

  /**
   * @return the document folder
   * @throws IOException if the set-up fails
   */
  public static File documents() throws IOException {
    setup();
    Path docs = documents;
    if (docs == null) throw new IllegalStateException();
    return docs.toFile();
  }

  /**
   * Sets or removes one global setting in the copy's <code>WEB-INF/config/global.properties</code>.
   *
   * @param key   the setting
   * @param value its value, <code>null</code> to remove it
   * @throws IOException if the file can't be written
   */
  public static synchronized void setGlobal(String key, @Nullable String value) throws IOException {
    Path file = setup().toPath().resolve("WEB-INF/config/global.properties");
    Files.createDirectories(file.getParent());
    Properties props = new Properties();
    long last = 0;
    if (Files.exists(file)) {
      last = Files.getLastModifiedTime(file).toMillis();
      try (InputStream in = Files.newInputStream(file)) {
        props.load(in);
      }
    }
    if (value == null) props.remove(key);
    else props.setProperty(key, value);
    try (OutputStream out = Files.newOutputStream(file)) {
      props.store(out, null);
    }
    // the settings are reloaded when the file's time changes
    Files.setLastModifiedTime(file, FileTime.fromMillis(Math.max(System.currentTimeMillis(), last + 1000)));
  }

}
