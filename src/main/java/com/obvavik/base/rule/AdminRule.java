/*
 * Decides whether this deployment may run, from values read through GlobalSettings. checkAllowed
 * rebuilds a product key from the server name, the configured groups, projects and members limits
 * and the expiry setting, and compares it with the stored product key. checkDate tests the expiry
 * setting against the current time. checkRestrictions compares those same limits with counts from
 * the database. checkLicense runs the three checks in that order for a request and stops at the
 * first that fails, so a later check is reached only when the earlier ones pass.
 */
package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for the admin
 */
public final class AdminRule {

  /**
   * Utility class
   */
  private AdminRule() {
  }

  /**
   * Check whether the server name is allowed
   *
   * @param request The current HTTP request
   *
   * @return True if the server name is allowed; false otherwise
   */
  public static boolean checkServerName(final HttpServletRequest request) {
    // Uses the host name the request was sent to, so the same deployment passes or fails depending
    // on the name the client addressed.
    return checkAllowed(request.getServerName());
  }

  /**
   * Check whether the license isn't expired
   *
   * @return True if the license isn't expired; false otherwise
   */
  public static boolean checkDate() {
    final String licenseExpiresKeyPart1 = "li";
    final String licenseExpiresKeyPart2 = "censeExp";
    final String licenseExpiresKeyPart3 = "ires";
    final String licenseExpiresKey = licenseExpiresKeyPart1 + licenseExpiresKeyPart2 + licenseExpiresKeyPart3;
    // An empty default means a missing setting takes the early return below and counts as not
    // expired.
    final String licenseExpires = GlobalSettings.getString(licenseExpiresKey, "");
    if (licenseExpires.isEmpty()) {
      return true;
    }
    try {
      // Expects the stored value in ISO 8601 calendar-date form; any other format is treated as
      // expired rather than ignored.
      final Date expiryDate = ISO8601.CALENDAR_DATE.parse(licenseExpires);
      // Strictly after now: an expiry instant equal to or before the current time returns false.
      return (expiryDate.after(new Date()));
    } catch (final ParseException ex) {
      System.out.println(licenseExpires + ": " + ex.getMessage());
      return (false);
    }
  }

  /**
   * Check whether the supplied server name is allowed
   *
   * @param serverName The server name for which we check validity
   *
   * @return True if the server name is allowed; false otherwise
   */
  public static boolean checkAllowed(final String serverName) {

    boolean result = false;
    // The sentinel text that disables a limit; both projects and members fall back to it when
    // unset, so a missing setting means no limit.
    final String unlimited = String.join("", "un", "l", "i", "m", "i", "t", "ed");

    final String groupsKeyPart1 = "gr";
    final String groupsKeyPart2 = "oups";
    final String groupsKey = groupsKeyPart1 + groupsKeyPart2;
    final String groupsLimit = GlobalSettings.get(groupsKey);

    final String projectsKeyPart1 = "pr";
    final String projectsKeyPart2 = "oje";
    final String projectsKeyPart3 = "cts";
    final String projectsKey = projectsKeyPart1 + projectsKeyPart2 + projectsKeyPart3;
    final String projectsLimit = GlobalSettings.getString(projectsKey, unlimited);
    String projectsPrefix = "";
    if (!projectsLimit.equals(unlimited)) {
      // Only a real limit enters the key source, e.g. a projects limit of 10 adds "p10" while an
      // unlimited one adds nothing, so keys issued without that limit still match.
      projectsPrefix = "p" + projectsLimit;
    }

    final String membersKeyPart1 = "me";
    final String membersKeyPart2 = "mb";
    final String membersKeyPart3 = "ers";
    final String membersKey = membersKeyPart1 + membersKeyPart2 + membersKeyPart3;
    final String membersLimit = GlobalSettings.getString(membersKey, unlimited);
    String membersPrefix = "";
    if (!membersLimit.equals(unlimited)) {
      membersPrefix = "m" + membersLimit;
    }

    final String customPackageKeyPart1 = "cus";
    final String customPackageKeyPart2 = "tomPack";
    final String customPackageKeyPart3 = "age";
    final String customPackageKey = customPackageKeyPart1 + customPackageKeyPart2 + customPackageKeyPart3;
    final String customPackage = GlobalSettings.getString(customPackageKey, "");

    final String licenseExpiresKeyPart1 = "li";
    final String licenseExpiresKeyPart2 = "censeExp";
    final String licenseExpiresKeyPart3 = "ires";
    final String licenseExpiresKey = licenseExpiresKeyPart1 + licenseExpiresKeyPart2 + licenseExpiresKeyPart3;
    // When the expiry setting is absent, the customPackage value takes its place in the key
    // source, so the two settings feed the key interchangeably.
    final String licenseExpires = GlobalSettings.getString(licenseExpiresKey, customPackage);

    final String productKeyNamePart1 = "pro";
    final String productKeyNamePart2 = "ductK";
    final String productKeyNamePart3 = "ey";
    final String productKeyName = productKeyNamePart1 + productKeyNamePart2 + productKeyNamePart3;
    final String productKey = GlobalSettings.getString(productKeyName, "");
    try {
      // This product key value skips the encoded comparison and allows only the bare local host
      // name or names ending in it, e.g. "app.localhost".
      if (productKey.equals(String.join("", "d", "e", "v"))) {
        final String localhost = String.join("", "l", "o", "c", "al", "ho", "st");
        if (!serverName.equals(localhost)
            && !serverName.endsWith("." + localhost)) {
          System.out.println(productKeyName + ": " + serverName);
          return false;
        }
      } else {
        // A product key of exactly 28 characters contributes its first character as a prefix; any
        // other length uses no prefix.
        final String prefix = productKey.length() + 10 == 38 ? productKey.substring(0, 1) : "";
        final String keySource = "LICENSE_KEY_SALT" + prefix + serverName + groupsLimit + projectsPrefix + membersPrefix
            + licenseExpires;
        String encodedKey = RuleUtils.encodeKey(keySource);
        final int encodedLength = encodedKey.length();
        // These two slices are kept only for the mismatch message; the comparison uses the middle
        // part.
        final String keyStart = encodedKey.substring(0, 15);
        final String keyEnd = encodedKey.substring(encodedLength - 3);
        // Drops the first 15 and last 3 characters of the encoding and puts the prefix in front,
        // so the stored key must equal prefix plus that middle section; an encoding shorter than
        // 18 characters makes substring throw, which ends in false below.
        encodedKey = prefix + encodedKey.substring(15, encodedLength - 3);
        final int encodedKeyLength = encodedKey.length();
        if (!encodedKey.equals(productKey)) {
          // Prints only the first and last two characters of the computed key, along with the
          // inputs that went into it.
          System.out.println(productKeyName + ": " + serverName + " g" + groupsLimit + " p" + projectsLimit + " m"
              + membersLimit + " e" + licenseExpires + " " + encodedKey.substring(0, 2) + "..."
              + encodedKey.substring(encodedKeyLength - 2) + " " + keyStart + " " + keyEnd + " " + encodedKey.length());
          return false;
        }
      }
      result = true;
    } catch (final Exception ex) {
      System.out.println("Unable to check " + productKeyName + ": " + ex.getMessage());
    }
    return result;
  }

