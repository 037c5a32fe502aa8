package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Member rules.
 *
 */
public final class MemberRule {

  /**
   * Constructor - do nothing
   */
  private MemberRule() {
  }

  /**
   * Is the member designated an administrator?
   *
   * @param userDetails the session-cached details on the member.
   * @return <code>true</code> if the member is an administrator;
   *         <code>false</code> otherwise.
   */
  public static boolean isAdministrator(Map<String, String> userDetails) {
    return userDetails.get("admin") != null;
  }

  /**
   * Is the member designated the project manager for this group?
   *
   * @param projectname the name of the group.
   * @param userDetails the session-cached details on the member.
   * @return <code>true</code> if the member is the project manager for the given group;
   *         <code>false</code> otherwise.
   */
  public static boolean isProjectManager(String projectname, Map<String, String> userDetails) {
    return MemberRule.isContributorForGroupNameFlag(userDetails, projectname, "e");
  }

  /**
   * Query is the user an administrator.
   *
   * @param db    The database connection
   * @param mem   the member to test.
   * @return      true if a member of the admin group.
   *
   * @throws QueryFailedException on any error
   */
  public static boolean isAdministrator(Database db, Member mem) throws QueryFailedException {
    return !mem.getGroupsForMemberCol(Predicates.predicateMemberForGroupByGroups(db, Collections.singleton("admin"))).isEmpty();
  }

  /**
   * Is the member designated as having an email address?
   *
   * @param member the member to test.
   * @return <code>true</code> if the member has a designated email address;
   *         <code>false</code> otherwise.
   */
  public static boolean hasEmail(Member member) {
    return !"No Email".equals(member.getEmail());
  }

  /**
   * Is the member marked for vacation?
   *
   * @param member the member to test.
   * @return <code>true</code> if the member is on vacation;
   *         <code>false</code> otherwise.
   */
  public static boolean onVacation(Member member) {
    return member.hasSubmitPref('v');
  }

