package com.obvavik.db.util;

import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Helpers for collections of groups.
 */
@NonNullByDefault
public final class Groups {

  private Groups() {}

  /**
   * Returns the names of the groups, in the order of the groups.
   *
   * @param groups The groups
   * @return a new modifiable list of names
   */
  public static List<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>(groups.size());
    for (Group group : groups) names.add(group.getName());
    return names;
  }

}
