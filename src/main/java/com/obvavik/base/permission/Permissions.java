/*
 * Works out what one member may do with a group, a stored URI, a URL string or a set of xlink
 * groups. A caller sets the targets, the request and response (or user details), then calls
 * loadPermissions and reads the getters and getStatus. loadPermissions first identifies the member
 * from an OAuth bearer token, else from the session, which can log in by Basic credentials, form
 * parameters or a remember-me cookie. It then runs fixed stages, each reading and overwriting
 * boolean flags left by earlier ones, so their order matters. For token logins, scopes are applied
 * last and cap the result; reset clears the object for reuse.
 */
package com.obvavik.base.permission;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIData;
import com.obvavik.base.rule.GroupURIForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.oauth.Scope;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

public final class Permissions {

  /**
   * Outcome of loadPermissions. It stays UNDEFINED until a load finishes. SUCCESS means every
   * stage ran. OTHER means the session login refused the request (lockout, CSRF check, deprecation
   * response, disabled member). RESPONSE_RETURNED means SecurityUtils.resource already answered an
   * anonymous request that required authentication, so the caller must not write to the response.
   */
  public enum Status {
    UNDEFINED,

    SUCCESS,

    ERROR,

    OTHER,

    RESPONSE_RETURNED
  }

  private Status status = Status.UNDEFINED;

  /**
   * Set with a readable reason when an account is locked during login; callers may also set it.
   */
  private @Nullable String statusMessage = null;

  /**
   * Target given as a URL string; used only when neither uriId nor guriId yields a stored URI.
   */
  private @Nullable String uriString = null;

  /**
   * Folder hint for the URL string; null counts as false.
   */
  private @Nullable Boolean isFolder = null;

  /**
   * Stored URI id; takes precedence over guriId.
   */
  private @Nullable Long uriId = null;

  /**
   * Group URI id, resolved through its scheme, host, port and truncated path to the matching
   * stored URI.
   */
  private @Nullable Long guriId = null;

  private @Nullable Long xLinkId = null;

  /**
   * Group names of an xlink; they narrow xlink flags and serve as fallback resource groups for
   * scope checks.
   */
  private @Nullable Set<String> xLinkGroupNames = null;

  /**
   * Current group; when set, setGroupPermissions derives the starting role from the member's flags
   * in it.
   */
  private @Nullable String groupName = null;

  /**
   * When true and no member is identified, loadPermissions hands the response to
   * SecurityUtils.resource instead of computing flags.
   */
  private boolean authenticate = false;

  /**
   * Null means anonymous; isLoggedIn tests exactly this.
   */
  private @Nullable Long memberid = null;

  /**
   * Per-group flag strings of the member; letters read here include a, e, c (approver, manager,
   * contributor), u, g and i.
   */
  private @Nullable UserDetails userDetails = null;

  private @Nullable String externalUserEmail  = null;

  private @Nullable String externalUserFullName = null;

  private @Nullable String externalUserId = null;

  /**
   * Permission flags start false, are recomputed by loadPermissions and are all cleared together
   * by resetPermissions.
   */
  private boolean adminDatabase = false;

  private boolean adminSystem = false;

  private boolean createProject = false;

  private boolean develop = false;

  private boolean manageAccount = false;

  private boolean manageOAuth = false;

  private boolean manageWebhook = false;

  private boolean editAllURLs = false;

  private boolean addURLs = false;

  private boolean viewGroup = false;

  private boolean editGroup = false;

  private boolean archiveGroup = false;

  private boolean deleteGroup = false;

  private boolean configProject = false;

  private boolean viewMembers = false;

  private boolean viewURI = false;

  private boolean editURI = false;

  private boolean archiveURI = false;

  private boolean deleteURI = false;

  private boolean addXLinks = false;

  private boolean addEditXLinks = false;

  private boolean addWorkflowXLinks = false;

  private boolean setGroups = false;

  private boolean editXLinks = false;

  private boolean archiveXLinks = false;

  private boolean deleteXLinks = false;

  private boolean editAllXLinks = false;

  private boolean approveAllXLinks = false;

  private boolean assignAllXLinks = false;

  private boolean archiveAllXLinks = false;

  private boolean deleteAllXLinks = false;

  /**
   * Names of the resource's groups in which the member may comment, filled by
   * setSelectedGroupPermissions.
   */
  private Collection<String> addGroups = new ArrayList<String>();

  /**
   * Rebuilt on every load from the member's groups via MemberRule.addMemberGroupNames.
   */
  private Collection<String> displayGroups = new ArrayList<String>();

  /**
   * Source of the Authorization header, credentials, session and request attributes.
   */
  private @Nullable HttpServletRequest req;

  /**
   * Needed for remember-me cookies, the authenticate hand-off and logout; several branches skip
   * work when it is null.
   */
  private @Nullable HttpServletResponse res;

  /**
   * Null for session logins, which disables restrictPermissionsByScope; set from the token's scope
   * string for bearer logins.
   */
  private @Nullable Set<Scope> scopes = null;

  /**
   * Stores in the session's "Login" web transaction the scheme, host name, port and path of every
   * group URI linking uri to grp, keyed by group name and URI id. The query runs only when that
   * key differs from the cached one, so repeated checks for the same pair reuse the list. Nothing
   * happens when either argument is null, there is no request, or no session exists yet, because
   * getSession(false) never creates one.
   */
  private void cacheGroupURIs(Database db, @Nullable Group grp, @Nullable URI uri) throws DatabaseException {
    if (grp == null || uri == null) return;
    HttpServletRequest request = this.req;
    if (request != null) {
      HttpSession session = request.getSession(false);
      if (session == null) return;
      WebTransaction wtr = new WebTransaction(session, "Login", false);
      // Either part of the cache key changing (group name or URI id) triggers a fresh query and
      // overwrites all three entries.
      if (!grp.getName().equals(wtr.get("cachedGroupName")) ||
         !uri.getId().equals(wtr.get("cachedURIId"))) {

        Collection<GroupURIData> gurids = new ArrayList<>();
        Collection<GroupURI> guris = DatabaseQuery.getGroupURIsByURIGroup(db, uri, grp);
        for (GroupURI guri : guris) {
          GroupURIData gurid = new GroupURIData();
          gurid.setScheme(guri.getScheme());
          gurid.setHostName(guri.getHost().getName());
          gurid.setPort(guri.getPort());
          gurid.setPath(guri.getPath());
          gurids.add(gurid);
        }
        wtr.add("cachedGroupURIs", gurids);
        wtr.add("cachedGroupName", grp.getName());
        wtr.add("cachedURIId", uri.getId());
      }
    }
  }