  /**
   * Is the member marked as a contributor on the given group (with the given flag) in the given
   * user details?
   *
   * @param userDetails the session-cached details on the member.
   * @param group       the name of the group being tested.
   * @param flag        the flag being tested.
   * @return <code>true</code> if the member is a contributor
   *                            on the given group in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isContributorForGroupNameFlag(Map<String, String> userDetails, String group, String flag) {
    if (isAdministrator(userDetails)) return true;
    String flags = userDetails.get(group);
    return flags != null && flags.contains(flag);
  }

  /**
   * Is the member marked as a contributor on the given user details?
   *
   * @param db          The database to query
   * @param userDetails the session-cached details on the member.
   * @param uriId       the ID of the URI being tested.
   * @param flag        the flag being tested.
   * @return <code>true</code> if the member is a contributor in the given user details;
   *         <code>false</code> otherwise.
   *
   * @throws DatabaseException if the URI cannot be found or the query fails
   */
  public static boolean isContributorForURIIdFlag(Database db, Map<String, String> userDetails, Long uriId, String flag) throws DatabaseException {
    if (isAdministrator(userDetails)) return true;
    URI uri = DatabaseQuery.getURIById(db, uriId);
    if (uri == null) throw new DatabaseException("URI not found: " + uriId);
    Collection<Group> grpc = null;
    if (!"folder".equals(uri.getType())) {
      grpc = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    } else {
      grpc = new ArrayList<>();
      Iterator<GroupURI> gurii = uri.getGroupURIs();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        if (guri.getPath() != null && guri.getPath().endsWith("/*")) {
          Iterator<Group> grpi = guri.getGroups();
          while (grpi.hasNext()) {
            Group grp = grpi.next();
            if (!grpc.contains(grp)) grpc.add(grp);
          }
        }
      }
    }
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = userDetails.get(grp.getName());
      if (flags != null && flags.contains(flag)) return true;
    }
    return false;
  }

  /**
   * Is the member marked as a contributor on the given user details for any of the GURIs with the
   * given flags?
   *
   * @param userDetails the session-cached details on the member.
   * @param gurifgs     the collection of details on the member.
   * @param flag        the flag being tested.
   * @param groupname   the name of the group with which users are to be tested; may be <code>null</code>.
   * @return <code>true</code> if the member is a contributor on the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isContributorForEditableGroupURI(Map<String, String> userDetails, Collection<GroupURIForGroup> gurifgs, String flag, String groupname) {
    if (isAdministrator(userDetails)) return true;
    for (GroupURIForGroup gurifg : gurifgs) {
      if (!gurifg.getEditURIs()) continue;
      Group grp = gurifg.getGroup();
      // Consider only specified groups
      if (groupname != null && !groupname.equals(grp.getName())) continue;
      String flags = userDetails.get(grp.getName());
      if (flags != null && flags.contains(flag)) return true;
    }
    return false;
  }

  /**
   * Is the member marked as a reviewer in the given user details for the given group?
   *
   * @param userDetails the session-cached details on the member.
   * @param group       the name of the group with which users are to be tested; may be <code>null</code>.
   * @return <code>true</code> if the member is a reviewer on the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isReviewerForGroupName(Map<String, String> userDetails, String group) {
    if (isAdministrator(userDetails)) return true;
    String flags = userDetails.get(group);
    return flags != null && flags.indexOf('g') == -1;
  }


  /**
   * Is the member marked as a manager in the given user details?
   *
   * @param userDetails the session-cached details on the member.
   * @return <code>true</code> if the member is a manager in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isManager(Map<String, String> userDetails) {
    if (userDetails.get("admin") != null) return true;
    for (String flags : userDetails.values()) {
      if (flags.indexOf('e') != -1) return true;
    }
    return false;
  }

  /**
   * Is the member marked as a manager for the given project?
   *
   * @param userDetails the session-cached details on the member.
   * @param projectName the name of the project with which users are to be tested.
   * @return <code>true</code> if the member is a manager in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isManagerForProject(Map<String, String> userDetails, String projectName) {
    if (userDetails.get("admin") != null) return true;
    for (String group_name : userDetails.keySet()) {
      if ((group_name.equals(projectName) || group_name.startsWith(projectName + "-")) && userDetails.get(group_name).indexOf('e') != -1) return true;
    }
    return false;
  }

  /**
   * Is the member marked as an approver for the given group?
   *
   * @param userdetails the session-cached details on the member.
   * @param group       the name of the group being tested.
   * @return <code>true</code> if the member is an approver in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isApproverForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "a");
  }

  /**
   * Is the member marked as a contributor on the given group in the given user details?
   *
   * @param userdetails the session-cached details on the member.
   * @param group       the name of the group being tested.
   * @return <code>true</code> if the member is a contributor
   *                            on the given group in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isContributorForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "c");
  }

  /**
   * Is the member marked as a manager on the given group in the given user details?
   *
   * @param userdetails the session-cached details on the member.
   * @param group       the name of the group being tested.
   * @return <code>true</code> if the member is a manager
   *                            on the given group in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isManagerForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "e");
  }

  /**
   * Is the member marked as a contributor on any of the given groups in the given user details?
   *
   * @param userdetails the session-cached details on the member.
   * @param groups      the collection of groups being tested.
   * @return <code>true</code> if the member is associated with a contributor
   *         on any of the given groups in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isContributorForGroups(UserDetails userdetails, Collection<Group> groups) {
    boolean contributor = false;
    for (Group group : groups) {
      if (MemberRule.isContributorForGroup(userdetails, group.getName())) {
        contributor = true;
        break;
      }
    }
    return contributor;
  }

  /**
   * Is the member marked as a manager on any of the given groups in the given user details?
   *
   * @param userdetails the session-cached details on the member.
   * @param groups      the collection of groups being tested.
   * @return <code>true</code> if the member is associated with a manager
   *         on any of the given groups in the given user details;
   *         <code>false</code> otherwise.
   */
  public static boolean isManagerForGroups(UserDetails userdetails, Collection<Group> groups) {
    boolean manager = false;
    for (Group group : groups) {
      if (MemberRule.isManagerForGroup(userdetails, group.getName())) {
        manager = true;
        break;
      }
    }
    return manager;
  }

  /**
   * Get list of all groups for a member.
   *
   * @param userDetails session-cached details on member.
   * @return the group names.
   */
  public static List<String> getGroupnames(@Nullable UserDetails userDetails) {
    if (userDetails == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(userDetails.flags().keySet());
  }

  /**
   * Get the list of groups for which a member is a manager.
   *
   * @param userDetails session-cached details on member.
   * @return the group names.
   */
  public static List<String> getManagerGroupnames(@Nullable UserDetails userDetails) {

    ArrayList<String> groupnames = new ArrayList<>();

    if (userDetails == null) {
      return groupnames;
    }

    Map<String, String> mf = userDetails.flags();

    for (Map.Entry<String, String> details : mf.entrySet()) {
      if (details.getValue().indexOf('e') != -1) {
        groupnames.add(details.getKey());
      }
    }
    return groupnames;
  }

  /**
   * Return only those groups in which the given member can comment according to the given user
   * details.
   *
   * @param grpc        the collection of groups to be filtered.
   * @param userDetails the session-cached details on the member.
   * @return a copy of the given collection with the public groups and the groups in which the
   *         member cannot comment removed.
   */
  public static Collection<Group> removeNonCommentGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    // Check if user is admin
    boolean admin = MemberRule.isAdministrator(userDetails);
    // Build group list
    Collection<Group> resc = new ArrayList<>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = grp.getFlags() != null ? grp.getFlags() : "";
      String access = userDetails.get(grp.getName());
      if (!GroupRule.isPublicGroup(grp.getName())
          && (flags.indexOf('a') != -1 || admin
          || (access != null && access.indexOf('g') == -1
          && (flags.indexOf('o') == -1 || access.indexOf('c') != -1)))
          && flags.indexOf('d') == -1)
        resc.add(grp);
    }
    return resc;
  }

  /**
   * Return only those groups accessible to a member in the given user details.
   *
   * @param groups      the collection of groups to be filtered.
   * @param userDetails the session-cached details on the member.
   * @return a copy of the given collection with the non-accessible groups removed.
   */
  public static Collection<Group> removeNonAccessibleGroups(Collection<Group> groups, Map<String, String> userDetails) {
    // Check if user is admin
    boolean admin = MemberRule.isAdministrator(userDetails);
    // Build group list
    Collection<Group> resc = new ArrayList<>();
    for (Group group : groups) {
      String access = userDetails.get(group.getName());
      if (!GroupRule.isPublicGroup(group.getName()) && (group.hasFlag('p') || admin || access != null))
        resc.add(group);
    }
    return resc;
  }

  /**
   * Return only those groups in which the given member is in the given user details.
   *
   * @param groups      the collection of groups to be filtered.
   * @param userDetails the session-cached details on the member.
   * @return a copy of the given collection with the non-membership groups removed.
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> groups, Map<String, String> userDetails) {
    // Build group list
    Collection<Group> resc = new ArrayList<>();
    for (Group group : groups) {
      String access = userDetails.get(group.getName());
      if (!GroupRule.isPublicGroup(group.getName()) && !GroupRule.isAdminGroup(group.getName()) && access != null)
        resc.add(group);
    }
    return resc;
  }

  /**
   * Add the member's groups to the given array of group names.
   *
   * @param names       the collection of names to have groups added to it.
   * @param userDetails the session-cached details on the member.
   */
  public static void addMemberGroupNames(Collection<String> names, Map<String, String> userDetails) {
    for (String name : userDetails.keySet()) {
      if (!GroupRule.isPublicGroup(name) && !names.contains(name)) {
        names.add(name);
      }
    }
  }

  /**
   * Is the user activated?
   *
   * @param member The member object
   * @return true if activated, false otherwise
   */
  public static boolean isMemberActivated(@Nullable Member member) {
    return member != null && !member.hasSubmitPref('u');
  }

  /**
   * Is the user disabled?
   *
   * @param member The member object
   * @return true if disabled, false otherwise
   */
  public static boolean isMemberDisabled(@Nullable Member member) {
    return member != null && member.hasSubmitPref('d');
  }

  /**
   * Checks that a name is shorter than the maximum allowed length.
   *
   * @param name the name to check; may be <code>null</code>.
   * @return <code>true</code> if the name is <code>null</code> or short enough;
   *         <code>false</code> otherwise.
   */
  public static boolean isNameValid(String name) {
    if (name == null) return true;
    int maxLengthForName = 20;
    return (name.length() < maxLengthForName);
  }

  /**
   * Returns the full name of a {@link Member}.
   *
   * @param member Get full name of this user.
   * @return the full name of a {@link Member}.
   */
  public static String getFullName(Member member) {
    if (member == null) return null;
    StringBuilder fullname = new StringBuilder();
    String firstname = member.getFirstName();
    String surname = member.getSurname();
    if (firstname != null && !firstname.isEmpty()) {
      fullname.append(firstname);
    }
    if (surname != null && !surname.isEmpty()) {
      fullname.append(fullname.length() > 0 ? " " : "").append(surname);
    }
    return fullname.toString();
  }

  public static @Nullable Member getMember(Database db, String usernameOrId) throws QueryFailedException {
    if (usernameOrId == null || usernameOrId.length() == 0) return null;
    boolean isId = Strings.isDigits(usernameOrId);
    return isId ? DatabaseQuery.getMemberById(db, Long.parseLong(usernameOrId))
                : DatabaseQuery.getMemberByUsername(db, usernameOrId);
  }

}
