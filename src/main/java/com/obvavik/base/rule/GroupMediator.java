package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * Mediator to create or edit a group or project.
 *
 */
public class GroupMediator {

  // Constants for string values
  // ---------------------------------------------------------------------------------------------

  public static final String PUBLIC     = "public";
  public static final String MEMBER     = "member";
  public static final String REVIEWER   = "reviewer";
  public static final String CONTRIBUTOR = "contributor";

  // Comment moderation
  public static final String EMAIL      = "email";
  public static final String ALL        = "all";

  // Registration
  public static final String NORMAL     = "normal";
  public static final String MODERATED  = "moderated";
  public static final String CONFIRMED  = "confirmed";

  // Notification
  public static final String IMMEDIATE  = "immediate";
  public static final String DAILY      = "daily";
  public static final String WEEKLY     = "weekly";
  public static final String ESSENTIAL  = "essential";
  public static final String NONE       = "none";

  // Members
  // ---------------------------------------------------------------------------------------------

  private Database db;
  // fields of group or project
  private String projectname = null;
  private Group projectgroup = null;
  private Host host = null;

  // fields of group
  private String shortname = null;
  private String groupname = null;
  private String title = null;
  private String description;

  private boolean project = false;

  private Member manager = null;

  private String owner = null;
  private String visibility = null;
  private String template = null;
  private String detailstype = null;
  private String relatedurl = null;
  private String message = null;

  // access, commenting, moderation, registration, defaultrole, defaultnotify, common
  private String access = null;
  private String commenting = null;
  private String moderation = null;
  private String registration = null;
  private String defaultrole = null;
  private String defaultnotify = null;
  /**
   * A null Boolean means not set, leaving the 'm' or 'u' flag as it is.
   */
  private Boolean common = null;
  private Boolean editurls = null;

  private Properties properties = new Properties();

  // Constructors
  // ---------------------------------------------------------------------------------------------

  /**
   * Create a mediator to update a group that has been resolved by the
   * group verifier.
   *
   * @param db the database
   */
  public GroupMediator(Database db) {
    // Leaves every field null; only edit() is usable with it, since create() rejects a missing
    // shortname.
    this.db = db;
  }

  /**
   * Create a mediator to create a new group or project.
   *
   * @param db           the database
   * @param projectname  the name of this project
   * @param shortname    the short name for this project/group
   * @param description  the description specified for the new project/group
   * @param hostname     the name of the host for the new project/group
   * @param manager      the operator managing the new project/group
   *
   * @throws FoundationException    the name or host is not valid, mediator not initialized.
   * @throws DatabaseException      an error occurred while querying the database.
   */
  public GroupMediator(Database db, String projectname, String shortname,
                       String description, String hostname, Member manager)
                            throws FoundationException, DatabaseException {

    this.db = db;

    // check the name and description
    if (projectname != null) {
      // resolve group
      this.projectgroup = DatabaseQuery.getGroupByName(this.db, projectname);
      // projectgroup is set only here; create() falls back on it for owner, owner directory and
      // host.
      if (this.projectgroup == null) throw new FoundationException(
          "Project named "+projectname+" does not exist.");

      // is a project?
      if (!GroupRule.isProject(this.projectgroup)) throw new FoundationException(
          "Project named "+projectname+" is not a project.");

    // hosturl should be present if projectname is missing
    } else if (hostname == null) throw new FoundationException(
        "The hosturl must be specified if projectname is not.");

    // resolve host
    if (hostname != null) {
      // Without a hostname, host stays null and create() takes scheme, host and port from the
      // parent project's default folder.
      this.host = HostRule.resolveHost(db, hostname);
      if (this.host == null) throw new FoundationException(
          "The host does not exist.");
    }

    // check the group name
    this.projectname = projectname;
    // The full name is projectname + '-' + shortname, e.g. "acme" and "docs" give "acme-docs";
    // without a project it is the shortname alone. The 60-character limit applies to this whole
    // string, hyphen included.
    String fullname = (this.projectname != null? this.projectname+'-' : "")+shortname;
    if (!GroupRule.isValidGroupName(fullname))
      throw new FoundationException(
          "The shortname is not a valid project/group name.");
    if (fullname.length() > 60)
      throw new FoundationException(
          "The projectname + shortname must be less than 60 characters.");

    // check group named uniquely
    if (DatabaseQuery.getGroupByName(this.db, fullname) != null)
      throw new FoundationException("Group or project named "+
          fullname+" already exists.");

    // check the parent group is a project
    if (fullname.indexOf('-') != -1) {
      // The parent is everything before the last hyphen, so "acme-docs-x" needs "acme-docs" to
      // exist as a project. This also applies when no projectname was given but the shortname
      // holds a hyphen.
      String name = fullname.substring(0,fullname.lastIndexOf('-'));
      Group project = DatabaseQuery.getGroupByName(db, name);
      if (project == null) throw new FoundationException(
          "Parent project "+name+" is missing.");
      if (!GroupRule.isProject(project)) throw new FoundationException(
          "Parent project "+name+" is a group.");
    }

    this.groupname = fullname;
    this.shortname = shortname;
    this.setDescription(description);
    this.manager = manager;

  }

