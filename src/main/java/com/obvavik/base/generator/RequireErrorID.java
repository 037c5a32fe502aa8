package com.obvavik.base.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Error generated from a lack of parameters or incompatible parameters.
 *
 */
public final class RequireErrorID implements ErrorID {

  /**
   * Base error ID for missing parameters, groups and member: 0x0200
   */
  private static final int BASE = 0x0200;

  /**
   * Max error ID for missing parameters, groups and member: 0x02ff
   */
  private static final int MAX = 0x02ff;

  /**
   * Bitwise value to indicate a parameter is missing: 0x0001
   */
  private static final int PARAMETER_MISSING = 0x0001;

  /**
   * Bitwise value to indicate a group is missing: 0x0002
   */
  private static final int GROUP_MISSING = 0x0002;

  /**
   * Bitwise value to indicate a member is missing: 0x0004
   */
  private static final int MEMBER_MISSING = 0x0004;

  /**
   * Bitwise value to indicate a URI is missing: 0x0008
   */
  private static final int URI_MISSING = 0x0008;

  /**
   * Bitwise value to indicate no database connection is available: 0x0080
   */
  private static final int DATABASE_MISSING = 0x0080;

  /**
   * The error ID for these requirements
   */
  private final int _id;

  /**
   * The error message to display
   */
  private final String _message;

  /**
   * Creates a new error ID for these missing requirements.
   *
   * @param id the error id
   * @param message the default error message
   */
  public RequireErrorID(int id, String message) {
    if (id < BASE) throw new IndexOutOfBoundsException("Require Error ID must be >= 0x0200");
    if (id > MAX)  throw new IndexOutOfBoundsException("Require Error ID cannot be greater than 0x02ff");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

  /**
   * Returns the ID if the provided generator doesn't have the required parameters or other arguments in
   * its request.
   *
   * @param generator the generator instance
   * @param req       the generator request
   *
   * @return the error corresponding to the check or <code>null</code> if everything is satisfied
   */
  public static RequireErrorID check(Generator generator, GeneratorRequest req) {
    Class<? extends Generator> c = generator.getClass();
    Requires requires = c.getAnnotation(Requires.class);
    if (requires != null) {
      List<String> names = null;
      int id = 0;
      for (String name : requires.parameters()) {
        if (req.getParameter(name) == null) {
          if (names == null) names = new ArrayList<>();
          id = PARAMETER_MISSING;
          names.add(name);
        }
      }
      if (requires.group()  && req.getGroup()  == null) id += GROUP_MISSING;
      if (requires.member() && req.getMember() == null) id += MEMBER_MISSING;
      if (requires.uri()    && req.getURI()    == null) id += URI_MISSING;
      if (requires.database() && req.getDatabase() == null) id += DATABASE_MISSING;
      if (id > 0) return new RequireErrorID(BASE + id, toMessage(id, names));
    }
    return null;
  }

  /**
   * Returns an error message from the specified ID.
   *
   * @param id the identifier code
   * @param names the names of the missing parameters, may be <code>null</code>
   *
   * @return the corresponding error message
   */
  private static String toMessage(int id, List<String> names) {
    if ((id & GROUP_MISSING)  > 0) return "Group not found";
    if ((id & MEMBER_MISSING) > 0) return "Member not found";
    if ((id & URI_MISSING)    > 0) return "URI not found";
    if ((id & DATABASE_MISSING) > 0) return "No database connection available";
    StringBuilder message = new StringBuilder("Missing required parameter");
    if ((id & PARAMETER_MISSING) > 0) {
      if (names != null && !names.isEmpty()) {
        for (String name : names) {
          message.append(" parameter '").append(name).append("',");
        }
      } else {
        message.append(" parameter(s),");
      }
    }
    // Remove the trailing comma
    message.setLength(message.length() - 1);
    return message.toString();
  }

  /**
   * @param id the error ID.
   * @return <code>true</code> if the ID indicates that a required group, member or URI is missing;
   *         <code>false</code> otherwise.
   */
  public static boolean isNotFoundError(int id) {
    return (id & GROUP_MISSING) > 0 || (id & MEMBER_MISSING) > 0 || (id & URI_MISSING) > 0;
  }

}