  /**
   * Returns credentials for an automatic login. A Basic header is decoded and split on the first
   * colon only, so "ann:a:b" gives ["ann", "a:b"], while a value with no colon gives a one-element
   * array that the caller rejects by length. A decoding failure raising IllegalArgumentException,
   * or a non-Basic Authorization header such as Bearer, leaves {null, null}. With no Authorization
   * header at all, the username and password request parameters are used.
   */
  private @Nullable String[] getAutoLoginUsernamePassword() {
    String[] credentials = new String[] {null, null};
    HttpServletRequest request = this.req;
    if (request != null) {
      String authorization = request.getHeader("Authorization");
      if (authorization != null) {
        if (authorization.startsWith("Basic")) {
          String base64 = authorization.substring("Basic".length()).trim();
          try {
            String pair = Base64.decode(base64, StandardCharsets.UTF_8);
            credentials = pair.split(":", 2);
          } catch (IllegalArgumentException ignored) {}
        }
      } else {
        credentials = new String[] {request.getParameter("username"),
            request.getParameter("password")};
      }
    }
    return credentials;
  }

  public Collection<String> getAddGroups() {
    return this.addGroups;
  }

  public @Nullable String getExternalUserEmail() {
    return this.externalUserEmail;
  }

  public @Nullable String getExternalUserFullName() {
    return this.externalUserFullName;
  }

  public @Nullable String getExternalUserId() {
    return this.externalUserId;
  }

  public Collection<String> getDisplayGroups() {
    return this.displayGroups;
  }

  public Status getStatus() {
    return this.status;
  }

  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  public void setStatusMessage(@Nullable String message) {
    this.statusMessage = message;
  }

  public @Nullable Long getMemberId() {
    return this.memberid;
  }

  /**
   * Meaningful only after loadPermissions or setMemberId has run.
   */
  public boolean isLoggedIn() {
    return this.memberid != null;
  }

  public void setMemberId(Long id) {
    this.memberid = id;
  }

  public @Nullable UserDetails getUserDetails() {
    return this.userDetails;
  }

  public void setUserDetails(UserDetails details) {
    this.userDetails = details;
  }

  public Boolean getAdminDatabase() {
    return this.adminDatabase;
  }

  public Boolean getAdminSystem() {
    return this.adminSystem;
  }

  public boolean getCreateProject() {
    return this.createProject;
  }

  public boolean getDevelop() {
    return this.develop;
  }

  public boolean getManageAccount() {
    return this.manageAccount;
  }

  public boolean getManageOAuth() {
    return this.manageOAuth;
  }

  public boolean getManageWebhook() {
    return this.manageWebhook;
  }

  public Boolean getEditAllURLs() {
    return this.editAllURLs;
  }

  public Boolean getAddURLs() {
    return this.addURLs;
  }

  public Boolean getViewGroup() {
    return this.viewGroup;
  }

  public Boolean getEditGroup() {
    return this.editGroup;
  }

  public Boolean getArchiveGroup() {
    return this.archiveGroup;
  }

  public Boolean getDeleteGroup() {
    return this.deleteGroup;
  }

  public Boolean getConfigProject() {
    return this.configProject;
  }

  public Boolean getViewMembers() {
    return this.viewMembers;
  }

  public Boolean getViewURI() {
    return this.viewURI;
  }

  public Boolean getEditURI() {
    return this.editURI;
  }

  public Boolean getArchiveURI() {
    return this.archiveURI;
  }

  public Boolean getDeleteURI() {
    return this.deleteURI;
  }

  public Boolean getAddXLinks() {
    return this.addXLinks;
  }

  public Boolean getAddEditXLinks() {
    return this.addEditXLinks;
  }

  public Boolean getAddWorkflowXLinks() {
    return this.addWorkflowXLinks;
  }

  public Boolean getSetGroups() {
    return this.setGroups;
  }

  public Boolean getEditXLinks() {
    return this.editXLinks;
  }

  public Boolean getArchiveXLinks() {
    return this.archiveXLinks;
  }

  public Boolean getDeleteXLinks() {
    return this.deleteXLinks;
  }
  public Boolean getEditAllXLinks() {
    return this.editAllXLinks;
  }

  public Boolean getApproveAllXLinks() {
    return this.approveAllXLinks;
  }
  public Boolean getArchiveAllXLinks() {
    return this.archiveAllXLinks;
  }
  public Boolean getAssignAllXLinks() {
    return this.assignAllXLinks;
  }
  public Boolean getDeleteAllXLinks() {
    return this.deleteAllXLinks;
  }
  /**
   * Entry point. Requires a request or preset user details, else a PermissionException wraps an
   * IllegalStateException. Database, servlet and I/O errors are wrapped in PermissionException.
   * status becomes SUCCESS only when every stage below completes.
   */
  public void loadPermissions(Database db) throws PermissionException {
    if (this.req == null && this.userDetails == null)
      throw new PermissionException(new IllegalStateException("HTTP Request or User Details must be set."));

    try {

      URI uri = null;
      GroupURI guri = null;
      // uriId wins over guriId. A missing group URI raises DatabaseException, which surfaces as
      // PermissionException. A uriId without a matching row leaves uri null, and the URL string
      // path applies.
      if (this.uriId != null) {
        uri = DatabaseQuery.getURIById(db, this.uriId);
      } else if (this.guriId != null) {
        guri = DatabaseQuery.getGroupURIById(db, this.guriId);
        if (guri == null) throw new DatabaseException("Group URI not found: " + this.guriId);
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(),
            guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
      }

      // OAuth bearer token first, then the session
      if (loadUserDetailsFromOAuth(db, uri)) {
      } else if (loadUserDetailsFromSession(db, uri)) {
      } else {
        // Reached only when the session path refused the login; it has already set status OTHER,
        // and every flag stays false. With no request, the session path returns true, so preset
        // user details and member id are used as they are.
        return;
      }

      boolean admin = false;
      Role role = null;
      boolean notUsersPersonalGroup = false;

      // Both request and response must exist for the hand-off; otherwise an anonymous member
      // continues and gets only public-level flags. From here on a non-null member id implies
      // loaded user details.
      if (this.memberid == null && this.authenticate && this.req != null && this.res != null) {
        SecurityUtils.resource(this.req, this.res);
        this.status = Status.RESPONSE_RETURNED;
        return;
      } else if (this.memberid != null)
        admin = MemberRule.isAdministrator(this.userDetails.flags());

      // rgrpc keeps the named group separately, because grpc is replaced by the URI's groups below
      // but the scope check may still need the named group.
      Collection<Group> grpc = new ArrayList<Group>();
      Collection<Group> rgrpc = new ArrayList<Group>();
      Collection<GroupURIForGroup> gurifgs = new ArrayList<GroupURIForGroup>();
      this.displayGroups = new ArrayList<String>();

      // The named group supplies the starting role and viewGroup, viewMembers, editGroup,
      // archiveGroup, addXLinks and configProject.
      if (this.groupName != null) {
        notUsersPersonalGroup = isNotUsersPersonalGroup(db, this.groupName);

        role = setGroupPermissions(db, grpc);
        rgrpc = new ArrayList<Group>(grpc);
      }

      boolean external = false;
      // The URI's own groups replace grpc. The URI counts as external only when it was addressed
      // directly by id (guri null) and URIs.isExternal says so.
      if (uri != null) {
        gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
        grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);
        external = guri == null && URIs.isExternal(uri);

        role = setURIPermissions(db, uri, role, grpc, external);
      } else if (this.uriString != null) {
        URL url = null;
        try {
          url = new URL(this.uriString);
        } catch (MalformedURLException ex) {
          throw new PermissionException("Not a valid URL: " + this.uriString, ex);
        }

        boolean folder = this.isFolder != null && this.isFolder.booleanValue();
        gurifgs = GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, folder);
        grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);
        external = URIRule.isExternal(url, db);