  /**
   * Set the title of group.
   *
   * @param title the title
   *
   * @throws FoundationException if the title is more than 100 characters
   */
  public void setTitle (String title) throws FoundationException {
    if (title != null && title.length() > 100)
      throw new FoundationException(
          "The title can not be more than 100 characters.");
    this.title = title;
  }

  /**
   * Set the description of group.
   *
   * @param description the description
   *
   * @throws FoundationException if the description is more than 250 characters
   */
  public void setDescription (String description) throws FoundationException {
    if (description != null && description.length() > 250)
      throw new FoundationException(
          "The description can not be more than 250 characters.");
    this.description = description;
  }

  /**
   * Set whether the group is a project.
   *
   * @param project true if the group is a project, false otherwise.
   */
  public void setProject (boolean project) {
    this.project = project;
  }

  /**
   * Set the owner of the group.
   *
   * @param owner the owner
   *
   * @throws FoundationException if the owner field is more than 100 characters
   */
  public void setOwner (String owner) throws FoundationException {
    if (owner != null && owner.length() > 100)
      throw new FoundationException(
          "The owner can not be more than 100 characters.");
    this.owner = owner;
  }

  /**
   * Set the visibility.
   *
   * @param visibility the visibility
   *
   * @throws FoundationException if the visibility is invalid.
   */
  public void setVisibility (String visibility) throws FoundationException {
    // Accepts a valid group name, any value starting with "member", or "public"; null leaves it
    // unset.
    if (visibility != null && !GroupRule.isValidGroupName(visibility)
      && !visibility.startsWith(MEMBER) && !PUBLIC.equals(visibility))
      throw new FoundationException(
        "The visibility must be a valid group name or 'public'.");
    this.visibility = visibility;
  }

  /**
   * Set the template.
   *
   * @param template the template
   *
   * @throws FoundationException if the template is invalid.
   */
  public void setTemplate (String template) throws FoundationException {
    // Rejected when it is neither a valid group name nor starts with "member", or when it is
    // longer than 60 characters.
    if (template != null && (!GroupRule.isValidGroupName(template)
        && !template.startsWith(MEMBER) || template.length() > 60))
      throw new FoundationException(
          "The template must be a valid project name and not more than 60 characters.");
    this.template = template;
  }

  /**
   * Set the type of the details form.
   *
   * @param detailstype the type of the details form.
   *
   * @throws FoundationException if the type of the details form is more than 150 length.
   */
  public void setDetailstype (String detailstype) throws FoundationException {
    if (detailstype != null && detailstype.length() > 150)
      throw new FoundationException(
          "The detailstype can not be more than 150 characters.");
    this.detailstype = detailstype;
  }

  /**
   * Set the related URL of group.
   *
   * @param relatedurl the related URL of group.
   *
   * @throws FoundationException if the related URL of group is more than 250 characters.
   */
  public void setRelatedurl (String relatedurl) throws FoundationException {
    if (relatedurl != null && relatedurl.length() > 250)
      throw new FoundationException(
          "The relatedurl can not be more than 250 characters.");
    this.relatedurl = relatedurl;
  }

  /**
   * Set the message of the group.
   *
   * @param message the message of the group.
   */
  public void setMessage (String message) {
    this.message = message;
  }

  /**
   * Set the access of group.
   *
   * @param access the access of group.
   *
   * @throws FoundationException if the access of group is invalid.
   */
  public void setAccess (String access) throws FoundationException {
    // null is rejected here and in the other policy setters below; to leave a policy unchanged, do
    // not call the setter.
    if (!PUBLIC.equals(access) && !MEMBER.equals(access))
      throw new FoundationException(
          "The access must be '"+PUBLIC+"' or '"+MEMBER+"'.");
    this.access = access;
  }

