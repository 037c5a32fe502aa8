package com.obvavik.base.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The cached access details of a member: for each group or project the member belongs to, its flags.
 *
 * <p>Role flags: <code>g</code> guest, <code>r</code> reviewer, <code>c</code> contributor, <code>e</code>
 * manager (with <code>c</code>), <code>a</code> approver (with <code>c</code> and <code>e</code>); <code>u</code>
 * when the group lets its contributors edit all URLs; <code>i</code> for a project the member is only in
 * through its groups. The key <code>admin</code> marks an administrator.
 */
public final class UserDetails {

  private final Map<String, String> flags;

  private UserDetails(Map<String, String> flags) {
    this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
  }

  /**
   * @return the flags of the member for each group or project name (unmodifiable)
   */
  public Map<String, String> flags() {
    return this.flags;
  }

  /**
   * @param group the name of a group or project
   * @return the flags of the member in it, <code>null</code> if the member does not belong to it
   */
  public @Nullable String getFlags(String group) {
    return this.flags.get(group);
  }

  /**
   * Builds user details.
   */
  public static final class Builder {

    private final Map<String, String> flags = new HashMap<>();

    /**
     * @param group the name of a group or project
     * @param flags the flags of the member in it
     * @return this builder
     */
    public Builder setFlags(String group, String flags) {
      this.flags.put(group, flags);
      return this;
    }

    /**
     * @return the user details with the flags set so far
     */
    public UserDetails build() {
      return new UserDetails(this.flags);
    }
  }

}
