package com.obvavik.db.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A group or project, with its URIs, members and subgroups.
 */
@NonNullByDefault
public class Group extends Entity<Group> {

  static final Link GROUP_URIS = Link.many();
  static final Link MEMBERS_FOR_GROUP = Link.many();
  static final Link MEMBER_GROUPS = Link.many();
  private static final Link DEFAULT_LOCATOR = Link.one();

  /**
   * @param db the database
   * @return a new, unstored group
   */
  public static Group create(Database db) {
    return new Group();
  }

  /** @return the name. */
  public String getName() { return get("name"); }
  /** @param name the name */
  public void setName(String name) { put("name", name); }
  /** @return the title. */
  public @Nullable String getTitle() { return get("title"); }
  /** @param title the title */
  public void setTitle(@Nullable String title) { put("title", title); }
  /** @return the description. */
  public @Nullable String getDescription() { return get("description"); }
  /** @param description the description */
  public void setDescription(@Nullable String description) { put("description", description); }
  /** @return the message. */
  public @Nullable String getMessage() { return get("message"); }
  /** @param message the message */
  public void setMessage(@Nullable String message) { put("message", message); }
  /** @return the home URL. */
  public @Nullable String getHomeURL() { return get("homeURL"); }
  /** @param url the home URL */
  public void setHomeURL(@Nullable String url) { put("homeURL", url); }
  /** @return the member details form. */
  public @Nullable String getDetailsForm() { return get("detailsForm"); }
  /** @param form the member details form */
  public void setDetailsForm(@Nullable String form) { put("detailsForm", form); }
  /** @return the owner. */
  public @Nullable String getOwner() { return get("owner"); }
  /** @param owner the owner */
  public void setOwner(@Nullable String owner) { put("owner", owner); }
  /** @return the template or project folder name. */
  public @Nullable String getOwnerDirectory() { return get("ownerDirectory"); }
  /** @param directory the template or project folder name */
  public void setOwnerDirectory(@Nullable String directory) { put("ownerDirectory", directory); }
  /** @return the name of the control group. */
  public @Nullable String getControlGroupName() { return get("controlGroupName"); }
  /** @param name the name of the control group */
  public void setControlGroupName(@Nullable String name) { put("controlGroupName", name); }
  /** @return the option flags, one letter each. */
  public @Nullable String getFlags() { return get("flags"); }
  /** @param flags the option flags, one letter each */
  public void setFlags(@Nullable String flags) { put("flags", flags); }
  /** @return the version of the search index. */
  public @Nullable Integer getIndexVersion() { return get("indexVersion"); }

  /**
   * @param flag a flag letter
   * @return whether the flags include it
   */
  public boolean hasFlag(char flag) {
    String flags = getFlags();
    return flags != null && flags.indexOf(flag) != -1;
  }

  /** @return the locator of the group's own XLinks. */
  public @Nullable Locator getDefaultLocator() { return ref(DEFAULT_LOCATOR); }
  /** @param locator the locator of the group's own XLinks */
  public void setDefaultLocator(@Nullable Locator locator) { setRef(DEFAULT_LOCATOR, locator); }

  /** @return the group URIs. */
  public Iterator<GroupURI> getGroupURIs() { return getGroupURIsCol().iterator(); }
  /** @return the group URIs. */
  public Collection<GroupURI> getGroupURIsCol() {
    return this.<GroupURIForGroup>list(GROUP_URIS).stream().map(GroupURIForGroup::getGroupURI)
        .filter(Objects::nonNull).collect(Collectors.toList());
  }
  /** @param gufg the link of a group URI to the group */
  public void addGroupURIs(GroupURIForGroup gufg) { add(GROUP_URIS, gufg); }
  /** @param guri a group URI whose links to the group are deleted */
  public void removeGroupURIs(GroupURI guri) {
    for (GroupURIForGroup gufg : this.<GroupURIForGroup>list(GROUP_URIS)) {
      if (gufg.getGroupURI() == guri) discard(gufg);
    }
  }

  /** @param mfg a membership to add */
  public void addMembersForGroup(MemberForGroup mfg) { add(MEMBERS_FOR_GROUP, mfg); }

  /** @return the links to the subgroups. */
  public Collection<GroupForGroup> getMemberGroups() { return list(MEMBER_GROUPS); }
  /** @param gfg a link to a subgroup to remove */
  public void removeGroupForGroup(GroupForGroup gfg) { remove(MEMBER_GROUPS, gfg); }
}
