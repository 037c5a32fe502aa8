package com.obvavik.db;

import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.XLink;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Filters for the relation getters of the entities, such as <code>URI.getLocators(predicate)</code>.
 */
@NonNullByDefault
public final class Predicates {

  private Predicates() {}

  /**
   * Selects the locators of a fragment, ignoring case and surrounding spaces, so that callers can tell
   * an exact match from a case variant.
   *
   * @param db       The database
   * @param fragment The fragment id
   * @return the filter on locators
   */
  public static Predicate<Locator> predicateLocatorFragment(Database db, String fragment) {
    return loc -> loc.getFragment() != null && loc.getFragment().trim().equalsIgnoreCase(fragment.trim());
  }

  /**
   * Selects the links from a locator whose XLink has a content role like one of the patterns, in the
   * sense of SQL <code>LIKE</code> ("%" any text, "_" any character, ignoring case).
   *
   * @param db    The database
   * @param roles The content role patterns
   * @return the filter on locator-XLink links
   */
  public static Predicate<LocatorForXLink> predicateXLinkForLocatorContentRoleLike(Database db, String[] roles) {
    Pattern like = Pattern.compile(Arrays.stream(roles).map(Predicates::likeToRegex).collect(Collectors.joining("|")),
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return lfx -> {
      XLink xl = lfx.getXLink();
      return xl != null && xl.getContentRole() != null && like.matcher(xl.getContentRole()).matches();
    };
  }

  /**
   * Selects the links from an XLink whose role contains a text, such as "file-" for attachments.
   *
   * @param db   The database
   * @param text The text the role must contain
   * @return the filter on locator-XLink links
   */
  public static Predicate<LocatorForXLink> predicateXLinkForLocatorRoleContains(Database db, String text) {
    return lfx -> lfx.getRole() != null && lfx.getRole().contains(text);
  }

  /**
   * Selects the memberships in one of the named groups.
   *
   * @param db     The database
   * @param groups The group names
   * @return the filter on memberships
   */
  public static Predicate<MemberForGroup> predicateMemberForGroupByGroups(Database db, Collection<String> groups) {
    return mfg -> mfg.getGroup() != null && groups.contains(mfg.getGroup().getName());
  }

  /**
   * Selects the links from an XLink to one of the named groups.
   *
   * @param db     The database
   * @param groups The group names
   * @return the filter on group-XLink links
   */
  public static Predicate<GroupForXLink> predicateGroupsForXLinkByGroups(Database db, Collection<String> groups) {
    return gfx -> gfx.getGroup() != null && groups.contains(gfx.getGroup().getName());
  }

  private static String likeToRegex(String pattern) {
    StringBuilder regex = new StringBuilder("(?:");
    for (char c : pattern.toCharArray()) {
      if (c == '%') regex.append(".*");
      else if (c == '_') regex.append('.');
      else regex.append(Pattern.quote(String.valueOf(c)));
    }
    return regex.append(')').toString();
  }

}