  /**
   * Set the commenting policy of the group.
   *
   * @param commenting the commenting policy of the group.
   *
   * @throws FoundationException if the commenting policy of group is invalid.
   */
  public void setCommenting (String commenting) throws FoundationException {
    if (!PUBLIC.equals(commenting) && !REVIEWER.equals(commenting)
        && !CONTRIBUTOR.equals(commenting))
      throw new FoundationException(
          "The commenting must be '"+PUBLIC+"','"+REVIEWER+"' or '"+CONTRIBUTOR+"'.");
    this.commenting = commenting;
  }

  /**
   * Set the moderation policy of the group.
   *
   * @param moderation the moderation policy of the group.
   *
   * @throws FoundationException if the moderation policy of group is invalid.
   */
  public void setModeration (String moderation) throws FoundationException {
    if (!REVIEWER.equals(moderation) && !EMAIL.equals(moderation)
        && !ALL.equals(moderation))
      throw new FoundationException(
          "The moderation must be '"+REVIEWER+"','"+EMAIL+"' or '"+ALL+"'.");
    this.moderation = moderation;
  }

  /**
   * Set the registration policy of the group.
   *
   * @param registration the registration policy of the group.
   *
   * @throws FoundationException if the registration policy of group is invalid.
   */
  public void setRegistration (String registration) throws FoundationException {
    if (!NORMAL.equals(registration) && !MODERATED.equals(registration)
        && !CONFIRMED.equals(registration))
      throw new FoundationException(
          "The registration must be '"+NORMAL+"','"+MODERATED+"' or '"+CONFIRMED+"'.");
    this.registration = registration;
  }

  /**
   * Set the default role of group.
   *
   * @param defaultrole the default role of group.
   *
   * @throws FoundationException if the default role of group is invalid.
   */
  public void setDefaultrole (String defaultrole) throws FoundationException {
    if (!REVIEWER.equals(defaultrole) && !CONTRIBUTOR.equals(defaultrole))
      throw new FoundationException(
          "The defaultrole must be '"+REVIEWER+"' or '"+CONTRIBUTOR+"'.");
    this.defaultrole = defaultrole;
  }

  /**
   * Set the default notification of group.
   *
   * @param defaultnotify the default notification of group.
   *
   * @throws FoundationException if the default notification of group is invalid.
   */
  public void setDefaultnotify (String defaultnotify) throws FoundationException {
    if (!IMMEDIATE.equals(defaultnotify) && !DAILY.equals(defaultnotify)
        && !WEEKLY.equals(defaultnotify) && !ESSENTIAL.equals(defaultnotify) && !NONE.equals(defaultnotify))
      throw new FoundationException(
          "The defaultnotify must be '"+IMMEDIATE+"','"+DAILY+"','"+WEEKLY
          +"','"+ESSENTIAL+"' or '"+NONE+"'.");
    this.defaultnotify = defaultnotify;
  }

  /**
   * Set the common of group.
   *
   * @param common the common of group.
   */
  public void setCommon (Boolean common) {
    this.common = common;
  }

  /**
  * Set the editurls of group.
  *
  * @param editurls the editurls of group.
  */
 public void setEditURLs (Boolean editurls) {
   this.editurls = editurls;
 }

  /**
   * Set the property of group.
   *
   * @param name the name of the property.
   * @param value the value of the property.
   *
   */
  public void setProperty (String name, String value) {
    this.properties.put(name, value);
  }

