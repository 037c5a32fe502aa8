package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides operations on group details for members.
 */
public final class MemberGroupDetailsRule {

  /**
   * Template folder
   */
  public static final String DETAILS_FOLDER = "member";

  private MemberGroupDetailsRule() {}

  /**
   * Returns the configuration for member details for a given group
   *
   * @param group the group
   *
   * @return the member details config for the given group
   *
   * @throws FoundationException if something went wrong
   */
  public static MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    // Get filename
    String form = group.getDetailsForm();
    if (form == null) return null;
    int i = form.lastIndexOf('.');
    if (i == -1) i = form.length();
    String name = form.substring(0, i);
    // Get file config
    String template = group.getOwnerDirectory();
    File context = new File(Settings.getContextPath());
    Template kit = new Template(template);

    // New configuration
    File xml = TemplateFiles.find(kit, TemplateFiles.Zone.TEMPLATE, context, DETAILS_FOLDER+"/"+name+".xml");
    if (xml != null)
      return MemberDetailsConfig.parse(xml);

    // Old configuration
    String path = "layout/Page/group-member-groupdetails-"+name+".properties";
    File prp = TemplateFiles.find(kit, TemplateFiles.Zone.TEMPLATE, context, path);
    if (prp != null)
      return MemberDetailsConfig.loadProperties(prp);

    throw new FoundationException("Unable to find details config for group "+group.getName());
  }

  /**
   * Returns the member details types available for a given group
   *
   * @param group the group
   *
   * @return the names of the member details types for the given group
   */
  public static Set<String> listDetailsTypes(Group group) {
    String ownerdir = group.getOwnerDirectory();
    if (GroupRule.isProject(group)) ownerdir = group.getName();

    Set<String> types = new HashSet<>();
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF"+File.separator+"config"+File.separator+"template");
    TypeCollector collector = new TypeCollector(types);

    // Collect from template directory
    if (!Strings.isEmpty(ownerdir)) {
      File dir = new File(template, ownerdir+File.separator+DETAILS_FOLDER);
      if (dir.exists()) dir.listFiles(collector);
    }

    // Collect from global template directory
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (!Strings.isEmpty(globalTemplate)) {
      File dir = new File(template, globalTemplate+File.separator+DETAILS_FOLDER);
      if (dir.exists()) dir.listFiles(collector);
    }

    // Finally collect from default
    File dir = new File(template, "default"+File.separator+DETAILS_FOLDER);
    if (dir.exists()) dir.listFiles(collector);

    return types;
  }

  /**
   * Update the group details for the given member and group.
   * If no details exist yet, new details are created.
   *
   * @param db       the database connection
   * @param tr       the current transaction
   * @param req      the underlying request
   * @param member   the member that the details relate to
   * @param group    the group that the details relate to
   * @param mfg      group for member item
   * @param force     if true, all details are being updated, otherwise
   *                 only editable fields are being updated if details config exists
   *
   * @throws IOException       if somethings went wrong
   * @throws DatabaseException Database operation failed
   *
   * @return the details created or updated
   */
  public static MemberGroupDetails updateDetails(Database db, Transaction tr, HttpServletRequest req, Member member, Group group, MemberForGroup mfg, boolean force)
      throws IOException, DatabaseException {
    List<String> fields = toFieldValues(req);
    return updateDetails(db, tr, member, fields, group, mfg, force);
  }

  /**
   * Update the group details for the given member and group.
   * If no details exist yet, new details are created.
   *
   * @param db       the database connection
   * @param member   the member that the details relate to
   * @param details  the member details
   * @param group    the group that the details relate to
   * @param mfg      group for member item
   * @param force     if true, all details are being updated, otherwise
   *                 only editable fields are being updated if details config exists
   *
   * @throws IOException       if somethings went wrong
   * @throws DatabaseException Database operation failed
   *
   * @return the details created or updated
   */
  public static MemberGroupDetails updateDetails(Database db, Member member, List<String> details, Group group, MemberForGroup mfg, boolean force) throws IOException, DatabaseException{
    return updateDetails(db, null, member, details, group, mfg, force);
  }

  /**
   * Update the group details for the given member and group.
   * If no details exist yet, new details are created.
   *
   * @param db       the database connection
   * @param tr       transaction object for comitting.
   * @param member   the member that the details relate to
   * @param details  the member details
   * @param group    the group that the details relate to
   * @param mfg      group for member item
   * @param force     if true, all details are being updated, otherwise
   *                 only editable fields are being updated if details config exists
   *
   * @throws IOException       if somethings went wrong
   * @throws DatabaseException Database operation failed
   *
   * @return the details created or updated
   */
  public static MemberGroupDetails updateDetails(Database db, Transaction tr, Member member, List<String> details, Group group, MemberForGroup mfg, boolean force) throws IOException, DatabaseException{
    MemberGroupDetails mgd = null;

    // Get details config
    MemberDetailsConfig config = null;
    try {
      config = getMemberDetailsConfig(group);
    } catch(FoundationException ex) {
      throw new IOException(ex);
    }

    // If no config
    if (config == null) return null;

    // Check mfg details
    MemberGroupDetails current = null;
    if (config.isShared()) {
      current = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db, member.getId(), group.getOwner(), group.getDetailsForm());
    } else if (mfg != null) {
      current = mfg.getMemberGroupDetails();
    }

    // Create details object if necessary
    if (current == null) {
      mgd = MemberGroupDetails.create(db);
    } else {
      mgd = current;
    }

    // Compute upto where to copy
    int upto = Math.min(15, details.size());

    // Iterate over fields to set new values
    for (int i = 1; i <= upto; i++) {
      String value = details.get(i-1);
      if (value != null) {
        boolean canSet = force ? config.isDefined(i) : config.isEditable(i);
        if (canSet) mgd.setField(i, value);
      }
    }

    // Insert if needed
    if (current == null) {
      mgd = mgd.insert(db);
      if (tr != null) tr.commit(true);
    }

    return mgd;
  }

  /**
   * @return the details corresponding to a generator request
   */
  public static List<String> toFieldValues(GeneratorRequest req) {
    List<String> fields = new ArrayList<>();
    for (int i = 1; i <= 15; i++) {
      String field = req.getParameter("field"+i);
      fields.add(field);
    }
    return fields;
  }

  /**
   * @return the details corresponding to an HTTP request
   */
  public static List<String> toFieldValues(HttpServletRequest req) {
    List<String> fields = new ArrayList<>();
    for (int i = 1; i <= 15; i++) {
      String field = req.getParameter("field"+i);
      fields.add(field);
    }
    return fields;
  }

  // private helpers
  // ---------------------------------------------------------------------------------------

  private static class TypeCollector implements FileFilter {

    private final Set<String> _types;

    public TypeCollector(Set<String> types) {
      this._types = types;
    }

    @Override
    public boolean accept(File file) {
      String name = file.getName();
      if (!file.isDirectory() && name.endsWith(".xml")) {
        this._types.add(name.substring(0, name.length()-4));
        return true;
      }
      return false;
    }

  }

}
