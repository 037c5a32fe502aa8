/*
 * Maps each template directory that holds an organization config file to that file, and uses this
 * map with the global product key to decide whether organization support is disabled; every call
 * rescans the disk.
 */
package com.obvavik.base.organization;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ConfigSupplier implements Supplier<Map<String, File>> {

  @Override
  public Map<String, File> get() {
    // Get the available config directories
    Map<String, File> map = new HashMap<>();
    String templatePath = Settings.getContextPath()+"WEB-INF"+File.separator+"config"+File.separator+"template";
    File templateDir = new File(templatePath);

    if (templateDir.exists() && templateDir.isDirectory()) {
      // Skips "default" and any name containing a dot; a dotless plain file still passes but
      // yields no config.
      File[] templateDirs = templateDir.listFiles(pathname -> !"default".equals(pathname.getName()) && pathname.getName().indexOf('.') == -1);
      for (File dir : templateDirs) {
        File config = new File(dir,"organization/organization-config.xml");
        if (config.exists()) map.put(dir.getName(), config);
      }
    }

    return map;
  }

  public boolean isOrganizationDisabled() {

    String productKey = GlobalSettings.getString("productKey", "");

    // Disabled only if some template config exists and the key is neither "dev" nor 28 characters
    // starting with "s"; for example, a 27-character "s" key disables.
    if (!this.get().isEmpty() &&
        (!productKey.equals("dev")
            && (!productKey.startsWith("s") || productKey.length() != 28))) {
      return true;
    } else {
      return false;
    }
  }
}