  /**
   * Creates the group or project with the specified parameters.
   */
  public Group create(final boolean admin, final boolean projectManager)
                                    throws FoundationException, DatabaseException  {

    // check the manager and description is specified
    if (this.shortname == null || this.description == null)
      throw new FoundationException(
          "The shortname and description must be specified to create a group/project.");
    // check group or projectname is specified
    if (this.projectname == null && this.owner == null)
      throw new FoundationException(
          "The owner must be specified if projectname is not.");
    if (!this.project && this.projectname == null)
      throw new FoundationException(
          "The projectname must be specified to create a group.");

    // check the path doesn't already exist for default folder
    final String path_new = GlobalSettings.getSitePrefix()+"/"+this.groupname.replace('-', '/')+(this.project? "/%" : "/*");
    String uri_path = GroupURIs.truncatePath(path_new);
    String directory = URIRule.getRealPath(Settings.getContextPath(), uri_path);
    File groupDirectory = new File(directory);
    // Checked before any insert, so a folder already in use stops creation before anything is
    // stored.
    if (groupDirectory.exists()) throw new FoundationException(
        "The default folder "+uri_path+" is already in use.");

    // check number of projects exceeded
    String pr = GlobalSettings.getString("projects", "unlimited");
    if (!"unlimited".equals(pr) && this.project) {
      Long n = DatabaseQuery.getNumberNonArchivedProjects(this.db);
      // n + 1 counts the new project: with a limit of 5 and 5 non-archived projects, 6 > 5 and
      // creation fails. Any value other than "unlimited" must parse as an integer.
      if (n + 1 > Integer.parseInt(pr))
        throw new FoundationException("Maximum number of projects reached for ObvaVik license.");
    }
    // check number of groups exceeded (2 default are added automatically)
    String tp = GlobalSettings.get("groups");
    if (!"unlimited".equals(tp)) {
      Long n = DatabaseQuery.getNumberNonMemberGroups(this.db);
      // Two default groups are not counted against the setting, so a limit of 10 allows 12
      // existing non-member groups before the next one fails; n + 1 counts the group being
      // created.
      if (n + 1 > Integer.parseInt(tp) + 2)
        throw new FoundationException("Maximum number of groups reached for ObvaVik license.");
    }

    // create group object
    Group grp = Group.create(this.db);
    grp.setName(this.groupname);
    grp.setTitle(this.title);
    grp.setDescription(this.description);

    // The visibility is honoured only for an admin; otherwise the group is its own control group.
    grp.setControlGroupName(this.visibility != null && admin ? this.visibility : this.groupname);
    // #set detailsform if is administrator or group manager
    if (admin || projectManager) {
      grp.setDetailsForm(this.detailstype);
    }
    // A given owner wins only for an admin or when there is no parent project; otherwise the
    // parent's owner is inherited. projectgroup is set in that branch because create() requires an
    // owner when projectname is null.
    grp.setOwner(this.owner != null && (admin || this.projectgroup == null) ? this.owner : this.projectgroup.getOwner());
    grp.setMessage(this.message);
    grp.setHomeURL(this.relatedurl);
    // An admin's template comes first; a project is its own owner directory; a group inherits its
    // parent project's, which exists because create() rejects a group without a projectname.
    grp.setOwnerDirectory(this.template != null && admin? this.template :
      this.project? this.groupname : this.projectgroup.getOwnerDirectory());

    // update default flags with parameters (init will be empty, but flags modified if admin)
    grp.setFlags(updateFlags("", admin, !properties.isEmpty()));

    // save to database and write properties if any
    grp = grp.insert(this.db);
    // Properties are written against the group returned by insert, once it is stored.
    if (!properties.isEmpty()) {
      try {
        GroupProperties.set(this.db, grp, properties);
      } catch (IOException ex) {
        throw new FoundationException("Unable to create properties: " + ex.getMessage(), ex);
      }
    }

    // find public group to replicate GroupURIs to
    Group pub = GroupRule.getPublicGroup(this.db);
    Collection<GroupURI> pub_guri = pub.getGroupURIsCol();
    Collection<GroupURI> grp_uric = grp.getGroupURIsCol();

    // add default folder with public visibility
    String host_protocol, host_name;
    int    host_port;
    // custom host url
    if (this.host != null) {
      host_protocol = Settings.getDocumentScheme();
      host_name     = this.host.getName();
      host_port     = Settings.getDocumentPort();
      // -1 means no document port is configured; the scheme's default port is used instead.
      if (host_port == -1) host_port = Rules.getDefaultPort(host_protocol);

    // resolves host from parent project
    } else {
      // Reached only when a projectname was given, since the constructor requires a hostname
      // otherwise, so projectgroup is set.
      GroupURI project_guri = GroupURIRule.getDefaultGroupURI(this.projectgroup);
      if (project_guri == null)
        throw new FoundationException("The project "+this.projectgroup.getName()+" does not have a default folder.");
      host_protocol = project_guri.getScheme();
      host_name     = project_guri.getHost().getName();
      host_port     = project_guri.getPort();
    }

    // The default folder is public only when access is "public".
    GroupURIRule.addGroupURIForSchemeHostPortPath(this.db, pub, pub_guri,
        grp,  grp_uric, host_protocol, host_name, host_port,
        path_new, PUBLIC.equals(this.access), !this.project);

    // add live servlet if not a project
    if (!this.project) {
      String path = GlobalSettings.get("servletPrefix")+
          "/com.obvavik.general/"+grp.getId()+"/*";
      GroupURIRule.addGroupURIForSchemeHostPortPath(this.db, pub, pub_guri,
          grp, grp_uric, host_protocol, host_name, host_port, path,
          PUBLIC.equals(this.access), false);
    }

    // add this manager as a member of group
    if (this.manager != null) {
      // create member for group object
      MemberForGroup mfg = MemberForGroup.create(this.db);
      // The manager joins as a listed member with immediate notification and as an editor with
      // flags "e".
      mfg.setListed(Boolean.TRUE);
      mfg.setNotification("Immediate");
      mfg.setMember(this.manager);

      // add as editor
      mfg.setEditor(Boolean.TRUE);
      mfg.setEditorFlags("e");

      // add to database
      grp.addMembersForGroup(mfg);
      mfg.insert(this.db);
    }

    // create directory
    if (!groupDirectory.mkdirs()) throw new FoundationException(
            "Default folder "+groupDirectory.getAbsolutePath()+" could not be created.");

    return grp;
  }

