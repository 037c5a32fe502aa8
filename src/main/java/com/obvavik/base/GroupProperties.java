package com.obvavik.base;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local properties for groups.
 * 
 * <p>This class dispenses properties by taking into consideration all settings
 * in the application. Default rules are overridden by project settings and then
 * by group-specific settings.
 */
public final class GroupProperties {

  /**
   * As usual, hidden constructor.
   */
  private GroupProperties() {
  }

  // Constants
  // ----------------------------------------------------------------------------------------------

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupProperties.class);

  // Function
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the properties applied to this group, inherited and overwritten combined.
   *
   * <p>If no specific property is defined, the application default group property will be used.
   * 
   * <p>This method caches results to speed up later access.
   *
   * @param db The database connection.
   * @param grp The group considered.
   *
   * @return A copy of the properties applied to the group.
   *
   * @throws QueryFailedException Should an error occur while accessing the database.
   * @throws IOException          if the file could not be read
   */
  public static Properties get(Database db, Group grp) throws QueryFailedException, IOException {
    // A null group gets the server default as a copy, so callers can never change the cached
    // entry.
    if (grp == null) return (Properties)getServerDefault(db).clone();
    String grp_name = grp.getName();
    Properties prop = tryCache(grp_name);
    // Cache entries are handed out only as clones. A caller that edits the result would otherwise
    // change what every later call for this group sees.
    if (prop != null) return (Properties)prop.clone();
    prop = getInheritance(db, grp);
    // Order matters: the group's own overrides are applied last, so they win over anything
    // inherited.
    prop.putAll(getOverwritten(db, grp));
    CACHE.put(grp_name, prop);
    return (Properties)prop.clone();
  }

  /**
   * Returns inherited group properties for the specified group; this does not retrieve
   * local overridden properties.
   * 
   * @param db  The database connection.
   * @param grp The group isolated.
   *
   * @return The inherited properties for the group.
   *
   * @throws QueryFailedException Should an error occur while accessing the database.
   * @throws IOException          if the file could not be read
   */
  public static Properties getInheritance(Database db, Group grp) throws QueryFailedException, IOException {
    // The global template inherits only the group settings file. Its own overrides are added by
    // the caller, so it never inherits from itself through getServerDefault().
    if (grp == null || grp.getName().equals(GlobalSettings.getGlobalTemplate())) {
      return (Properties)Settings.getProperties(SettingsFile.GROUP).clone();
    }
    String grp_name = grp.getName();
    // A '-' in the name marks a subgroup. Its parent is the name up to the last '-', so "proj-a-b"
    // inherits the full cached result of "proj-a". If no parent is found, get() with null falls
    // back to the server default.
    if (grp_name.indexOf('-') != -1) {
      String dad_name = grp_name.substring(0, grp_name.lastIndexOf('-'));
      Group dad = DatabaseQuery.getGroupByName(db, dad_name);
      return get(db, dad);
    }
    Properties prop = new Properties();
    // For a top-level group, the server default comes first. Keys loaded from the
    // project.properties file then replace matching keys.
    prop.putAll(getServerDefault(db));
    File property_file = getProjectPropertiesFile(grp.getOwnerDirectory());
    if (property_file != null) {
      InputStream in = new FileInputStream(property_file);
      try {
        prop.load(in);
      } finally {
        in.close();
      }
    }
    return prop;
  }

  /**
   * Returns project properties for the project to which the specified
   * group belongs, based on the project's <code>project.properties</code> file.
   * If the project does not have such a properties file, returns application-wide
   * (default) project properties.
   * 
   * @param db    The database connection.
   * @param group The group considered.
   *
   * @return The project properties.
   *
   * @throws QueryFailedException Should an error occur while accessing the database.
   * @throws IOException          if the file could not be read
   */
  public static Properties getProject(Database db, Group group) throws QueryFailedException, IOException {
    Properties prop = new Properties();
    prop.putAll(Settings.getProperties(SettingsFile.PROJECT_DEFAULT));
    if (group == null) return prop;
    Group project = group;
    String project_name = group.getName();
    // The project is the name up to the first '-', unlike the parent lookup, which uses the last
    // '-'. So "proj-a-b" belongs to project "proj". A name without '-' is its own project.
    int i = project_name.indexOf('-');
    if (i != -1) {
      project_name = project_name.substring(0, i);
      project = DatabaseQuery.getGroupByName(db, project_name);
    }
    // If the project group does not exist, only the application-wide project defaults are
    // returned.
    if (project != null) {
      File property_file = getProjectPropertiesFile(project.getOwnerDirectory());
      if (property_file != null) {
        InputStream in = new FileInputStream(property_file);
        try {
          prop.load(in);
        } finally {
          in.close();
        }
      }
    }
    return prop;
  }

  /**
   * Return the list of local group properties (overridden ones), explicitly set for the group.
   * 
   * <p>It doesn't return the inherited properties.
   * 
   * @param db  The database connection.
   * @param grp The group considered.
   * 
   * @return the explicit properties set for the specified group.
   * 
   * @throws IOException          if the file could not be read
   * @throws QueryFailedException if there is a problem accessing the database.
   */
  public static Properties getOverwritten(Database db, Group grp)
      throws IOException, QueryFailedException {
    // Nothing is read unless the group carries flag 'v' and has a default locator, so set() must
    // keep both in place.
    Properties props = new Properties();
    // get data from DB if any
    if (grp == null || grp.getFlags() == null || grp.getFlags().indexOf('v') == -1 || grp.getDefaultLocator() == null)
        return props;
    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator().getXLinksForLocator(
        Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] {"group-properties"}));
    while (xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      Iterator<Content> contents = xlfl.getXLink().getContents();
      while (contents.hasNext()) {
        Content content = contents.next();
        if (content.getData() != null) {
          // When several contents are stored, a key in a later content replaces the same key from
          // an earlier one.
          props.load(new ByteArrayInputStream(content.getData().getBytes(StandardCharsets.UTF_8)));
        }
      }
    }

    // keep only configured for group
    Properties final_props = new Properties();
    Properties conf_props = Settings.getProperties(SettingsFile.GROUP);
    Properties proj_props = getProject(db, grp);
    // A stored key survives only if the group settings file declares it and the project properties
    // do not. Keys fixed at project level, including the project defaults, cannot be overridden
    // per group.
    for (Map.Entry<Object,Object> prop : props.entrySet()) {
      if (conf_props.containsKey(prop.getKey()) 
          && !proj_props.containsKey(prop.getKey()))
        final_props.put(prop.getKey(), prop.getValue());
    }
    return final_props;
  }

  /**
   * Returns the default group properties that apply to all groups. This consists of:
   * <ul> 
   * <li>The default properties for this server as defined by the system administrators,
   * <li>The default properties set for the global template. 
   * </ul>
   * The global template properties override the system defaults.
   *
   * <p>This method caches results to speed up later access.
   *  
   * @param db The database connection.
   *
   * @return The default group properties.
   *
   * @throws QueryFailedException Should an error occur while accessing the database.
   * @throws IOException          if the file could not be read
   */
  public static Properties getServerDefault(Database db) throws QueryFailedException, IOException {
    Properties prop = (Properties)Settings.getProperties(SettingsFile.GROUP).clone();
    String global = GlobalSettings.getGlobalTemplate();
    // With no global template, nothing is cached and a fresh copy of the settings file is returned
    // on every call.
    if (!Strings.isEmpty(global)) {
      Properties global_prop = tryCache(global);
      // A cache hit returns a clone, like get(), to keep the stored entry unchanged.
      if (global_prop != null) return (Properties)global_prop.clone();
      Group project = DatabaseQuery.getGroupByName(db, global);
      if (project != null) prop.putAll(getOverwritten(db, project));
      // In all cases cache the retrieved properties
      CACHE.put(global, prop);
    }
    return prop;
  }

  /**
   * Overwrites a group properties with the specified modified properties.
   *  
   * @param db    The database connection.
   * @param grp   The group isolated.
   * @param props The properties to set.
   * 
   * @throws IOException       If they are no write access, or the properties could not be stored.
   * @throws DatabaseException If something went wrong.
   */
  public static void set(Database db, Group grp, Properties props)
      throws IOException, DatabaseException {
    // The cache is cleared before any change is written, so no stale entry outlives the update.
    clearCache(grp);
    // Flag 'v' is what makes getOverwritten() read the stored properties at all.
    grp.setFlags(Flags.add(grp.getFlags(), 'v'));
    // Get XLink if any
    XLink xl = null;
    Locator loc = grp.getDefaultLocator();
    if (loc == null) { // create a default locator for properties
      loc = Locator.create(db);
      loc = loc.insert(db);
      grp.setDefaultLocator(loc);
    }
    Iterator<LocatorForXLink> xlfls = loc.getXLinksForLocator(
        Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] {"group-properties"}));
    // Only the first XLink with the "group-properties" role is used. remove() and getOverwritten()
    // look the group up the same way.
    while (xl == null && xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      xl = xlfl.getXLink();
    }
    // put the properties
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      props.store(bos, null);
    } catch (IOException ex) {
      // Writing to a byte array should not fail, so a failure here is reported as unforeseen
      // rather than as an I/O problem.
      throw new UnforeseenException(ex);
    } finally {
      bos.close();
    }
    if (xl == null) {
      xl = XLink.create(db);
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setAccepted(Boolean.FALSE);
      xl.setAuthorOnly(Boolean.FALSE);
      xl.setContentRole("group-properties");
      Content content = Content.create(db);
      content.setData(bos.toString(StandardCharsets.UTF_8));
      xl.addContents(content);
      xl = xl.insert(db);
      // TODO create a locator based on the group
      LocatorRule.addXLinkToLocator(db, xl, loc);
      // insert the relation to the group
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(grp);
      xl.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);
    } else {
      Iterator<Content> contents = xl.getContents();
      // TODO what if there is more than one BLOB? Do we overwrite?
      if (contents.hasNext()) {
        Content content = contents.next();
        content.setData(bos.toString(StandardCharsets.UTF_8));
      } else {
        Content content = Content.create(db);
        content.setData(bos.toString(StandardCharsets.UTF_8));
        xl.addContents(content);
      }
      // Does it belong to the group?
      boolean alreadythere = false;
      Iterator<GroupForXLink> gps = xl.getGroupsForXLink(
          Predicates.predicateGroupsForXLinkByGroups(db, Collections.singleton(grp.getName())));
      // The group is linked at most once to the same XLink.
      if (gps.hasNext()) alreadythere = true;
      if (!alreadythere) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(grp);
        xl.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }
    }
  }

  /**
   * Clears the group local properties, leaving only the inherited properties.
   * 
   * <p>If the group does not have any specific properties, nothing happens.
   * If it doesn't have an XLink with specific properties, only the flag <code>v</code> is removed.
   * 
   * @param db  The database connection.
   * @param grp The group considered.
   */
  public static void remove(Database db, Group grp) {
    LocatorForXLink lxl = null;
    if (grp.getDefaultLocator() == null) return;
    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator().getXLinksForLocator(
        Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] {"group-properties"}));
    while (lxl == null && xlfls.hasNext()) {
      lxl = xlfls.next();
    }
    if (lxl == null) return;
    // Remove the replies and the XLink
    XLink xl = lxl.getXLink();
    // The XLink's replies are removed first, and then the XLink is detached from the locator.
    if (xl != null) xl.removeReplies(xl);
    grp.getDefaultLocator().removeXLinksForLocator(lxl);
    // The cache is cleared only after the flag is removed, so a reload sees no local properties.
    grp.setFlags(Flags.remove(grp.getFlags(), 'v'));
    // Remove from cache all specific overwritten properties
    clearCache(grp);
  }

  // Caching stuff
  // ----------------------------------------------------------------------------------------------

  /**
   * Cache the properties given the group.
   */
  private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

  /**
   * Flush all cache.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Tries to retrieve the specified properties object from the cache; returns <code>null</code>
   * if it is not available.
   *
   * @param name The group name.
   *
   * @return The properties or <code>null</code>.
   */
  private static Properties tryCache(String name) {
    // ConcurrentHashMap does not accept null keys, so a null name is answered here rather than
    // passed to get().
    if (name == null) return null;
    return CACHE.get(name);
  }

  /**
   * Clear the cache for the project and asscociated groups of a group.
   * 
   * @param db   The database connection.
   * @param name The name of the group to modify.
   * 
   * @throws QueryFailedException If anything went wrong.
   */
  public static void clearCache(Database db, String name) throws QueryFailedException {
    Group project = DatabaseQuery.getGroupByName(db, name);
    if (project != null) clearCache(project);
  }

  /**
   * Clear the cache for the project and associated groups of a group.
   * 
   * @param group The group to consider.
   */
  public static void clearCache(Group group) {
    String name = group.getName();
    // Every cached entry includes the global template's properties, so a change to it invalidates
    // the whole cache.
    if (name.equals(GlobalSettings.getGlobalTemplate())) {
      CACHE.clear();
      return;
    }
    CACHE.remove(name);
    if (!GroupRule.isProject(group)) {
      // just the group is cleared
      return;
    }
    // clear for all associated groups within the project
    String project_start = name + '-';
    // Names are collected first and removed afterwards, so the key set is not modified during its
    // own iteration.
    List<String> toremove = new ArrayList<>();
    for (String grpname : CACHE.keySet())
      if (grpname.startsWith(project_start)) toremove.add(grpname);
    for (String grpname : toremove) CACHE.remove(grpname);
  }

  /**
   * Returns the project's properties file, if it exists.
   * 
   * @param owner The name of the owner-directory of the project; may be <code>null</code>
   *      to denote default project (gives the global template properties).
   *      
   * @return The properties file or <code>null</code>.
   * 
   * @throws IOException if the file is not in the expected location or could not be accessed
   */
  public static File getProjectPropertiesFile(String owner) throws IOException {
    String owner_dir = owner;
    // A null owner falls back to the global template. If that is null too, no file is returned.
    if (owner_dir == null) owner_dir = GlobalSettings.getGlobalTemplate();
    // Get the file itself
    File f_prop = null;
    if (owner_dir != null) {
      // For owner "acme", the path is WEB-INF/config/template/acme/config/project.properties under
      // the context path.
      String path = "WEB-INF" + File.separator + "config" + File.separator + "template" +
          File.separator + owner_dir + File.separator + "config" + File.separator + 
          "project.properties";
      // The owner name becomes part of the path. A name containing ".." that leads outside the
      // context folder causes an IOException instead of a missing file.
      f_prop = descendantFile(new File(Settings.getContextPath()), path);
      // A missing file or a directory at that path counts as no file.
      if (!f_prop.exists() || !f_prop.isFile()) f_prop = null;
    }
    return f_prop;
  }
  
  /**
   * Safe filenames 
   * 
   * @param base   Base dir for path
   * @param path   Safe path relative to base
   * 
   * @return filename
   * 
   * @throws IOException if canonical path issue with file name
   */
  private static File descendantFile(File base, String path) throws IOException {
    File descendant = new File(base, path);
    // Compare against the base folder followed by a separator so that sibling folders sharing a prefix are rejected
    String base_path = base.getCanonicalPath();
    if (!base_path.endsWith(File.separator)) base_path = base_path + File.separator;
    // Canonical paths resolve ".." segments and symbolic links before the comparison.
    if (!descendant.getCanonicalPath().startsWith(base_path)) {
      LOGGER.error("Path results in a file outside base folder: "+path);
      throw new IOException("Path results in a file outside base folder");
    }
    return descendant;
  }

  // toXML
  // ----------------------------------------------------------------------------------------------

  /**
   * Generate an XML description of the group properties for this group.
   * @param group The group to look up
   * @param db Database
   * @param xml the XMLWriter to write the properties to
   * @throws IOException if the properties could not be read or written
   * @throws QueryFailedException if a problem occurs during the query
   * 
   * @deprecated prefer {@link #print(Group, Database, OutputPrinter)}
   */
  @Deprecated
  public static void toXML(Group group, Database db, XMLWriter xml)
      throws IOException, QueryFailedException {
    print(group, db, new XMLOutputPrinter(xml));
  }

  /**
   * Print out the group properties.
   * 
   * @param group the group
   * @param db    Database
   * @param out   the output printer to write the properties to
   * 
   * @throws IOException          if the properties could not be read or written
   * @throws QueryFailedException if a problem occurs during the query
   */
  public static void print(Group group, Database db, OutputPrinter out)
      throws IOException, QueryFailedException {
    Properties local_props = getOverwritten(db, group);
    Properties propject_props = getProject(db, group);
    // Every property returned by get() is listed, including those with no local or project value.
    Properties all_props = get(db, group);
    Properties inherit_props = getInheritance(db, group);
    out.startCollection("properties");
    for (String pname : all_props.stringPropertyNames()) {
      out.startObject("property");
      out.field("name", pname);
      out.field("value", all_props.getProperty(pname));
      // Local and project keys never overlap, because getOverwritten() drops project keys.
      // Anything else is reported as inherited.
      out.field("source", local_props.containsKey(pname) ? "local" : 
          propject_props.containsKey(pname) ? "project" : "inherit");
      String inherit = inherit_props.getProperty(pname);
      // The inherited value is shown alongside the effective value, so a local override can be
      // compared with what it replaces.
      if (inherit != null) out.field("inherit", inherit);
      out.endObject();
    }
    out.endCollection();
  }
}
