package com.obvavik.db.model;

import java.util.Collection;
import java.util.Date;
import java.util.function.Predicate;

import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A user account.
 */
@NonNullByDefault
public class Member extends Entity<Member> {

  static final Link GROUPS_FOR_MEMBER = Link.many();

  /** @return the first name. */
  public @Nullable String getFirstName() { return get("firstName"); }
  /** @return the surname. */
  public @Nullable String getSurname() { return get("surname"); }
  /** @return the username. */
  public String getUsername() { return get("username"); }
  /** @return the stored password hash. */
  public @Nullable String getPassword() { return get("password"); }
  /** @return the email address ("No Email" when there is none). */
  public @Nullable String getEmail() { return get("email"); }
  /** @return the id of the user in an external system. */
  public @Nullable String getExternalUserId() { return get("externalUserId"); }
  /** @return the preference flags (v vacation, t attachments, u unactivated, d disabled, p set password). */
  public @Nullable String getSubmitPref() { return get("submitPref"); }
  /** @return when it was inserted. */
  public @Nullable Date getCreated() { return created(); }
  /** @return when the account was activated. */
  public @Nullable Date getActivated() { return get("activated"); }
  /** @return when the password last changed. */
  public @Nullable Date getLastPasswordChange() { return get("lastPasswordChange"); }
  /** @return when the member last logged in. */
  public @Nullable Date getLastLogin() { return get("lastLogin"); }

  /**
   * @param flag a preference letter
   * @return whether the preference flags include it
   */
  public boolean hasSubmitPref(char flag) {
    String pref = getSubmitPref();
    return pref != null && pref.indexOf(flag) != -1;
  }

  /** @return the memberships. */
  public Collection<MemberForGroup> getGroupsForMemberCol() { return list(GROUPS_FOR_MEMBER); }
  /**
   * @param filter the memberships to keep
   * @return the memberships that match
   */
  public Collection<MemberForGroup> getGroupsForMemberCol(Predicate<? super MemberForGroup> filter) {
    return list(GROUPS_FOR_MEMBER, filter);
  }
}