  /**
   * Edits the group with the specified parameters.
   */
  public boolean edit(final Group grp, final boolean admin, final boolean projectManager,
      final boolean edit_properties)
                                    throws FoundationException, DatabaseException  {

    // check number of projects exceeded
    String pr = GlobalSettings.getString("projects", "unlimited");
    // do only if is group flag 'f' wasn't already set
    if (!"unlimited".equals(pr) && this.project && (grp.getFlags() == null || !grp.getFlags().contains("f"))) {
      Long n = DatabaseQuery.getNumberNonArchivedProjects(this.db);
      // in case checker of the numbering fails
      int maxProjectsAllowed = pr.matches("\\d+")? Integer.parseInt(pr) : 0;
      // A non-numeric limit becomes 0, so every project check fails instead of throwing while
      // parsing. The check is skipped once the stored flags hold 'f', so a project already counted
      // is not counted again.
      if (n + 1 > maxProjectsAllowed)
        throw new FoundationException("Maximum number of projects reached for ObvaVik license.");
    }

    // set the details of group
    boolean modified = false;
    // A null field leaves the stored value unchanged; modified turns true only when a value
    // differs.
    if (this.title != null) {
      if (!this.title.equals(grp.getTitle())) modified = true;
        grp.setTitle(this.title);
    }
    if (this.description != null) {
      if (!this.description.equals(grp.getDescription())) modified = true;
      grp.setDescription(this.description);
    }
    if (this.message != null) {
      if (!this.message.equals(grp.getMessage())) modified = true;
      grp.setMessage(this.message);
    }
    if (this.relatedurl != null) {
      if (!this.relatedurl.equals(grp.getHomeURL())) modified = true;
      grp.setHomeURL(this.relatedurl);
    }
    // #set detailsform if is administrator or group manager
    if ((admin || projectManager) && this.detailstype != null) {
      if (!this.detailstype.equals(grp.getDetailsForm())) modified = true;
      grp.setDetailsForm(this.detailstype);
    }

    // #require admin
    if (admin) {
      if (this.visibility != null) {
        // Compared and stored in lower case, while create() stores the visibility as given.
        if (!this.visibility.toLowerCase().equals(grp.getControlGroupName())) modified = true;
        grp.setControlGroupName(this.visibility.toLowerCase());
      }
      if (this.owner != null) {
        if (!this.owner.equals(grp.getOwner())) modified = true;
        grp.setOwner(this.owner);
      }
      if (this.template != null) {
        if (!this.template.equals(grp.getOwnerDirectory())) modified = true;
        grp.setOwnerDirectory(this.template);
      }
    }

    // Recomputed from the stored group, overriding setProject, so the admin-only 'f' flag in
    // updateFlags follows what the group really is.
    this.project = GroupRule.isProject(grp);

    // update flags
    String before = grp.getFlags();
    grp.setFlags(updateFlags(grp.getFlags(), admin, edit_properties));
    // Any change counts, including from null to non-null and back.
    if ((before == null && grp.getFlags() != null)
    ||  (before != null && grp.getFlags()  == null)
    ||  (before != null && !before.equals(grp.getFlags()))) modified = true;

    // save properties if flag is set
    if (edit_properties) {
      // With edit_properties set, empty properties delete the stored ones, matching the removal of
      // 'v' in updateFlags.
      if (properties.isEmpty())
        GroupProperties.remove(this.db, grp);
      else {
        try {
          GroupProperties.set(this.db, grp, properties);
        } catch (IOException ex) {
          throw new FoundationException("Unable to create properties: " + ex.getMessage(), ex);
        }
      }
    }

    return modified;
  }