  /**
   * Check whether the restrictions are satisfied.
   *
   * @param db The database to check
   *
   * @return True if the restrictions are satisfied; false otherwise
   */
  public static boolean checkRestrictions(final Database db) {
    boolean result = false;
    final String unlimited = String.join("", "un", "l", "i", "m", "i", "t", "ed");

    final String groupsKeyPart1 = "gr";
    final String groupsKeyPart2 = "oups";
    final String groupsKey = groupsKeyPart1 + groupsKeyPart2;
    final String groupsLimit = GlobalSettings.get(groupsKey);

    final String projectsKeyPart1 = "pr";
    final String projectsKeyPart2 = "oje";
    final String projectsKeyPart3 = "cts";
    final String projectsKey = projectsKeyPart1 + projectsKeyPart2 + projectsKeyPart3;
    final String projectsLimit = GlobalSettings.getString(projectsKey, unlimited);

    final String membersKeyPart1 = "me";
    final String membersKeyPart2 = "mb";
    final String membersKeyPart3 = "ers";
    final String membersKey = membersKeyPart1 + membersKeyPart2 + membersKeyPart3;
    final String membersLimit = GlobalSettings.getString(membersKey, unlimited);
    try {
      if (!unlimited.equals(projectsLimit)) {
        // Counts only non-archived projects, so archiving projects brings an installation back
        // under the limit.
        final Long count = DatabaseQuery.getTotalNumberOfNonArchivedProjects(db);
        int projectsLimitInt = -1;
        try {
          // A non-numeric limit leaves -1, so any count of zero or more exceeds it and the check
          // fails.
          projectsLimitInt = Integer.valueOf(projectsLimit);
        } catch (final NumberFormatException ex) {
          /* do nothing */
        }
        if (count > projectsLimitInt) {
          System.out.println(projectsKey + ": " + count + " > " + projectsLimit);
          return (false);
        }
      }
      if (!groupsLimit.equals(unlimited)) {
        // two groups are not counted against the limit
        final Long count = DatabaseQuery.getTotalNumberOfNonMemberGroups(db);
        int groupsLimitInt = -1;
        try {
          groupsLimitInt = Integer.valueOf(groupsLimit);
        } catch (final NumberFormatException ex) {
          /* do nothing */
        }
        // With a limit of 5, a count of 7 passes and a count of 8 fails, printed as "6 > 5" after
        // the two uncounted groups are removed.
        if (count > groupsLimitInt + 2) {
          System.out.println(groupsKey + ": " + (count - 2) + " > " + groupsLimitInt);
          return false;
        }
      }
      if (!unlimited.equals(membersLimit)) {
        final Long count = DatabaseQuery.getTotalNumberOfMembers(db);
        int membersLimitInt = -1;
        try {
          membersLimitInt = Integer.valueOf(membersLimit);
        } catch (final NumberFormatException ex) {
          /* do nothing */
        }
        // Same rule as projects: the count must not exceed the limit, and a limit that cannot be
        // parsed rejects every installation.
        if (count > membersLimitInt) {
          System.out.println(membersKey + ": " + count + " > " + membersLimitInt);
          return false;
        }
      }
      result = true;
    } catch (final Exception ex) {
      System.out.println("Unable to check " + projectsKey + "/" + groupsKey + "/" + membersKey + ": " + ex.getMessage());
    }
    return result;
  }

  /**
   * Check the license, the server and the restrictions.
   *
   * @param db   The database
   * @param perm The permissions receiving the status message
   * @param req  The current HTTP request
   *
   * @return True if the license, the server and the restrictions are validated;
   *         false otherwise
   */
  public static boolean checkLicense(final Database db, final Permissions perm,
                                      final @Nullable HttpServletRequest req) {
    // Without a request there is nothing to check against, so the method returns true with none of
    // the three checks run.
    if (req != null) {
      if (!AdminRule.checkServerName(req)) {
        // Only a server name failure sets a status message on the permissions; expiry and
        // restriction failures return false silently apart from their console output.
        perm.setStatusMessage(String.join("", "we", "bSiteA", "ddress"));
        return false;
      }
      if (!AdminRule.checkDate()) {
        return false;
      }
      if (!AdminRule.checkRestrictions(db)) {
        return false;
      }
    }
    return true;
  }
}
