package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adaptor the program registers for Berlioz: it makes generator requests from the HTTP requests Berlioz
 * serves, with the program's database, the parameters of the request and the group (parameter
 * <code>group</code>, its name), URI (<code>uri</code>, its id) and member (<code>member</code>, its id or
 * username) they name, and checks the permissions that generators declare.
 */
@NonNullByDefault
public final class DefaultBerliozAdaptor implements BerliozAdaptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBerliozAdaptor.class);

  /**
   * @throws IllegalArgumentException if the request is not one of an HTTP request
   */
  @Override
  public GeneratorRequest toRequest(ContentRequest request) {
    if (!(request instanceof HttpContentRequest))
      throw new IllegalArgumentException("Not a request of an HTTP request: " + request);
    HttpServletRequest http = ((HttpContentRequest) request).getHttpRequest();
    BerliozGeneratorRequest req = new BerliozGeneratorRequest(http);
    Map<String, String> parameters = new HashMap<>();
    http.getParameterMap().forEach((name, values) -> {
      if (values.length > 0) parameters.put(name, values[0]);
    });
    req.putParameters(parameters);
    req.setHostname(http.getServerName());
    String etag = http.getHeader("If-None-Match");
    if (etag != null) req.setEtag(etag);
    try {
      Database db = Database.open();
      req.setDatabase(db);
      req.setTransaction(new Transaction(db));
      Group group = DatabaseQuery.getGroupByName(db, parameters.get("group"));
      if (group != null) req.setGroup(group);
      long id = req.getParameter("uri", -1L);
      URI uri = id >= 0 ? DatabaseQuery.getURIById(db, id) : null;
      if (uri != null) req.setURI(uri);
      String member = parameters.get("member");
      id = req.getParameter("member", -1L);
      Member mem = id >= 0 ? DatabaseQuery.getMemberById(db, id) : DatabaseQuery.getMemberByUsername(db, member);
      if (mem != null) req.setMember(mem);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load the objects of the request", ex);
    }
    return req;
  }

  @Override
  public GeneratorResponse toResponse(XMLWriter xml) {
    return new BerliozGeneratorResponse(xml);
  }

  /**
   * The generator's checks are those it returns as a {@link SingleCheck} or {@link MultipleCheck} and the one
   * its {@link ContentPermission} names; the sender of the request must pass them all.
   */
  @Override
  public boolean hasPermission(Generator generator, GeneratorRequest request) {
    List<@Nullable PermissionCheck> checks = new ArrayList<>();
    try {
      if (generator instanceof SingleCheck) checks.add(((SingleCheck) generator).getPermissionCheck(request));
      if (generator instanceof MultipleCheck) checks.addAll(((MultipleCheck) generator).getPermissionChecks(request));
      ContentPermission permission = generator.getClass().getAnnotation(ContentPermission.class);
      if (permission != null) checks.add(permission.value().getDeclaredConstructor().newInstance());
    } catch (DatabaseException | ReflectiveOperationException ex) {
      LOGGER.error("Unable to get the permission checks of {}", generator.getClass().getName(), ex);
      return false;
    }
    Permissions perm = new Permissions();
    for (PermissionCheck check : checks) {
      if (check == null
          || !PermissionManager.check(request.getHttpServletRequest(), request.getDatabase(), perm, check)) return false;
    }
    return true;
  }

}