        role = setURIStringPermissions(role, grpc, external);
      }

      // A default group among the group URIs replaces the personal-group verdict taken from
      // groupName.
      Group uriDefaultGroup = GroupURIForGroupRule.getDefaultGroupForGroupURIs(gurifgs);
      if (uriDefaultGroup != null) notUsersPersonalGroup = isNotUsersPersonalGroup(db, uriDefaultGroup.getName());

      // Base flags from role (admins get everything), then URL rights from flags in any of the
      // member's groups.
      setRolePermissions(admin, role);
      setURLPermissions();

      // Computed before the URI and view stages and passed on, so an archived resource also blocks
      // addXLinks in setSelectedGroupPermissions.
      boolean archived = setArchivePermissions(grpc);

      disableURIPermissions(admin, grpc, external);

      setViewURIPermissions(db, grpc, external);

      // Groups used only by the scope check: the URI's groups, else the xlink groups without the
      // admin group, else the named group.
      Collection<Group> resourceGroups = new ArrayList<Group>(grpc);
      if (resourceGroups.isEmpty()) {
        if (this.xLinkGroupNames != null) {
          resourceGroups = GroupRule.removeAdminGroup(GroupRule.getGroupsByNames(db, this.xLinkGroupNames));
        } else if (this.groupName != null) {
          resourceGroups = rgrpc;
        }
      }

      // From here grpc holds only groups the member may comment in; they become addGroups.
      grpc = MemberRule.removeNonCommentGroups(grpc, this.userDetails.flags());

      setSelectedGroupPermissions(admin, role, grpc, gurifgs, external, uriDefaultGroup, archived);

      setXLinkPermissions(admin);

      setPersonalGroupPermissions(admin, notUsersPersonalGroup);

      // Runs last so token scopes cap every flag set above.
      restrictPermissionsByScope(db, admin, resourceGroups, external);

    } catch (DatabaseException | ServletException | IOException ex) {
      throw new PermissionException(ex);
    }
    this.status = Status.SUCCESS;
  }

  /**
   * When the target is another member's personal group, everything except addXLinks is cleared.
   * Admins then keep adminSystem, editGroup and viewMembers. If adminEnable contains
   * "access-personal", an admin skips the clearing entirely and keeps all flags. Example: a
   * non-admin viewing someone else's personal group keeps only addXLinks.
   */
  private void setPersonalGroupPermissions(boolean admin, boolean notUsersPersonalGroup) {
    String adminEnable = GlobalSettings.getString("adminEnable", "");
    if (notUsersPersonalGroup && ((!admin) || (!adminEnable.contains("access-personal")))) {
      boolean addXlinks = this.addXLinks;
      resetPermissions();
      this.addXLinks = addXlinks;
      if (admin) {
        this.adminSystem = true;
        this.editGroup = true;
        this.viewMembers = true;
      }
    }
  }

  /**
   * Narrows xlink flags using the member's a, e and c flags across all xlink groups; one group
   * having a flag is enough. Three tiers: no contributor, manager or admin rights clears group
   * setting and every edit, archive, delete and approve flag; contributor-only clears the "all"
   * variants and approval; manager without approver clears only approval. Admins are never
   * narrowed. An anonymous member always lands in the first tier.
   */
  private void setXLinkPermissions(boolean admin) {
    if (xLinkGroupNames != null) {
      boolean approver = false;
      boolean manager  = false;
      boolean contributor = false;
      if (this.memberid != null) {
        for (String name : this.xLinkGroupNames) {
          // Each check is skipped once true, so each flag costs at most one lookup per group.
          if (!approver)
            approver = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name,
                "a");
          if (!manager)
            manager = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name,
                "e");
          if (!contributor)
            contributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name,
                "c");
        }
      }
      if (!contributor && !admin && !manager) {
        this.setGroups      = false;
        this.editXLinks     = false;
        this.archiveXLinks  = false;
        this.deleteXLinks   = false;
        this.editAllXLinks = false;
        this.archiveAllXLinks = false;
        this.deleteAllXLinks = false;
        this.approveAllXLinks = false;
      } else if (!admin && !manager) {
        this.editAllXLinks = false;
        this.archiveAllXLinks = false;
        this.deleteAllXLinks = false;
        this.approveAllXLinks = false;
      } else if (!admin && !approver) {
        this.approveAllXLinks = false;
      }
    }
  }

  /**
   * Sets addGroups and decides addXLinks, addEditXLinks, addWorkflowXLinks and the URI edit flags
   * from the resource's comment groups. The settings are plain substring checks. Example:
   * reviewerEnable "save-release" lets a reviewer of the relevant group add workflow xlinks even
   * without contributor rights.
   */
  private void setSelectedGroupPermissions(boolean admin,
      Role role, Collection<Group> grpc, Collection<GroupURIForGroup> gurifgs,
      boolean external, Group uriDefaultGroup, boolean archived) throws DatabaseException {
    String reviewerEnable = GlobalSettings.getString("reviewerEnable", "");
    String contributorDisable = GlobalSettings.getString("contributorDisable", "");

    MemberRule.addMemberGroupNames(this.displayGroups, this.userDetails.flags());
    this.addGroups = Groups.getGroupNames(grpc);

    // For non-external targets: when a group is named, its earlier addXLinks must already hold. At
    // least one comment group is also required, and the resource must not be archived. Example: a
    // named group where addXLinks came out false keeps it false.
    if (!external)
      this.addXLinks = (this.groupName == null || this.addXLinks) && !this.addGroups.isEmpty() && !archived;

    // Three cases follow: URI with a default group, a named group only, or neither.
    if (!this.addGroups.isEmpty() && !archived) {
      if (uriDefaultGroup != null) {
        // Contributor in the default group, and the named group (if any) must be that default
        // group. Otherwise, contributor rights on an editable group URI for the named group are
        // tried.
        this.addEditXLinks   = MemberRule.isContributorForGroupNameFlag(
                this.userDetails.flags(), uriDefaultGroup.getName(), "c") 
                && (this.groupName == null || this.groupName.equals(uriDefaultGroup.getName()));
        if (!this.addEditXLinks)
          this.addEditXLinks = MemberRule.isContributorForEditableGroupURI(this.userDetails.flags(), gurifgs,
                "c", this.groupName);
        this.editURI = this.addEditXLinks;
        // With manage-documents in contributorDisable, editing the URI additionally needs manager
        // rights on an editable group URI.
        if (this.editURI && contributorDisable.contains(Permissions.MANAGE_DOCUMENTS)) {
          this.editURI = MemberRule.isContributorForEditableGroupURI(this.userDetails.flags(), gurifgs,
                  "e", this.groupName);
        }
        this.archiveURI = this.editURI;
        this.addWorkflowXLinks = this.addEditXLinks
            ||  ((reviewerEnable.contains(SAVE_RELEASE) || reviewerEnable.contains(CREATE_WORKFLOW))
            && MemberRule.isReviewerForGroupName(this.userDetails.flags(), uriDefaultGroup.getName()));
      } else if (this.groupName != null) {
        // A named group that is not among the comment groups removes URI edit, archive and delete.
        // addEditXLinks is cleared too, except for external URIs.
        if (!this.addGroups.contains(this.groupName)) {
          this.editURI = false;
          this.archiveURI = false;
          this.deleteURI = false;
          if (!external) this.addEditXLinks = false;
        } else
          this.addEditXLinks = this.setGroups;

        this.addWorkflowXLinks = this.addEditXLinks
            ||  ((reviewerEnable.contains(SAVE_RELEASE) || reviewerEnable.contains(CREATE_WORKFLOW))
            && MemberRule.isReviewerForGroupName(this.userDetails.flags(), this.groupName));
      } else {
        // No group context: addEditXLinks and workflow follow setGroups, and being a reviewer in
        // any comment group also enables workflow.
        this.addEditXLinks = this.setGroups;
        this.addWorkflowXLinks = this.setGroups;
        if (reviewerEnable.contains(SAVE_RELEASE) || reviewerEnable.contains(CREATE_WORKFLOW)) {
          for (Group grp : grpc) {
            if (MemberRule.isReviewerForGroupName(this.userDetails.flags(), grp.getName())) {
              this.addWorkflowXLinks = true;
              break;
            }
          }
        }
      }
    }

    // A non-admin without a role can assign xlinks exactly when they can add them, so an archived
    // resource yields false.
    if (!admin && role == null) {
      this.assignAllXLinks = this.addXLinks;
    }
  }

  /**
   * Grants viewURI, if not already true, when the member has flags in any URI group or the group
   * has flag p. A "-help" group grants it to a logged-in member of the parent project, or to
   * anyone logged in when the parent is the global template. Once granted, each remaining group's
   * URIs are also cached when a uriId is known.
   */
  private void setViewURIPermissions(Database db, Collection<Group> grpc, boolean external) throws DatabaseException {
    String globalTemplate = GlobalSettings.getGlobalTemplate("");

    if (!this.viewURI) {
      for (Group grp : grpc) {
        if (this.userDetails.getFlags(grp.getName()) != null
            ||  grp.hasFlag('p')) {
          this.viewURI = true;
        } else if (!this.viewURI && grp.getName().endsWith("-help")) {
          String project = GroupRule.getParentProjectName(grp.getName());
          this.viewURI = (this.memberid != null
              && (globalTemplate.equals(project) || this.userDetails.getFlags(project) != null));
        }
        if (this.viewURI && this.uriId != null) {
          cacheGroupURIs(db, grp, DatabaseQuery.getURIById(db, this.uriId));
        }
      }
    }
    // A named group overrides the result. For external URIs, view follows viewGroup, edit and
    // archive are off, and delete needs editAllURLs. For a group among the URI groups, view
    // follows viewGroup or the help rule. Otherwise view is denied. With no group, any logged-in
    // member may view an external URI.
    if (this.groupName != null) {
      if (external) {
        this.viewURI    = this.viewGroup;
        this.editURI    = false;
        this.archiveURI = false;
        this.deleteURI  = this.editAllURLs && this.deleteURI;
      } else if (Groups.getGroupNames(grpc).contains(this.groupName)) {
        this.viewURI = this.viewGroup;
        if (!this.viewURI && this.groupName.endsWith("-help")) {
          String project = GroupRule.getParentProjectName(this.groupName);
          this.viewURI = (this.memberid != null
              && (globalTemplate.equals(project) || this.userDetails.getFlags(
              project) != null));
        }
      } else this.viewURI = false;
    } else if (this.memberid != null && external) {
      this.viewURI = true;
    }
  }

  /**
   * A URI target that belongs to no group loses edit and archive. It keeps delete only when
   * external and either a group is named or the member is admin. It keeps view only when external.
   * Example: an admin with no group named, checking an external URL with no groups, keeps
   * deleteURI.
   */
  private void disableURIPermissions(boolean admin, Collection<Group> grpc, boolean external) {
    if ((this.uriId != null || this.guriId != null || this.uriString != null)
        && grpc.isEmpty()) {
      this.editURI = false;
      this.archiveURI = false;
      if (!external || (this.groupName == null && !admin))
        this.deleteURI = false;
      if (!external)
        this.viewURI = false;
    }
  }

  /**
   * True when at least one group has flag d and every other group is public. The first non-public
   * group without d forces false, and an empty collection gives false. Example: [public, archived]
   * gives true; [archived, active] gives false. When true, adding, editing, archiving, approving
   * and assigning xlinks are blocked; URI flags, setGroups and deleteAllXLinks are left alone.
   */
  private boolean setArchivePermissions(Collection<Group> grpc) {
    boolean archived = false;
    for (Group grp : grpc) {
      if (grp.getFlags() != null &&
          (grp.getFlags().contains("d"))) {
        archived = true;
      } else if (!GroupRule.isPublicGroup(grp.getName())) {
        archived = false;
        break;
      }
    }
    if (archived) {
      this.addXLinks = false;
      this.addEditXLinks = false;
      this.addWorkflowXLinks = false;
      this.editXLinks = false;
      this.archiveXLinks = false;
      this.deleteXLinks = false;
      this.editAllXLinks = false;
      this.approveAllXLinks = false;
      this.assignAllXLinks = false;
      this.archiveAllXLinks = false;
    }
    return archived;
  }

  /**
   * Flag u in any of the member's groups grants editing all URLs and adding URLs. Flag c in any
   * group grants adding URLs. Admins already have both, so the loops are skipped.
   */
  private void setURLPermissions() {
    if (!this.editAllURLs) {
      for (String flags : this.userDetails.flags().values()) {
        if (flags.indexOf('u') != -1) {
          this.editAllURLs = true;
          this.addURLs = true;
          break;
        }
      }
    }
    if (!this.addURLs) {
      for (String flags : this.userDetails.flags().values()) {
        if (flags.indexOf('c') != -1) {
          this.addURLs = true;
          break;
        }
      }
    }
  }

  /**
   * Sets base flags from the role. Admins get everything via setAdminPermissions. Approvers and
   * managers get URI and xlink management, with approval for approvers only. Contributors get
   * group setting, their own xlink edits and URI edits unless manage-documents is disabled. A null
   * role changes nothing. Deletes need opt-ins in managerEnable; the other rights can be opted out
   * via contributorDisable or managerDisable.
   */
  private void setRolePermissions(boolean admin, Role role) {
    String contributorDisable = GlobalSettings.getString("contributorDisable", "");
    String managerDisable = GlobalSettings.getString("managerDisable", "");
    String managerEnable = GlobalSettings.getString("managerEnable", "");

    if (admin) {
      setAdminPermissions();
    } else if (role == Role.APPROVER || role == Role.MANAGER) {
      this.editURI               = true;
      this.archiveURI            = true;
      this.deleteURI             = managerEnable.contains(Permissions.DELETE_DOCUMENTS);
      this.setGroups             = true;
      this.editXLinks            = !contributorDisable.contains(Permissions.EDIT_COMMENTS);
      this.archiveXLinks         = !contributorDisable.contains(Permissions.ARCHIVE_COMMENTS);
      this.deleteXLinks          = managerEnable.contains(Permissions.DELETE_COMMENTS);
      this.editAllXLinks         = !managerDisable.contains(Permissions.EDIT_COMMENTS);
      this.archiveAllXLinks      = !managerDisable.contains(Permissions.ARCHIVE_COMMENTS);
      this.deleteAllXLinks       = managerEnable.contains(Permissions.DELETE_COMMENTS);
      this.assignAllXLinks       = true;
      if (role == Role.APPROVER)
        this.approveAllXLinks      = true;
    } else if (role == Role.CONTRIBUTOR) {
      this.setGroups             = true;
      this.editURI               = !contributorDisable.contains(Permissions.MANAGE_DOCUMENTS);
      this.archiveURI            = this.editURI;
      this.editXLinks            = !contributorDisable.contains(Permissions.EDIT_COMMENTS);
      this.archiveXLinks         = !contributorDisable.contains(Permissions.ARCHIVE_COMMENTS);
      this.assignAllXLinks       = true;
    }
  }

  /**
   * For URL-string targets. View needs a group named "public". The role is re-derived from the
   * member's a, e and c flags across all URL groups, with no group-name filter. External URLs open
   * editing and archiving of own and all xlinks.
   */
  private Role setURIStringPermissions(Role role, Collection<Group> grpc, boolean external) {
    this.viewURI = Groups.getGroupNames(grpc).contains("public");
    boolean uriApprover = false;
    boolean uriManager  = false;
    boolean uriContributor = false;
    if (this.memberid != null) {
      for (Group uriGroup : grpc) {
        String name = uriGroup.getName();
        if (!uriApprover)
          uriApprover = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name,
              "a");
        if (!uriManager)
          uriManager  = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name,
              "e");;
        if (!uriContributor)
          uriContributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name,
              "c");
      }
    }
    role = restrictRole(role, uriApprover, uriManager, uriContributor);

    if (external) {
      this.editXLinks         = true;
      this.archiveXLinks      = true;
      this.editAllXLinks      = true;
      this.archiveAllXLinks   = true;
    }

    return role;
  }


  /**
   * For stored URIs. View needs the public group, whose group URIs are then cached. External URIs
   * open xlink editing, and the incoming group role also grants addEditXLinks (and approval for
   * approvers). When a group is named, only the flag matching that role is checked on the URI.
   * Example: a group MANAGER only has its e flag tested.
   */
  private Role setURIPermissions(Database db, URI uri, Role role, Collection<Group> grpc, boolean external) throws DatabaseException {
    this.viewURI = Groups.getGroupNames(grpc).contains("public");
    if (this.viewURI) {
      cacheGroupURIs(db, GroupRule.getPublicGroup(db), uri);
    }
    if (external) {
      this.editXLinks         = true;
      this.archiveXLinks      = true;
      this.editAllXLinks      = true;
      this.archiveAllXLinks   = true;
      if (role == Role.APPROVER) {
        this.addEditXLinks      = true;
        this.approveAllXLinks   = true;
      } else if (role == Role.CONTRIBUTOR) {
        this.addEditXLinks      = true;
      }
    }

    boolean uriApprover = false;
    boolean uriManager  = false;
    boolean uriContributor = false;
    if (this.memberid != null) {
      if (this.groupName == null || role == Role.APPROVER)
        uriApprover = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(),
            "a");
      if (this.groupName == null || role == Role.MANAGER)
        uriManager = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(),
            "e");
      if (this.groupName == null || role == Role.CONTRIBUTOR)
        uriContributor = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(),
            "c");
    }
    role = restrictRole(role, uriApprover, uriManager, uriContributor);

    return role;
  }

  /**
   * Caps the role by the member's rights on the URI. With a named group and a manager or
   * contributor role, manager falls to contributor or null, and contributor falls to null, when
   * the URI flags are missing. Otherwise the URI flags decide alone, in the order approver,
   * manager, contributor. Example: group MANAGER, no e but c on the URI, gives CONTRIBUTOR.
   */
  private Role restrictRole(Role role, boolean uriApprover,
      boolean uriManager, boolean uriContributor) {
    Role contributorRole = uriContributor ? Role.CONTRIBUTOR : null;
    Role managerRole = uriManager ? Role.MANAGER : contributorRole;
    if (this.groupName != null && role != Role.APPROVER) {
      if (role == Role.MANAGER) {
        role = managerRole;
      } else if (role == Role.CONTRIBUTOR) {
        role = contributorRole;
      }
    } else {
      role = uriApprover ? Role.APPROVER : managerRole;
    }
    return role;
  }

  /**
   * Applies only to bearer logins whose scopes lack ALL; admins holding ADMIN are exempt. Server
   * groups and projects, where the member's flags are absent or contain i, are checked against
   * "server-" scope variants. configProject needs PROJECT_MANAGER or its server variant, depending
   * on the template project's flags. Adding and editing URLs survive only with a contributor-level
   * scope, or a server one for admins.
   */
  private void restrictPermissionsByScope(Database db, boolean admin, Collection<Group> grpc,
      boolean external) throws PermissionException, DatabaseException {
    if (this.scopes != null && !this.scopes.contains(Scope.ALL))  {
      if (!admin || !this.scopes.contains(Scope.ADMIN)) {

        String managerEnable    = GlobalSettings.getString("managerEnable", "");

        Group currentGroup = null;
        boolean configureProject = false;
        if (this.groupName != null) {
          currentGroup = getCurrentGroup(db);
          Group templateProject = GroupRule.getTemplateProject(db, currentGroup);
          if (templateProject != null) {
                 String flags = this.userDetails.getFlags(templateProject.getName());
                if (flags == null || flags.contains("i")) {
                  configureProject = this.configProject && this.scopes.contains(Scope.SERVER_PROJECT_MANAGER);
                } else {
                  configureProject = this.configProject && this.scopes.contains(Scope.PROJECT_MANAGER);
                }
          }
        }

        boolean contributor = scopesContain(Scope.CONTRIBUTOR, Scope.APPROVER, Scope.MANAGER) ||
            (admin && scopesContain(Scope.SERVER_CONTRIBUTOR, Scope.SERVER_APPROVER, Scope.SERVER_MANAGER));
        boolean addURL = this.addURLs && contributor;
        boolean editURL = this.editAllURLs && contributor;

        // Project target. Non-admins on a server project keep only viewGroup. Without a
        // project-manager scope, a project-contributor scope only removes group edit, archive and
        // delete. With neither scope, everything is reset and viewGroup survives only for members
        // with flags there or admins holding PROJECT_CREATOR. The early return skips the group
        // rules below.
        if (currentGroup != null && GroupRule.isProject(currentGroup)) {
          String flags = this.userDetails.getFlags(currentGroup.getName());
          boolean serverProject = flags == null || flags.contains("i");
          boolean view = this.viewGroup;
          if (serverProject && !admin) {
            resetPermissions();
            this.viewGroup = view;
          } else if (!scopesContain(Scope.PROJECT_MANAGER, serverProject)) {
            if (scopesContain(Scope.PROJECT_CONTRIBUTOR, serverProject)) {
              this.editGroup = false;
              this.archiveGroup = false;
              this.deleteGroup = false;
            } else {
              resetPermissions();
              if (flags != null || (admin && this.scopes.contains(Scope.PROJECT_CREATOR))) {
                this.viewGroup = view;
              }
            }
          }
          this.configProject = configureProject;
          this.addURLs = addURL;
          this.editAllURLs = editURL;
          restrictAdminPermissions(admin);
          return;
        }

        // serverGroup stays true when the member has only i-flagged or no flags in every group,
        // including when grpc is empty.
        boolean serverGroup = true;
        boolean publicUri = false;
        boolean publicComments = false;
        for (Group grp : grpc) {
          String flags = this.userDetails.getFlags(grp.getName());
          if (!(flags == null || flags.contains("i"))) {
            serverGroup = false;
          }
          if (grp.hasFlag('p') || GroupRule.isPublicGroup(grp.getName())) {
            publicUri = true;
          }
          if (grp.hasFlag('a')) {
            publicComments = true;
          }
        }

        // Non-admins in server groups get public-only rights. Otherwise the strongest scope wins:
        // approver keeps everything, then manager, contributor, reviewer and guest, each cutting
        // more. No matching scope falls back to public-only.
        if (!serverGroup || admin) {
          if (!scopesContain(Scope.APPROVER,serverGroup)) {
            if (scopesContain(Scope.MANAGER, serverGroup)) {
              this.deleteGroup        = false;
              this.deleteURI          = this.deleteURI && managerEnable.contains(Permissions.DELETE_DOCUMENTS);
              this.deleteXLinks       = this.deleteXLinks && managerEnable.contains(Permissions.DELETE_COMMENTS);
              this.approveAllXLinks   = false;
              this.deleteAllXLinks    = this.deleteAllXLinks && managerEnable.contains(Permissions.DELETE_COMMENTS);
            } else if (scopesContain(Scope.CONTRIBUTOR, serverGroup)) {
              restrictPermissionsToContributor();
            } else if (scopesContain(Scope.REVIEWER, serverGroup)) {
              restrictPermissionsToReviewer();
            } else if (scopesContain(Scope.GUEST, serverGroup)) {
              this.addXLinks           = false;
              this.viewMembers         = false;
              this.assignAllXLinks     = false;
              this.addWorkflowXLinks   = false;
              restrictPermissionsToReviewer();
            } else {
              restrictToPublicOnly(currentGroup, publicUri, publicComments, external && grpc.isEmpty());
            }
          }
        } else {
          restrictToPublicOnly(currentGroup, publicUri, publicComments, external && grpc.isEmpty());
        }
        // Applied after every tier, so these values replace whatever the tiers left.
        this.configProject = configureProject;
        this.addURLs = addURL;
        this.editAllURLs = editURL;
        restrictAdminPermissions(admin);
      }
    }
  }

  /**
   * Token-based admins never keep database or system administration; the other admin abilities
   * follow their matching scopes.
   */
  private void restrictAdminPermissions(boolean admin) {
    if (admin) {
      this.adminDatabase = false;
      this.adminSystem = false;
      this.createProject = this.scopes.contains(Scope.PROJECT_CREATOR);
      this.develop = this.scopes.contains(Scope.DEVELOPER);
      this.manageAccount = this.scopes.contains(Scope.ACCOUNT_MANAGER);
      this.manageOAuth = this.scopes.contains(Scope.OAUTH_MANAGER);
      this.manageWebhook = this.scopes.contains(Scope.WEBHOOK_MANAGER);
    }
  }

  /**
   * Removes editing and group assignment. Workflow xlinks survive only when reviewerEnable lists
   * save-release or create-workflow. Contributor cuts are then applied as well.
   */
  private void restrictPermissionsToReviewer() {
    String reviewerEnable = GlobalSettings.getString("reviewerEnable", "");
    this.editURI         = false;
    this.archiveURI      = false;
    this.addEditXLinks   = false;
    this.setGroups       = false;
    this.editXLinks      = false;
    this.archiveXLinks   = false;
    if (!reviewerEnable.contains(SAVE_RELEASE)
        && !reviewerEnable.contains(CREATE_WORKFLOW))
      this.addWorkflowXLinks = false;
    restrictPermissionsToContributor();
  }

  /**
   * Contributors cannot manage groups, delete anything, or act on all xlinks.
   */
  private void restrictPermissionsToContributor() {
    this.editGroup         = false;
    this.archiveGroup      = false;
    this.deleteGroup       = false;
    this.deleteURI         = false;
    this.deleteXLinks      = false;
    this.editAllXLinks     = false;
    this.approveAllXLinks  = false;
    this.archiveAllXLinks  = false;
    this.deleteAllXLinks   = false;
  }

  /**
   * Resets all flags, then grants only viewing of a p-flagged current group. Viewing the URI needs
   * a public group, or a logged-in member with an external, group-less URI. Adding xlinks needs a
   * group with flag a.
   */
  private void restrictToPublicOnly(@Nullable Group currentGroup, boolean publicUri,
      boolean publicComments, boolean external) {
    resetPermissions();
    if (currentGroup != null)
      this.viewGroup = currentGroup.hasFlag('p');
    this.viewURI     = publicUri || (external && this.memberid != null);
    this.addXLinks   = publicComments;
  }

  /**
   * True if any listed scope is held; callers run only after scopes is known to be non-null.
   */
  private boolean scopesContain(Scope... scope) {
    for (Scope s : scope) {
      if (this.scopes.contains(s))
        return true;
    }
    return false;
  }

  // For server groups, checks the "server-" variant of the scope
  private boolean scopesContain(Scope scope, boolean server) {
    // The server variant is looked up by prefixing the scope's string form and parsing it with
    // Scope.fromString.
    if (server)
      scope = Scope.fromString("server-" + scope);
    return this.scopes.contains(scope);
  }

  /**
   * Uses flags in the named group; a missing group throws PermissionException. The role is taken
   * from the strongest flag: a, then e, then c. Members with flags see the URI and group, and see
   * members unless flag g is present. The group is appended to the caller's collection, and
   * approvers or managers may edit and archive it. Manager flag e on the group's template project,
   * when that is a project, grants configProject.
   */
  private Role setGroupPermissions(Database db, Collection<Group> grpc) throws PermissionException, DatabaseException {
    Role role = null;
    Group grp = getCurrentGroup(db);
    this.viewGroup = grp.hasFlag('p');
    if (this.memberid != null) {
      String flags = this.userDetails.getFlags(this.groupName);
      this.viewURI = flags != null;
      this.viewMembers = (flags != null && flags.indexOf('g') == -1);
      if (!this.viewGroup)
        this.viewGroup = flags != null;

      if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "a")) {
        role = Role.APPROVER;
      } else if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "e")) {
        role = Role.MANAGER;
      } else if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "c")) {
        role = Role.CONTRIBUTOR;
      }
    }
    grpc.add(grp);

    if (role == Role.APPROVER || role == Role.MANAGER) {
      this.editGroup     = true;
      this.archiveGroup  = true;
    }
    // True when the named group is one the member may comment in.
    this.addXLinks = !MemberRule.removeNonCommentGroups(grpc, this.userDetails.flags()).isEmpty();
    Group templateProj = GroupRule.getTemplateProject(db, grp);
    if (templateProj != null && GroupRule.isProject(templateProj) &&
        MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), templateProj.getName(), "e")) {
      this.configProject = true;
    }
    return role;
  }

  private Group getCurrentGroup(Database db) throws QueryFailedException, PermissionException {
    Group grp = DatabaseQuery.getGroupByName(db, this.groupName);
    if (grp == null) throw new PermissionException("Group not found: " + this.groupName);
    return grp;
  }

  /**
   * Identifies the member from a Bearer token. It returns false, letting the session path run, for
   * no request, an empty header, another scheme, an empty, unknown or expired token, or an
   * inactive or disabled member. On success, a session already holding a logged-in member is
   * invalidated. Then the member id, user details and token scopes are loaded, and the token, id
   * and username are exposed as request attributes.
   */
  private boolean loadUserDetailsFromOAuth(Database db, @Nullable URI uri)
      throws QueryFailedException, PermissionException {
    HttpServletRequest request = this.req;
    if (request == null) return false;

    String header = request.getHeader("Authorization");
    if (Strings.isEmpty(header)) return false;

    String method = HTTP.getAuthScheme(header);
    if (!"Bearer".equals(method)) return false;

    String code = HTTP.getBearerToken(header);
    if (Strings.isEmpty(code)) return false;

    AccessTokenManager manager = AccessTokenManager.singleton();
    AccessToken token = manager.get(code);
    if (token == null  || token.hasExpired()) return false;

    Long memid = token.getMemberId();
    Member mem = DatabaseQuery.getMemberById(db, memid);
    if (!MemberRule.isMemberActivated(mem) || MemberRule.isMemberDisabled(mem)) return false;

    HttpSession session = request.getSession(false);
    if (session != null && SecurityUtils.getSessionMemberId(session) != null) {
      session.invalidate();
    }

    this.memberid = memid;
    // Archived-group details are requested when the group name starts with "archive-" or the URI
    // belongs to an archived group.
    boolean archived = (this.groupName != null && this.groupName.startsWith("archive-"))
        || URIRule.isArchivedGroup(uri);
    UserDetailsManager userManager = new UserDetailsManager();
    this.userDetails = userManager.get(db, memid, archived);
    this.scopes = Scope.fromDelimitedString(token.scope());
    request.setAttribute("ps-token", code);
    request.setAttribute("ps-memberid", memid);
    request.setAttribute("ps-username", mem.getUsername());

    return true;
  }

  /**
   * Identifies the member from the session, creating one if needed. When nobody is logged in and
   * no credentials were sent, a remember-me cookie can log in. Otherwise Basic or form credentials
   * are checked against the client IP. Wrong credentials leave the request anonymous. Every
   * refusal sets status OTHER and returns false; success returns true even for anonymous requests.
   */
  private boolean loadUserDetailsFromSession(Database db, @Nullable URI uri) throws DatabaseException,
      PermissionException {
    HttpServletRequest request = this.req;
    if (request == null) return true;
    HttpSession session = request.getSession(true);
    if (SecurityUtils.getSessionMemberId(session) == null) {
      String[] cred = getAutoLoginUsernamePassword();
      if (cred[0] == null && cred[1] == null &&
          this.res != null) {
        SecurityUtils.RememberMe result = SecurityUtils.checkRememberMeCookie(db, this.req, this.res);
        if (result != null) {
          SecurityLog.setupUser(result.member);
          // Origin and Referer must pass the CSRF check before a cookie login, so a cross-site
          // request cannot ride the cookie.
          if (!CSRF.validateOriginReferer(this.req, db)) {
            this.status = Status.OTHER;
            return false;
          }
          SecurityUtils.login(db, result.member.getUsername(), this.req);
          session = request.getSession();
          // The remember-me token is deleted after use, and pending database work is committed at
          // once.
          result.token.delete(db);
          Transaction tr = new Transaction(db);
          if (tr != null) tr.commitAndStart();
        }
      } else if (cred.length == 2 && cred[0] != null && cred[1] != null) {
        boolean valid;
        try {
          valid = SecurityUtils.checkPassword(db, cred, SecurityUtils.getRemoteIP(request));
        } catch (LockedAccountException ex) {
          this.status = Status.OTHER;
          this.statusMessage = "Account " + ex.getLockedUsername() + " has been locked due to incorrect logins, please try again later.";
          return false;
        }
        if (valid) {
          Member mem = DatabaseQuery.getMemberByUsername(db, cred[0]);
          if (mem != null) {
            SecurityLog.setupUser(mem);
          }
          // Inactive or disabled members are not logged in and continue as anonymous.
          if (!MemberRule.isMemberActivated(mem)
              || MemberRule.isMemberDisabled(mem)) {
          } else {
            try {
              // A true result means WebUtilities.deprecatedError has dealt with this login style,
              // so processing stops.
              if (WebUtilities.deprecatedError(this.req, this.res, "with login")) {
                this.status = Status.OTHER;
                return false;
              }
            } catch (IOException ex) {
              throw new PermissionException(ex);
            }
            if (!CSRF.validateOriginReferer(this.req, db)) {
              this.status = Status.OTHER;
              return false;
            }
            SecurityUtils.login(db, cred[0], this.req);
            session = request.getSession();
          }
        }
      }
    }
    // Archived groups remembered in the session also select archived-group details.
    boolean archived = (this.groupName != null && this.groupName.startsWith("archive-"))
        || URIRule.isArchivedGroup(uri) || SecurityUtils.getArchivedGroups(session);
    this.memberid = SecurityUtils.getSessionMemberId(session);
    UserDetailsManager userManager = new UserDetailsManager();
    this.userDetails = userManager.get(this.memberid, archived);
    // When no details are found this way, a disabled member is logged out and refused. Otherwise
    // the details are loaded through the database.
    if (this.userDetails == null) {
      Member mem = DatabaseQuery.getMemberById(db, this.memberid);
      if (MemberRule.isMemberDisabled(mem)) {
        SecurityUtils.logout(db, this.req, this.res);
        this.memberid = null;
        this.status = Status.OTHER;
        return false;
      }
      this.userDetails = userManager.get(db, this.memberid, archived);
    }
    request.setAttribute("ps-memberid", this.memberid);
    request.setAttribute("ps-username", session.getAttribute("ps-username"));
    return true;
  }

  /**
   * Returns true for a personal group that does not belong to the current member. The second
   * hyphen-separated part of the name is read as the owner's id. Example: part 42 with member 42
   * gives false; an anonymous member gives true. A non-numeric id keeps true, and a non-personal
   * group gives false.
   */
  private boolean isNotUsersPersonalGroup(Database db, String group) throws
      QueryFailedException {
    boolean result = false;
    if (GroupRule.isPersonalGroup(group)) {
      result = true;
      try {
        String[] gnames = Strings.split(group, '-');
        Long personalid = Long.valueOf(gnames[1]);
        Member mem = null;
        if (this.memberid != null)
          mem = DatabaseQuery.getMemberById(db, this.memberid);
        if (mem != null && mem.getId().equals(personalid))
          result = false;
      } catch (NumberFormatException ignored) {}
    }
    return result;
  }

  /**
   * Admins get every flag. Database administration and all deletes need the matching opt-in in
   * adminEnable.
   */
  private void setAdminPermissions() {
    String adminEnable = GlobalSettings.getString("adminEnable", "");

    this.adminDatabase = adminEnable.contains("admin-database");
    this.adminSystem   = true;
    this.createProject = true;
    this.develop       = true;
    this.manageAccount = true;
    this.manageOAuth   = true;
    this.manageWebhook = true;
    this.editAllURLs   = true;
    this.viewGroup     = true;
    this.editGroup     = true;
    this.archiveGroup  = true;
    this.deleteGroup   = true;
    this.configProject = true;
    this.viewMembers   = true;
    this.viewURI       = true;
    this.editURI       = true;
    this.archiveURI    = true;
    this.deleteURI     = adminEnable.contains(Permissions.DELETE_DOCUMENTS);
    this.addURLs       = true;
    this.addXLinks     = true;
    this.addEditXLinks = true;
    this.addWorkflowXLinks = true;
    this.setGroups     = true;
    this.editXLinks    = true;
    this.archiveXLinks = true;
    this.deleteXLinks  = adminEnable.contains(Permissions.DELETE_COMMENTS);
    this.editAllXLinks = true;
    this.approveAllXLinks = true;
    this.assignAllXLinks = true;
    this.archiveAllXLinks = true;
    this.deleteAllXLinks = adminEnable.contains(Permissions.DELETE_COMMENTS);

  }
  /**
   * Clears status, targets, external user data, group lists and flags for reuse. Request,
   * response, member id, user details, scopes and authenticate are kept and carry into the next
   * load.
   */
  public void reset() {
    this.status = Status.UNDEFINED;
    this.statusMessage = null;
    this.uriString = null;
    this.isFolder = null;
    this.uriId = null;
    this.guriId = null;
    this.xLinkId = null;
    this.xLinkGroupNames = null;
    this.groupName = null;
    this.externalUserEmail  = null;
    this.externalUserFullName = null;
    this.externalUserId = null;
    this.addGroups = new ArrayList<>();
    this.displayGroups = new ArrayList<>();
    resetPermissions();
  }
  /**
   * Clears every permission flag; targets, status and identity are untouched.
   */
  public void resetPermissions() {
    this.adminDatabase = false;
    this.adminSystem   = false;
    this.createProject = false;
    this.develop       = false;
    this.manageAccount = false;
    this.manageOAuth   = false;
    this.manageWebhook = false;
    this.editAllURLs   = false;
    this.viewGroup     = false;
    this.editGroup     = false;
    this.configProject = false;
    this.archiveGroup  = false;;
    this.deleteGroup   = false;
    this.viewMembers   = false;
    this.viewURI       = false;
    this.editURI       = false;
    this.archiveURI    = false;
    this.deleteURI     = false;
    this.addURLs       = false;
    this.addXLinks     = false;
    this.addEditXLinks = false;
    this.addWorkflowXLinks = false;
    this.setGroups     = false;
    this.editXLinks    = false;
    this.archiveXLinks = false;
    this.deleteXLinks  = false;
    this.editAllXLinks = false;
    this.approveAllXLinks = false;
    this.archiveAllXLinks = false;
    this.assignAllXLinks = false;
    this.deleteAllXLinks = false;
  }

  public boolean getAuthenticate() {
    return this.authenticate;
  }

  public void setAuthenticate(boolean auth) {
    this.authenticate = auth;
  }

  public @Nullable HttpServletRequest getRequest() {
    return this.req;
  }

  public @Nullable Long getUriId() {
    return this.uriId;
  }

  public @Nullable Long getGroupUriId() {
    return this.guriId;
  }

  public @Nullable String getUriString() {
    return this.uriString;
  }

  public @Nullable Boolean getIsFolder() {
    return this.isFolder;
  }

  public @Nullable Long getXLinkId() {
    return this.xLinkId;
  }

  public @Nullable String getGroupName() {
    return this.groupName;
  }
  /**
   * Takes precedence over setGroupUriId and setUriString in loadPermissions.
   */
  public void setUriId(Long id) {
    this.uriId = id;
  }

  public void setGroupUriId(Long grpId) {
    this.guriId = grpId;
  }

  public void setUriString(String string) {
    this.uriString = string;
  }

  /**
   * Only read when the target is a URL string.
   */
  public void setIsFolder(Boolean bool) {
    this.isFolder = bool;
  }

  public void setXLinkId(Long id) {
    this.xLinkId = id;
  }

  public void setGroupName(String name) {
    this.groupName = name;
  }

  public void setRequest(HttpServletRequest req) {
    this.req = req;
  }

  public void setResponse(HttpServletResponse res) {
    this.res = res;
  }

  public @Nullable Set<String> getXLinkGroupNames() {
    return this.xLinkGroupNames;
  }

  public void setXLinkGroupNames(Set<String> set) {
    this.xLinkGroupNames = set;
  }

  /**
   * Tokens looked up by substring in the adminEnable, managerEnable, managerDisable,
   * contributorDisable and reviewerEnable settings.
   */
  public static final String SAVE_RELEASE = "save-release";

  public static final String CREATE_WORKFLOW = "create-workflow";

  public static final String EDIT_COMMENTS = "edit-comments";

  public static final String DELETE_COMMENTS = "delete-comments";

  public static final String ARCHIVE_COMMENTS = "archive-comments";

  public static final String DELETE_DOCUMENTS = "delete-documents";

  public static final String MANAGE_DOCUMENTS = "manage-documents";

}
