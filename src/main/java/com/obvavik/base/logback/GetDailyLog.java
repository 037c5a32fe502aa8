package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator that produces a table with the content of the server activity and system log file for a
 * particular day.
 *
 * <p>This requires the user to be a system administrator, or to have edit rights on the group
 * when a group is specified.
 *
 */
@PublicAPI
public abstract class GetDailyLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    // group id or allgroups will make it a group operation
    long groupid = req.getParameter("groupid", -1L);
    if (!"true".equals(req.getParameter(StandardParameters.allgroups))
        && (groupid != -1 || req.getGroup() != null)) {
      Group gp = req.getGroup();
      if (gp == null && groupid != -1)
        gp = DatabaseQuery.getGroupById(req.getDatabase(), groupid);
      return new EditURICheck(gp);
    } else {
      // administrator operation
      return new AdminSystemCheck(req.getHttpServletRequest());
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get options from request
    String date = req.getParameter(StandardParameters.date);
    String from = req.getParameter(StandardParameters.from);
    String to = req.getParameter(StandardParameters.to);
    long hour = req.getParameter(StandardParameters.time, -1L);
    // permissions and method
    String permission = req.getParameter(StandardParameters.permissions, "").toLowerCase().trim();
    List<String> permissions = permission.isEmpty() ?  Collections.emptyList() : Arrays.asList(permission.split(","));
    String method = req.getParameter(StandardParameters.methods, "").toLowerCase().trim();
    List<String> methods = method.isEmpty() ?  Collections.emptyList() : Arrays.asList(method.split(","));
    // Get XML writer
    XMLWriter xml = res.getXMLWriter();
    // Create summary generator
    DailySummary summary = new DailySummary(getLogger());
    if (req.getParameter("by-group", false)) {
      summary.setGroupBy(DailySummary.GroupBy.GROUP);
    } else if (req.getParameter("by-hour", true)) {
      summary.setGroupBy(DailySummary.GroupBy.HOUR);
    }
    summary.setRange(from, to);
    summary.setHour((int)hour);
    summary.setPermissions(permissions);
    summary.setMethods(methods);
    if (isAccessLogs()) {
      summary.setAccessLogs();
    }
    try {
      if (date != null && !"today".equals(date)) {
        summary.setDate(date);
      }
      // Group
      boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
      if (!allgroups) {
        long groupid = req.getGroup() == null ? -1 : req.getGroup().getId();
        // check parameter
        if (groupid == -1) groupid = req.getParameter("groupid", -1L);
        // error if no group
        if (groupid == -1) {
          // Check if we should display server?
          if (!allowNoGroup()) {
            res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
            return;
          }
          summary.forServer();
        } else {
          summary.setGroup(groupid);
        }
      }
      // now build
      summary.build();
      // get result
      summary.toXML(xml);
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (XLogException ex) {
      req.getLogger(this).error("Unable to generate log summary", ex);
    }
    // flush
    xml.flush();
  }

  /**
   * @return the logger to use (will determine the selection of<ul>
   *   <li>activity logs - {@link XLogger}, or</li>
   *   <li>server trace logs - {@link SystemLogger}).</li></ul>
   */
  public abstract XLoggerAdaptor getLogger();

  /**
   * @return Whether not specifying a group will trigger a server log.
   */
  public boolean allowNoGroup() {
    return true;
  }

  /**
   * @return Whether the log to be read is the access logs.
   */
  public boolean isAccessLogs() {
    return false;
  }

}