  /**
   * Update group flags with the new parameters.
   * @param  flags           the current flag for group
   * @param  admin           whether the admin-only flags are allowed to change
   * @param  edit_properties whether the properties of group is allowed to change
   * @return the updated flags for group
   */
  @SuppressWarnings("null")
  private String updateFlags (String flags, boolean admin, boolean edit_properties) {
    // check the policy for registration
    if (this.registration != null)
    if (MODERATED.equals(this.registration)) { // add 'r'
      // 'r' and 'c' never coexist; "normal" clears both.
      flags = Flags.add(flags, 'r');
      flags = Flags.remove(flags, 'c');
    } else if (CONFIRMED.equals(this.registration)) { // add 'c'
      flags = Flags.add(flags, 'c');
      flags = Flags.remove(flags, 'r');
    } else { // default
      flags = Flags.remove(flags, 'c');
      flags = Flags.remove(flags, 'r');
    }
    // check the default role
    if (this.defaultrole != null)
    if (CONTRIBUTOR.equals(this.defaultrole)) { // add 't'
      // Only "contributor" sets 't'; "reviewer" clears it.
      flags = Flags.add(flags, 't');
    } else { // remove  default
      flags = Flags.remove(flags, 't');
    }
    // check the policy of notification
    if (this.defaultnotify != null) {
      // The chosen notification's flag is added and every other notification flag removed, so at
      // most one remains.
      Notification notify = Notification.forType(this.defaultnotify);
      if (notify != null && notify.flag() != null)
        flags = Flags.add(flags, notify.flag());
      for (Notification other : Notification.values())
        if (other != notify && other.flag() != null)
          flags = Flags.remove(flags, other.flag());
    }

    // check the policy for commenting
    if (this.commenting != null)
    if (PUBLIC.equals(this.commenting)) { // add 'a'
      // "public" sets 'a', "contributor" sets 'o', "reviewer" clears both.
      flags = Flags.add(flags, 'a');
      flags = Flags.remove(flags, 'o');
    } else if (CONTRIBUTOR.equals(this.commenting)) { // add 'o'
      flags = Flags.add(flags, 'o');
      flags = Flags.remove(flags, 'a');
    } else { // default
      flags = Flags.remove(flags, 'a');
      flags = Flags.remove(flags, 'o');
    }
    // check the policy for comment moderation
    if (this.moderation != null) {
      // "reviewer" gives 'e' alone, "email" gives neither, "all" gives 'e' and 'g'.
      if (EMAIL.equals(this.moderation)) { // remove 'e'
        flags = Flags.remove(flags, 'e');
      } else { // add 'e'
        flags = Flags.add(flags, 'e');
      }
      if (ALL.equals(this.moderation)) { // add 'g'
        flags = Flags.add(flags, 'g');
      } else { // remove 'g'
        flags = Flags.remove(flags, 'g');
      }
    }
    // check common is set
    if (this.common != null) {
      if (this.common) { // add 'm'
        flags = Flags.add(flags, 'm');
      } else { // remove 'm'
        flags = Flags.remove(flags, 'm');
      }
    }

    // 'v' records whether the group has properties; it is left untouched unless edit_properties is
    // set.
    if (edit_properties) {
      if (properties.isEmpty()) {
        flags = Flags.remove(flags, 'v');
      } else {
        flags = Flags.add(flags, 'v');
      }
    }

    // Access, URL editing and the project flag change only for an admin; a non-admin create starts
    // from "" and so never gets 'p', 'u' or 'f'.
    if (admin) {
      // check default policy for private/public access
      if (this.access != null) {
        if (PUBLIC.equals(this.access)) { // add 'p'
          flags = Flags.add(flags, 'p');
        } else { // remove 'p'
          flags = Flags.remove(flags, 'p');
        }
      }
      // check policy for editing URLs
      if (this.editurls != null) {
        String before = flags;
        if (this.editurls) { // add 'u'
          flags = Flags.add(flags, 'u');
        } else { // remove 'u'
          flags = Flags.remove(flags, 'u');
        }
        if ((before == null && flags != null)
        ||  (before != null && !before.equals(flags))) {
          // Runs only when the 'u' flag actually changes; setting editurls to the value it already
          // has leaves UserDetailsManager's entries alone.
          new UserDetailsManager().removeAll();
        }
      }
      // check whether project flag is set
      if (this.project) { // add 'f'
        flags = Flags.add(flags, 'f');
      } else { // remove 'f'
        flags = Flags.remove(flags, 'f');
      }
    }

    return flags;
  }
}
